/*
 * Keeps session tokens, node data, a user id and boolean or int settings in a private
 * SharedPreferences file, and wraps each read or write in an RxJava Single or Completable
 * subscribed on the persistence scheduler. String values go through put and get, which encrypt
 * before writing and decrypt after reading. Boolean and int settings are written as they are.
 * Three in-memory maps hold values already written or read, so later loads return them without
 * touching the file, and remove clears keys from the file and all three maps together. Writes use
 * commit, so success is emitted only once the file write has returned true.
 */
package studio.cymevia.clipboard.data.local

import android.content.Context
import android.content.SharedPreferences

import io.reactivex.Completable
import io.reactivex.Single

import studio.cymevia.clipboard.R
import studio.cymevia.clipboard.data.model.TokenModel
import studio.cymevia.clipboard.util.EncryptionHelper
import studio.cymevia.clipboard.util.SchedulerProvider

import timber.log.Timber

class PersistenceManager(
        context: Context,
        private val schedulerProvider: SchedulerProvider
) {

    private val sharedPreferences: SharedPreferences
    private val encryptionHelper: EncryptionHelper

    /**
     * Holds decrypted plain text keyed by preference key. It is filled only after a successful
     * commit or decrypt, so it never holds a value the file failed to store.
     */
    private val cacheStringMap: LinkedHashMap<String, String?> = LinkedHashMap()
    private val cacheBooleanMap: LinkedHashMap<String, Boolean?> = LinkedHashMap()
    private val cacheIntMap: LinkedHashMap<String, Int?> = LinkedHashMap()

    init {
        this.sharedPreferences = context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE)
        this.encryptionHelper = EncryptionHelper(context.getString(R.string.shared_preferences_key))
    }

    fun saveToken(tokenModel: TokenModel): Single<TokenModel> =
            Single.create<TokenModel> { emitter ->

                Timber.d("saveToken")

                val accessToken = tokenModel.accessToken
                val refreshToken = tokenModel.refreshToken

                // Both tokens must be non-null. Because the && short-circuits, a failed
                // access-token write skips the refresh token. A failed refresh-token write leaves
                // the new access token already committed.
                if (accessToken != null && refreshToken != null &&
                        put(ACCESS_TOKEN_KEY, accessToken) &&
                        put(REFRESH_TOKEN_KEY, refreshToken)) {
                    emitter.onSuccess(tokenModel)
                } else {
                    // tryOnError drops the error if the subscriber has already disposed, rather
                    // than sending it to the global RxJava error handler.
                    emitter.tryOnError(Exception("Error on saving token."))
                }
            }.subscribeOn(schedulerProvider.persistence())

    fun loadToken(): Single<TokenModel> = Single.create<TokenModel> { emitter ->
        Timber.d("loadToken()")
        // Absent or unreadable keys give null fields here, so loadToken never fails for missing
        // tokens and callers must check for nulls.
        val tokenModel = TokenModel(get(ACCESS_TOKEN_KEY), get(REFRESH_TOKEN_KEY))
        Timber.d("loadToken: done")
        emitter.onSuccess(tokenModel)
    }.subscribeOn(schedulerProvider.persistence())

    /**
     * The node token is stored encrypted through put and cached as plain text.
     */
    fun saveNodeToken(node: String): Single<String> = Single.create<String> { emitter ->

        Timber.d("saveNodeToken")

        if (put(NODE_TOKEN_KEY, node)) {
            emitter.onSuccess(node)
        } else {
            emitter.tryOnError(Exception("Error on saving node."))
        }
    }.subscribeOn(schedulerProvider.persistence())

    fun loadNodeToken(): Single<String> = Single.create<String> { emitter ->
        Timber.d("loadNodeToken")
        // A missing, empty or undecryptable value comes back as an empty string instead of an
        // error.
        emitter.onSuccess(get(NODE_TOKEN_KEY) ?: "")
    }.subscribeOn(schedulerProvider.persistence())

    fun saveNodeName(node: String): Single<String> =
            Single.create<String> { emitter ->
                Timber.d("saveNodeName: $node")
                if (put(NODE_NAME_KEY, node)) {
                    emitter.onSuccess(node)
                } else {
                    emitter.tryOnError(Exception("Error on saving node name."))
                }
            }.subscribeOn(schedulerProvider.persistence())

    fun loadNodeName(): Single<String> =
            Single.create<String> { emitter ->
                Timber.d("loadNodeName")
                emitter.onSuccess(get(NODE_NAME_KEY) ?: "")
            }.subscribeOn(schedulerProvider.persistence())

    fun saveUserId(userId: String): Single<String> =
            Single.create<String> { emitter ->
                Timber.d("saveUserId: $userId")
                if (put(USER_ID, userId)) {
                    emitter.onSuccess(userId)
                } else {
                    emitter.tryOnError(Exception("Error on saving node name."))
                }
            }.subscribeOn(schedulerProvider.persistence())

    fun loadUserId(): Single<String> =
            Single.create<String> { emitter ->
                Timber.d("loadUserId")
                emitter.onSuccess(get(USER_ID) ?: "")
            }.subscribeOn(schedulerProvider.persistence())

    /**
     * Both node keys are removed in one commit, while the tokens and user id stay in place.
     */
    fun clearNode(): Completable = Completable.create { emitter ->
        if (remove(NODE_TOKEN_KEY, NODE_NAME_KEY)) {
            emitter.onComplete()
        } else {
            emitter.tryOnError(Exception("Error on clearing node data."))
        }
    }.subscribeOn(schedulerProvider.persistence())

    /**
     * Every listed key is removed in a single editor commit. A key listed twice has no extra
     * effect.
     */
    fun clearAll(): Completable = Completable.create { emitter ->
        if (remove(ACCESS_TOKEN_KEY, REFRESH_TOKEN_KEY,
                        NODE_TOKEN_KEY, USER_ID, NODE_TOKEN_KEY, NODE_NAME_KEY,
                        PREF_NOTIFICATION, PREF_SHORTCUT, PREF_TUTORIAL_SEND_SHOWED,
                        PREF_REFRESH_NODE, PREF_INT_TUTORIAL_STEP, PREF_WHATS_NEW_NUMBER,
                        PREF_FIRST_ENTER)) {
            emitter.onComplete()
        } else {
            emitter.tryOnError(Exception("Error on clearing all data."))
        }
    }.subscribeOn(schedulerProvider.persistence())

    fun savePreference(key: String, value: Boolean): Single<Boolean> =
            Single.create<Boolean> { emitter ->
                val editor: SharedPreferences.Editor = sharedPreferences.edit()
                editor.putBoolean(key, value)
                // The cache is updated only after commit returns true, so a failed write leaves
                // any earlier cached value in place.
                if (editor.commit()) {
                    cacheBooleanMap[key] = value
                    emitter.onSuccess(value)
                } else {
                    emitter.tryOnError(RuntimeException("Error on saving $key."))
                }
            }.subscribeOn(schedulerProvider.persistence())

    fun loadPreference(key: String, defaultValue: Boolean): Single<Boolean> =
            Single.create<Boolean> { emitter ->
                val cacheValue: Boolean? = cacheBooleanMap[key]
                // On a cache hit, defaultValue is ignored. A default read for a missing key is
                // cached as well. For example, loadPreference("X", true) on an absent key caches
                // true, and a later loadPreference("X", false) still returns true until the key is
                // removed.
                if (cacheValue != null) {
                    emitter.onSuccess(cacheValue)
                    return@create
                }
                val value: Boolean =
                        sharedPreferences.getBoolean(key, defaultValue)
                cacheBooleanMap[key] = value
                emitter.onSuccess(value)
            }.subscribeOn(schedulerProvider.persistence())

    fun savePreference(key: String, value: Int): Single<Int> =
            Single.create<Int> { emitter ->
                val editor: SharedPreferences.Editor = sharedPreferences.edit()
                editor.putInt(key, value)
                // The int cache follows the same rule as the boolean one and is written only after
                // a successful commit.
                if (editor.commit()) {
                    cacheIntMap[key] = value
                    emitter.onSuccess(value)
                } else {
                    emitter.tryOnError(Exception("Error on saving $key."))
                }
            }.subscribeOn(schedulerProvider.persistence())

    fun loadPreference(key: String, defaultValue: Int): Single<Int> =
            Single.create<Int> { emitter ->
                val cacheValue: Int? = cacheIntMap[key]
                // As with booleans, a cached int wins over the defaultValue passed in.
                if (cacheValue != null) {
                    emitter.onSuccess(cacheValue)
                    return@create
                }
                val value: Int = sharedPreferences.getInt(key, defaultValue)
                cacheIntMap[key] = value
                emitter.onSuccess(value)
            }.subscribeOn(schedulerProvider.persistence())

    /**
     * Only the encrypted form reaches the file, while the cache keeps the plain value so later
     * reads skip decryption.
     */
    private fun put(key: String, value: String): Boolean {
        val editor = sharedPreferences.edit()
        editor.putString(key, encryptionHelper.encrypt(value))
        return if (editor.commit()) {
            cacheStringMap[key] = value
            true
        } else {
            false
        }
    }

    private fun get(key: String): String? {
        // A cached value is returned as is, without reading or decrypting the stored copy.
        cacheStringMap[key]?.let { return it }

        val value = sharedPreferences.getString(key, null)

        // An empty stored string is treated the same as a missing key.
        return if (value.isNullOrEmpty()) {
            null
        } else {
            try {
                // When decrypt returns null, nothing is cached, so the next call reads and
                // decrypts the file value again.
                encryptionHelper.decrypt(value)?.also { decrypted ->
                    cacheStringMap[key] = decrypted
                }
            } catch (e: Exception) {
                // A stored value that cannot be decrypted is dropped
                e.printStackTrace()
                // Deleting the bad entry commits immediately and clears it from every cache, so
                // the next read finds the key absent.
                remove(key)
                null
            }
        }
    }

    /**
     * All keys go through one editor and one commit. The caches are cleared only when that commit
     * succeeds, and all three maps are cleared because a key may sit in any of them.
     */
    private fun remove(vararg keys: String): Boolean {
        val editor = sharedPreferences.edit()
        for (key in keys) {
            editor.remove(key)
        }
        return if (editor.commit()) {
            for (key in keys) {
                cacheStringMap.remove(key)
                cacheBooleanMap.remove(key)
                cacheIntMap.remove(key)
            }
            true
        } else {
            false
        }
    }

    companion object {

        /**
         * The short keys are private and used only through put, get and remove. The PREF_ keys are
         * public so callers can pass them to savePreference and loadPreference.
         */
        private const val FILE_NAME = "shared_prefs"
        private const val ACCESS_TOKEN_KEY = "AT"
        private const val REFRESH_TOKEN_KEY = "RT"
        private const val NODE_TOKEN_KEY = "NT"
        private const val NODE_NAME_KEY = "NN"
        private const val USER_ID = "UI"
        /**
         * The public PREF_ keys are also listed in clearAll, so they are wiped along with the
         * session data.
         */
        const val PREF_NOTIFICATION: String = "PREF_NOTIFICATION"
        const val PREF_SHORTCUT: String = "PREF_SHORTCUT"
        const val PREF_TUTORIAL_SEND_SHOWED: String = "PREF_TUTORIAL_SEND_SHOWED"
        const val PREF_REFRESH_NODE: String = "PREF_REFRESH_NODE"
        const val PREF_INT_TUTORIAL_STEP: String = "PREF_INT_TUTORIAL_STEP"
        const val PREF_WHATS_NEW_NUMBER: String = "PREF_WHATS_NEW_NUMBER"
        const val PREF_FIRST_ENTER: String = "PREF_FIRST_ENTER"
    }
}
