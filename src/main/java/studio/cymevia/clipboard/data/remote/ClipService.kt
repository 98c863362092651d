/*
 * Declares the Retrofit endpoints for clip nodes, sending, mail and configuration. Each returns an
 * RxJava Single or Completable, so a caller must subscribe before the request runs.
 */
package studio.cymevia.clipboard.data.remote

import io.reactivex.Completable
import io.reactivex.Single
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.HTTP
import retrofit2.http.Headers
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Query
import studio.cymevia.clipboard.BuildConfig
import studio.cymevia.clipboard.data.model.ConfigModel
import studio.cymevia.clipboard.data.model.NodeRequest
import studio.cymevia.clipboard.data.model.NodeResponse
import studio.cymevia.clipboard.data.model.SendRequest

interface ClipService {

    /**
     * The refresh flag is sent as a query parameter and is false unless the caller passes true.
     */
    @GET("v1/clip/nodes/")
    fun getNodes(@Query("refresh") refresh: Boolean = false): Single<NodeResponse>

    @Headers("Content-Type: application/json")
    @PUT("v1/clip/nodes/")
    fun putNodes(@Body request: NodeRequest): Single<NodeResponse>

    @Headers("Content-Type: application/json")
    @POST("v1/clip/nodes/")
    fun postNodes(@Body request: NodeRequest): Single<NodeResponse>

    @Headers("Content-Type: application/json")
    @HTTP(method = "DELETE", path = "v1/clip/nodes/", hasBody = true)
    fun deleteNodes(@Body request: NodeRequest): Single<NodeResponse>

    /**
     * A Completable reports only success or error, so no response body is parsed.
     */
    @Headers("Content-Type: application/json")
    @POST("v1/clip/send/")
    fun send(@Body request: SendRequest): Completable

    @POST("v1/clip/mail/")
    fun mail(): Completable

    /**
     * Defaults to this build's own version code, so the server learns which build is asking.
     */
    @GET("v1/clip/config/")
    fun getConfig(@Query("version_code") version_code: Int = BuildConfig.VERSION_CODE): Single<ConfigModel>

}
