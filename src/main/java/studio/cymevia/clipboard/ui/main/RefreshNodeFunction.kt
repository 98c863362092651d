/*
 * Turns the view model's refresh flag into a Single. Subscribed on the main thread, it asks the
 * activity to refresh nodes when the flag is true, then emits the flag unchanged.
 */
package studio.cymevia.clipboard.ui.main

import io.reactivex.Single
import io.reactivex.SingleEmitter
import io.reactivex.SingleOnSubscribe
import io.reactivex.SingleSource
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Function

internal class RefreshNodeFunction(private val consumer: OnResumeSignedInConsumer) : Function<Boolean, SingleSource<out Boolean>> {
    override fun apply(refreshNode: Boolean): SingleSource<out Boolean> = Single.create(object : SingleOnSubscribe<Boolean> {
        override fun subscribe(emitter: SingleEmitter<Boolean>) {
            if (refreshNode) {
                consumer.activity.requestNodeRefresh()
            }
            // Emitted for false too, so the chain still reaches its success consumer.
            emitter.onSuccess(refreshNode)
        }
    }).subscribeOn(AndroidSchedulers.mainThread())

}
