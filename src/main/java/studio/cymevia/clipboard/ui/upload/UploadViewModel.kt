/*
 * Builds the upload notification and the send chains that UploadService runs. Each send checks
 * sign-in, uploads the content through driveManager, passes the upload result to
 * backendManager.send with the target node tokens, and then calls arrangeFile. Errors also reach
 * exceptionHandler, and any failing step skips the steps after it.
 */
package studio.cymevia.clipboard.ui.upload

import android.app.Notification
import android.util.Patterns

import io.reactivex.Completable

import studio.cymevia.clipboard.di.AppComponent
import studio.cymevia.clipboard.ui.base.BaseViewModel

class UploadViewModel(appComponent: AppComponent): BaseViewModel(appComponent) {

    init {
        appComponent.inject(this)
    }

    fun getUploadingNotification(contentCount: Int = 1): Notification =
        notificationHelper.getUploadingNotification(contentCount)

    fun sendText(fileType: String, content: String, toNodeTokenList: List<String> = emptyList()): Completable {
        // Text that is a web URL is sent as a link
        val newType = if (Patterns.WEB_URL.matcher(content).matches()) "text/link" else fileType
        // newType is used for both the upload and the backend send, so a URL is stored and sent as
        // text/link.
        return checkSignIn()
            .andThen(driveManager.uploadText(newType, content))
            .flatMapCompletable { backendManager.send(toNodeTokenList, it, newType) }
            .andThen(driveManager.arrangeFile())
            .doOnError(exceptionHandler)
    }

    /**
     * path is a cached file that is deleted only after the backend send succeeds; if an earlier
     * step fails, the file is kept.
     */
    fun sendFile(fileType: String, path: String, toNodeTokenList: List<String> = emptyList()): Completable =
        checkSignIn()
            .andThen(driveManager.uploadFile(fileType, path))
            .flatMapCompletable { backendManager.send(toNodeTokenList, it, fileType) }
            .andThen(cacheFileManager.deleteFile(path).ignoreElement())
            .andThen(driveManager.arrangeFile())
            .doOnError(exceptionHandler)

}
