/*
 * Shows error details as short toasts, only while isDebug returns true, which as written it does
 * not. Each toast is posted to the main thread, so callers on any thread may use these methods.
 */
package studio.cymevia.clipboard.util

import android.content.Context
import android.widget.Toast
import io.reactivex.android.schedulers.AndroidSchedulers
import retrofit2.adapter.rxjava2.HttpException

object Debug {

    fun showErrorToast(context: Context?, throwable: Throwable){
        if(isDebug()){
            var errorString = throwable.toString()
            if(throwable is HttpException){
                // For HTTP failures, the error response body is added to the message.
                errorString = "$errorString ${throwable.response()?.errorBody()?.byteString()}"
            }
            AndroidSchedulers.mainThread().scheduleDirect {  Toast.makeText(context, errorString, Toast.LENGTH_SHORT).show() }
        }
    }

    fun showErrorToast(context: Context?, string: String){
        if(isDebug()){
            AndroidSchedulers.mainThread().scheduleDirect {  Toast.makeText(context, string, Toast.LENGTH_SHORT).show() }
        }
    }

    fun isDebug(): Boolean{
        return false
    }
}
