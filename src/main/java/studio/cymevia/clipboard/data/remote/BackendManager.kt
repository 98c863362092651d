/*
 * Wraps the app's backend HTTP API in RxJava streams. Sign-in trades an auth code for tokens,
 * stores them through PersistenceManager and builds an authorized ClipService. Every public
 * ClipService call goes through wrapSingleRetry or wrapCompletableRetry. These take the cached
 * service, building it from the stored token when absent, and on HTTP 401 they refresh the token,
 * rebuild the service and resubscribe. The clipService field is the shared state: signIn and the
 * refresh path replace it, and signOut clears it.
 */
package studio.cymevia.clipboard.data.remote

import android.content.Context
import io.reactivex.Completable
import io.reactivex.Single
import io.reactivex.SingleSource
import io.reactivex.functions.Function
import io.reactivex.CompletableSource
import io.reactivex.Flowable
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.HttpException
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.converter.scalars.ScalarsConverterFactory
import studio.cymevia.clipboard.R
import studio.cymevia.clipboard.data.local.PersistenceManager
import studio.cymevia.clipboard.data.model.ConfigModel
import studio.cymevia.clipboard.data.model.Node
import studio.cymevia.clipboard.data.model.NodeRequest
import studio.cymevia.clipboard.data.model.NodeResponse
import studio.cymevia.clipboard.data.model.SendRequest
import studio.cymevia.clipboard.data.model.TokenModel
import studio.cymevia.clipboard.exception.SignInException
import studio.cymevia.clipboard.util.Debug
import studio.cymevia.clipboard.util.SchedulerProvider
import timber.log.Timber

class BackendManager(
    private val context: Context,
    private val persistenceManager: PersistenceManager,
    private val schedulerProvider: SchedulerProvider
) {
    /**
     * Client id and secret come from string resources and are sent with both the code exchange and
     * the token refresh.
     */
    private val clientId = context.getString(R.string.backend_client_id)
    private val clientSecret = context.getString(R.string.backend_client_secret)
    /**
     * Built from a plain client builder with no Authorization header, because it is used only to
     * obtain and refresh tokens.
     */
    private val usersService = getRetrofitBuilder(getHttpClientBuilder())
        .build().create(UsersService::class.java)

    /**
     * Cached authorized service. When it is null, the next getClipService rebuilds it from the
     * stored token.
     */
    private var clipService: ClipService? = null

    // Access token & refresh token.
    fun isSignedIn(): Single<Boolean> =
        persistenceManager.loadToken()
            .flatMap { token ->
                Timber.d("isSignedIn()")
                // Both tokens must be non-empty, the same rule that checkToken enforces.
                val isSignedIn = !token.refreshToken.isNullOrEmpty() && !token.accessToken.isNullOrEmpty()
                Timber.d("isSignedIn() = $isSignedIn")
                Single.just(isSignedIn)
            }

    /**
     * Exchanges the code, fails with SignInException if either token is missing, saves the tokens,
     * then builds and caches the ClipService. The service itself is discarded and only completion
     * is reported.
     */
    fun signIn(authCode: String): Completable =
        usersService
            .convertToken(clientId, clientSecret, token = authCode)
            .flatMap { checkToken(it) }
            .flatMap { persistenceManager.saveToken(it) }
            .flatMap { refreshClipService(it) }
            .flatMapCompletable { Completable.complete() }
            .subscribeOn(schedulerProvider.io())

    fun signOut(): Completable =
        Completable.create { emitter ->
            Timber.d("signOut()")
            // Dropping the cached service forces the next wrapped call to rebuild it from whatever
            // token persistence returns after clearAll.
            clipService = null
            emitter.onComplete()
        }.subscribeOn(schedulerProvider.io())
            .andThen(persistenceManager.clearAll())

    fun getConfig(): Single<ConfigModel> =
        wrapSingleRetry(Function {
            Timber.d("getConfig()")
            it.getConfig().subscribeOn(schedulerProvider.io())
        })

    fun getNodes(refresh: Boolean = false): Single<NodeResponse> =
        wrapSingleRetry(Function {
            Timber.d("getNodes()")
            // The refresh flag is passed straight through to the service call.
            it.getNodes(refresh).subscribeOn(schedulerProvider.io())
        })

    fun getNodeByToken(token: String): Single<Node> =
        wrapSingleRetry(Function {
            Timber.d("getNodeByToken()")
            // The response is searched for a node with the given token.
            it.getNodes().flatMap { response ->
                if (response.nodes == null) {
                    Single.error<Node>(RuntimeException("Can not find the node."))
                } else {
                    // This is a linear scan that keeps the first match. For tokens [a, b, a] and a
                    // search for a, it returns the first element. A null list and a missing token
                    // both end in the same RuntimeException.
                    var node: Node? = null
                    for (n in response.nodes) {
                        if (n.token == token) {
                            node = n
                            break
                        }
                    }
                    if (node == null) {
                        Single.error(RuntimeException("Can not find the node."))
                    } else {
                        Single.just(node)
                    }
                }
            }
        })

    fun postNode(token: String): Single<NodeResponse> =
        wrapSingleRetry(Function {
            Timber.d("postNode()")
            // The node token is saved locally only after the server accepts the registration. The
            // server response is then re-emitted once the save completes.
            it.postNodes(NodeRequest(token))
                .subscribeOn(schedulerProvider.io())
                .flatMap { response ->
                    persistenceManager.saveNodeToken(token)
                        .flatMap { Single.just(response) }
                }
        })

    fun putNodes(token: String, platform: String, isEnable: Boolean): Single<NodeResponse> =
        wrapSingleRetry(Function {
            Timber.d("putNodes()")
            it.putNodes(NodeRequest(token, platform, isEnable))
                .subscribeOn(schedulerProvider.io())
        })

    fun putSelfNodes(isEnable: Boolean): Single<NodeResponse> =
        wrapSingleRetry(Function {
            Timber.d("putSelfNodes()")
            persistenceManager.loadNodeToken().flatMap { token ->
                if (token.isEmpty()) {
                    it.getNodes().subscribeOn(schedulerProvider.io())
                } else {
                    // Only token and is_enable are set, so platform keeps whatever default
                    // NodeRequest gives it.
                    it.putNodes(NodeRequest(token, is_enable = isEnable))
                        .subscribeOn(schedulerProvider.io())
                }
            }
        })

    fun deleteNodes(): Single<NodeResponse> =
        wrapSingleRetry(Function {
            Timber.d("deleteNodes()")
            persistenceManager.loadNodeToken().flatMap { token ->
                if (token.isEmpty()) {
                    it.getNodes().subscribeOn(schedulerProvider.io())
                } else {
                    it.deleteNodes(NodeRequest(token))
                        .subscribeOn(schedulerProvider.io())
                        .flatMap { response ->
                            persistenceManager.clearNode()
                                .andThen(Single.just(response))
                        }
                }
            }
        })

    fun send(toNodeTokenList: List<String>, fileId: String, fileType: String): Completable =
        wrapCompletableRetry(Function {
            Timber.d("send().fileId = $fileId")
            // The stored self node token becomes the sender of the request and is sent as loaded.
            persistenceManager.loadNodeToken()
                .flatMapCompletable { selfNodeToken ->
                    val sendRequest = SendRequest(
                        selfNodeToken,
                        toNodeTokenList,
                        fileId,
                        fileType
                    )
                    it.send(sendRequest).subscribeOn(schedulerProvider.io())
                }
        })

    fun requestMail(): Completable =
        wrapCompletableRetry(Function {
            it.mail()
                .subscribeOn(schedulerProvider.io())
        })

    /**
     * Rejects a token pair missing either value with SignInException, which callers can tell apart
     * from network or HTTP errors.
     */
    private fun checkToken(token: TokenModel): Single<TokenModel> {
        return if (token.refreshToken.isNullOrEmpty()
            || token.accessToken.isNullOrEmpty()
        ) {
            Single.create { it.tryOnError(SignInException("Token error.")) }
        } else {
            Single.just(token)
        }
    }

    /**
     * Uses the stored refresh token. A server answer of 400 is mapped to SignInException, meaning
     * the user must sign in again, while any other error passes through unchanged. New tokens are
     * validated by checkToken and saved before being emitted.
     */
    private fun refreshToken(): Single<TokenModel> {
        return persistenceManager.loadToken()
            .flatMap { token ->
                if (token.refreshToken.isNullOrEmpty()) {
                    Single.error<TokenModel>(SignInException("refreshToken is null."))
                } else {
                    usersService.refreshToken(
                        clientId, clientSecret,
                        token = token.refreshToken
                    ).onErrorResumeNext { throwable ->
                        if ((throwable is HttpException) && (throwable.code() == 400)) {
                            Single.error<TokenModel>(SignInException("Can not refresh token."))
                        } else {
                            Single.error<TokenModel>(throwable)
                        }
                    }
                }
            }
            .flatMap { checkToken(it) }
            .flatMap { persistenceManager.saveToken(it) }
    }

    private fun getClipService(): Single<ClipService> {
        return Single.create { emitter ->
            Timber.d("getClipService()")
            // The field is copied to a local so the null check and the emitted value refer to the
            // same instance.
            val cachedService = clipService
            if (cachedService != null) {
                emitter.onSuccess(cachedService)
            } else {
                // On a cache miss the service is built from the stored token, and an invalid
                // stored token fails here with SignInException.
                persistenceManager.loadToken()
                    .flatMap { checkToken(it) }
                    .flatMap { refreshClipService(it) }
                    .subscribe(
                        { emitter.onSuccess(it) },
                        { emitter.onError(it) }
                    )
            }
        }
    }

    /**
     * Creates a fresh OkHttp client whose interceptor stamps every request with this token's
     * access token as a Bearer header. The resulting service replaces the cached one.
     */
    private fun refreshClipService(token: TokenModel): Single<ClipService> {
        return Single.create<ClipService> { emitter ->
            Timber.d("refreshClipService()")
            val httpClientBuilder = getHttpClientBuilder()
            if (!token.accessToken.isNullOrEmpty()) {
                httpClientBuilder.addInterceptor {
                    val original = it.request()

                    val request = original.newBuilder()
                        .addHeader("Authorization", "Bearer ${token.accessToken}")
                        .build()
                    it.proceed(request)
                }
            }
            val retrofit = getRetrofitBuilder(httpClientBuilder)
                .build()
            val service = retrofit.create(ClipService::class.java)
            clipService = service
            emitter.onSuccess(service)
        }.subscribeOn(schedulerProvider.io())
    }

    // On HTTP 401 the token is refreshed and the call is retried; other errors pass through.
    private fun <T> wrapSingleRetry(function: Function<ClipService, SingleSource<T>>): Single<T> =
        getClipService()
            .flatMap(function)
            .retryWhen { errors ->
                errors.flatMap { throwable ->
                    Timber.d("retryFunction.throwable $throwable")
                    // On 401 the token is refreshed and the service rebuilt and cached. Emitting
                    // that item makes retryWhen resubscribe the whole chain, and getClipService
                    // then returns the new service. A call that keeps answering 401 repeats this
                    // cycle on each attempt.
                    if ((throwable is HttpException) && throwable.code() == 401) {
                        refreshToken()
                            .flatMap { refreshClipService(it) }
                            .toFlowable()
                    } else {
                        // Errors other than 401, including SignInException from a failed refresh,
                        // terminate the retry stream and reach the subscriber.
                        Flowable.error<ClipService>(throwable)
                    }
                }
            }

    /**
     * Applies the same 401 refresh-and-retry policy as wrapSingleRetry, for calls that return no
     * body.
     */
    private fun wrapCompletableRetry(function: Function<ClipService, CompletableSource>): Completable =
        getClipService()
            .flatMapCompletable(function)
            .retryWhen { errors ->
                errors.flatMap { throwable ->
                    Timber.d("retryFunction.throwable $throwable")
                    if ((throwable is HttpException) && throwable.code() == 401) {
                        refreshToken()
                            .flatMap { refreshClipService(it) }
                            .toFlowable()
                    } else {
                        Flowable.error<ClipService>(throwable)
                    }
                }
            }

    private fun getHttpClientBuilder(): OkHttpClient.Builder {
        val httpClientBuilder = OkHttpClient.Builder()
        // Full request and response bodies are logged only when Debug reports a debug run.
        if (Debug.isDebug()) {
            val logging = HttpLoggingInterceptor()
            logging.level = HttpLoggingInterceptor.Level.BODY
            httpClientBuilder.addInterceptor(logging)
        }
        return httpClientBuilder
    }

    private fun getRetrofitBuilder(httpClientBuilder: OkHttpClient.Builder): Retrofit.Builder {
        // Each call yields a separate builder with its own client, so the token and service
        // clients share no interceptors. The scalars converter is registered before Gson, so
        // Retrofit offers plain string and primitive bodies to it first.
        return Retrofit.Builder()
            .baseUrl(System.getProperty(BACKEND_URL_SETTING, BACKEND_URL))
            .client(httpClientBuilder.build())
            .addConverterFactory(ScalarsConverterFactory.create())
            .addConverterFactory(GsonConverterFactory.create())
            .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
    }

    companion object {
        /**
         * Default used when the system property named by BACKEND_URL_SETTING is not set.
         */
        private const val BACKEND_URL = "https://api.service.example/"
        // A run points the app at another backend with this system property.
        const val BACKEND_URL_SETTING = "studio.cymevia.clipboard.backend_url"
    }
}
