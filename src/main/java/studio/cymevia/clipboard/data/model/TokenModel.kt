/*
 * Token response read by Gson with access and refresh tokens, scope and expires_in, each left null
 * when its key is missing.
 */
package studio.cymevia.clipboard.data.model

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

data class TokenModel (
        @Expose @SerializedName("access_token") val accessToken: String? = null,
        @Expose @SerializedName("refresh_token") val refreshToken: String? = null,
        @Expose @SerializedName("scope") val scope: String? = null,
        @Expose @SerializedName("expires_in") val expiresIn: Int? = null)
