/*
 * Gson-mapped node identified by its token, with an optional name and an enable flag.
 */
package studio.cymevia.clipboard.data.model

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import studio.cymevia.clipboard.ClipParam

data class Node(@Expose val token: String, @Expose val platform: String = ClipParam.PLATFORM, @Expose var name: String? = null, @Expose @SerializedName("is_enable") var isEnable: Boolean = true) {
    /**
     * Valid only when the token is non-empty.
     */
    fun isValid(): Boolean = token.isNotEmpty()
}
