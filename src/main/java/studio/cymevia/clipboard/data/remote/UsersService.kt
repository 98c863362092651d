/*
 * Declares the two multipart token calls of the user API: exchanging a sign-in token for an app
 * token, and renewing it with a refresh token. Both return a Single of TokenModel.
 */
package studio.cymevia.clipboard.data.remote

import io.reactivex.Single
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part
import studio.cymevia.clipboard.data.model.TokenModel

interface UsersService {

    /**
     * grant_type and backend have defaults, so to skip grant_type a caller must pass token by
     * name, since it follows a defaulted parameter.
     */
    @Multipart
    @POST("v1/users/convert-token/")
    fun convertToken(@Part("client_id") clientId: String,
                     @Part("client_secret") clientSecret: String,
                     @Part("grant_type") grant_type: String = "authorization_code",
                     @Part("token") token: String,
                     @Part("backend") backend: String = "google-oauth2"): Single<TokenModel>

    /**
     * The refresh token goes in the refresh_token part, and grant_type defaults to refresh_token.
     */
    @Multipart
    @POST("auth/token/")
    fun refreshToken(@Part("client_id") clientId: String,
                     @Part("client_secret") clientSecret: String,
                     @Part("grant_type") grant_type: String = "refresh_token",
                     @Part("refresh_token") token: String): Single<TokenModel>

}
