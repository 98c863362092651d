/*
 * Wraps the asynchronous Firebase Messaging token request in an RxJava Single, so a subscriber
 * receives the token string or an error.
 */
package studio.cymevia.clipboard.util

import com.google.firebase.messaging.FirebaseMessaging
import io.reactivex.Single
import io.reactivex.SingleOnSubscribe
import timber.log.Timber

class MessagingHelper {

    fun getToken(): Single<String> {
        return Single.create(SingleOnSubscribe<String> { emitter ->
            Timber.d("getToken()")
            FirebaseMessaging.getInstance().token.addOnCompleteListener { task ->
                if (task.isComplete && task.isSuccessful && task.result != null) {
                    val token = task.result!!
                    Timber.d("token = $token")
                    emitter.onSuccess(token)
                } else {
                    emitter.onError(RuntimeException("Can not get the FCM token."))
                }
            }
        })
    }
}
