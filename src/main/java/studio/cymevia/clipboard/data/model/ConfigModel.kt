/*
 * Gson-mapped settings holding an approval flag, which defaults to false, and a user id.
 */
package studio.cymevia.clipboard.data.model

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

data class ConfigModel(
        @Expose @SerializedName("approval") val approval: Boolean = false,
        @Expose @SerializedName("user_id") val userId: String)
