/*
 * Receives share, text-selection and custom clipboard intents, extracts text or file content, and
 * hands it to UploadService through startService before closing itself. onResume passes the intent
 * to processIntent, which routes by action: text goes to sendText, one file to sendFile, several
 * files to sendFiles, and the custom actions to getClipboardForSend, which reads the primary clip
 * and reuses sendText or sendFile. The file paths first request the storage read permission and
 * copy each content uri into the cache through CacheFileManager, then pass the cached path instead
 * of the uri. Each branch of processIntent ends in finish(), either directly or in doFinally once
 * the async copy settles.
 */
package studio.cymevia.clipboard.ui.upload

import android.Manifest
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Parcelable
import android.util.Patterns
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.tbruyelle.rxpermissions2.RxPermissions

import io.reactivex.Completable
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable

import java.io.File

import javax.inject.Inject

import studio.cymevia.clipboard.ClipApplication
import studio.cymevia.clipboard.R
import studio.cymevia.clipboard.analytics.AnalyticsManager
import studio.cymevia.clipboard.analytics.AnalyticsManager.ActionSend
import studio.cymevia.clipboard.analytics.AnalyticsManager.ActionSendCount
import studio.cymevia.clipboard.data.local.CacheFileManager

import timber.log.Timber

class UploadActivity : AppCompatActivity() {

    @Inject
    lateinit var cacheFileManager: CacheFileManager

    @Inject
    lateinit var analyticsManager: AnalyticsManager

    /**
     * Holds the permission-and-copy chains of sendFile and sendFiles so onDestroy can dispose any
     * still pending.
     */
    private val compositeDisposable = CompositeDisposable()

    /**
     * Custom actions that carry no payload; processIntent routes all three to getClipboardForSend,
     * which also uses them to pick the analytics event.
     */
    companion object {
        const val ACTION_SEND_NOTIFICATION = "studio.cymevia.clipboard.action.ACTION_SEND_NOTIFICATION"
        const val ACTION_SEND_TILE = "studio.cymevia.clipboard.action.ACTION_SEND_TILE"
        const val ACTION_SEND_IAB = "studio.cymevia.clipboard.action.ACTION_SEND_IAB"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        (applicationContext as ClipApplication).appComponent.inject(this)
        setContentView(R.layout.activity_send)
    }

    override fun onResume() {
        super.onResume()
        // Deferred until the decor view runs its queued work, so the intent, and any clipboard
        // read, is handled after the window is attached. The intent is taken on its first
        // handling, so a resume after the permission dialog does not send it again.
        window.decorView.post {
            intent?.let { setIntent(null); processIntent(it) }
        }
    }

    override fun onDestroy() {
        // Disposing here stops pending copies from starting the service or calling finish() on a
        // destroyed activity.
        compositeDisposable.clear()
        super.onDestroy()
    }

    /**
     * Routes by action; unknown actions and intents missing their payload call finish() at once,
     * so the activity does not stay open without work.
     */
    private fun processIntent(intent: Intent) {
        when (intent.action){
            Intent.ACTION_SEND -> {
                val fileType = intent.type
                // A share without a MIME type cannot be classed as text or file, so it is dropped.
                if (fileType.isNullOrEmpty()){
                    finish()
                }else{
                    if (fileType.startsWith("text/")){
                        analyticsManager.logSendEvent(ActionSend.TXT_SHARE, fileType)
                        val extra = intent.getStringExtra(Intent.EXTRA_TEXT)
                        if (extra != null){
                            // matches() needs the whole text to be a web address: a bare address
                            // is sent as text/link, while a sentence with an address inside it
                            // stays text/plain.
                            if (Patterns.WEB_URL.matcher(extra).matches())
                                sendText("text/link", extra)
                            else
                                sendText("text/plain", extra)
                        } else {
                            finish()
                        }
                    }else{
                        analyticsManager.logSendCountEvent(ActionSendCount.SHARE_COUNT, 1)
                        if (fileType.startsWith("image/"))
                            analyticsManager.logSendEvent(ActionSend.IMG_SHARE, fileType)
                        else
                            analyticsManager.logSendEvent(ActionSend.FILE_SHARE, fileType)
                        // The safe cast yields null for a missing or non-Uri extra, which falls
                        // through to finish().
                        val contentUri = intent.getParcelableExtra<Parcelable>(Intent.EXTRA_STREAM) as? Uri
                        if (contentUri != null){
                            sendFile(fileType, contentUri)
                        }else{
                            finish() // not support extra type
                        }
                    }
                }
            }
            ACTION_SEND_NOTIFICATION, ACTION_SEND_TILE, ACTION_SEND_IAB -> {
                getClipboardForSend(intent)
            }
            Intent.ACTION_PROCESS_TEXT -> {
                val mimeType = "text/plain"
                analyticsManager.logSendEvent(ActionSend.TXT_MENU, mimeType)
                val extra = intent.getCharSequenceExtra(Intent.EXTRA_PROCESS_TEXT)
                if (extra != null){
                    sendText(mimeType, extra.toString())
                } else {
                    finish()
                }
            }
            Intent.ACTION_SEND_MULTIPLE -> {
                val contentUriList = intent.getParcelableArrayListExtra<Parcelable>(Intent.EXTRA_STREAM)
                if (contentUriList != null && contentUriList.isNotEmpty()){
                    val map = mutableMapOf<Uri, String>()
                    contentUriList.forEach {
                        val uri = it as? Uri
                        if (uri != null){
                            val fileType = contentResolver.getType(uri)
                            map[uri] = fileType?:"*/*"
                        }
                    }
                    // Counts map entries, not raw list entries; for example three extras with one
                    // non-Uri among them log a count of 2.
                    analyticsManager.logSendCountEvent(ActionSendCount.SHARE_COUNT, map.size.toLong())
                    map.forEach {
                        it.value.run {
                            // Matches on the bare "image" prefix, unlike the image/ check in the
                            // ACTION_SEND branch.
                            if (this.startsWith("image")) {
                                analyticsManager.logSendEvent(ActionSend.IMG_SHARE, this)
                            }
                            else
                                analyticsManager.logSendEvent(ActionSend.FILE_SHARE, this)
                        }
                    }
                    // Needed because every list entry may have been non-Uri, leaving the map empty
                    // even though the list was not.
                    if (map.isNotEmpty()){
                        sendFiles(map)
                    } else {
                        finish()
                    }
                }
                else {
                    finish()
                }
            }
            else -> {
                finish()
            }
        }
    }

    private fun getClipboardForSend(intent: Intent){
        val clipboardManager = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        // Only the first MIME type of the description picks the branch, and only item 0 is read; a
        // missing clip or description, or an unmatched type, ends in finish().
        clipboardManager.primaryClip?.description?.run {
            if (mimeTypeCount > 0){
                val mimeType = getMimeType(0)
                if (mimeType != null && mimeType.startsWith("text/")){
                    when (intent.action){
                        ACTION_SEND_IAB -> analyticsManager.logSendEvent(ActionSend.TXT_INAPPBUTTON, mimeType)
                        ACTION_SEND_TILE -> analyticsManager.logSendEvent(ActionSend.TXT_QUICKSETTING, mimeType)
                        ACTION_SEND_NOTIFICATION -> analyticsManager.logSendEvent(ActionSend.TXT_NOTIFICATION, mimeType)
                        else -> {}
                    }
                    // Any text/ subtype is sent as text/plain. Because run is inline, the return
                    // leaves getClipboardForSend and skips the finish() below, since sendText
                    // already finishes. An item with no text falls through to finish().
                    clipboardManager.getPrimaryClip()?.getItemAt(0)?.text?.run {
                        sendText("text/plain", toString())
                        return
                    }
                }else if (mimeType != null && mimeType.startsWith("image/")){
                    when (intent.action){
                        ACTION_SEND_IAB -> analyticsManager.logSendEvent(ActionSend.IMG_INAPPBUTTON, mimeType)
                        ACTION_SEND_TILE -> analyticsManager.logSendEvent(ActionSend.IMG_QUICKSETTING, mimeType)
                        ACTION_SEND_NOTIFICATION -> analyticsManager.logSendEvent(ActionSend.IMG_NOTIFICATION, mimeType)
                        else -> {}
                    }
                    // Returning matters here: sendFile finishes only after its async copy, and the
                    // finish() below would otherwise close the activity first, and onDestroy would
                    // then dispose the copy.
                    clipboardManager.getPrimaryClip()?.getItemAt(0)?.uri?.let {
                        sendFile(mimeType, it)
                        return
                    }
                }
            }
        }
        finish()
    }

    private fun sendText(type: String, content: String){
        Timber.d("sendText: $content")
        // Empty text starts no upload, but the activity still closes.
        if (content.isNotEmpty()) {
            startUploadService(type, content)
        }
        finish()
    }

    private fun sendFile(fileType: String, uri: Uri){
        Timber.d("sendFile: $uri, $fileType")
        // The request emits a grant result. On grant the uri is copied into the cache and the
        // cached File's path becomes the content. A denial shows a toast and errors the chain,
        // which the error callback only logs. doFinally closes the activity after success, error
        // or disposal.
        compositeDisposable.add(RxPermissions(this)
            .request(Manifest.permission.READ_EXTERNAL_STORAGE)
            .flatMapSingle {
                if (it) return@flatMapSingle cacheFileManager.copyToCache(uri)
                else Toast.makeText(this, R.string.permission_denied, Toast.LENGTH_LONG).show()
                return@flatMapSingle Single.error(RuntimeException("Permission denied."))
            }
            .flatMapCompletable {
                startUploadService(fileType, it.absolutePath)
                return@flatMapCompletable Completable.complete()
            }
            .doFinally { finish() }
            .subscribe( { Timber.d("sendFile done.") }, { Timber.e(it) } ))
    }

    private fun sendFiles(uriMap: Map<Uri, String>){
        Timber.d("sendFiles: $uriMap")
        // processIntent only passes a non-empty map, so this guard covers other callers.
        if (uriMap.isEmpty()){
            finish()
            return
        }
        compositeDisposable.add(RxPermissions(this)
            .request(Manifest.permission.READ_EXTERNAL_STORAGE)
            .flatMapSingle {
                // Starts one copy per uri and emits the collected cacheMap once the last copy
                // settles, whether it succeeded or failed. A failed copy is logged and left out,
                // so the map can be smaller than uriMap, or empty when every copy fails, and then
                // no service starts.
                if (it) return@flatMapSingle Single.create<Map<File, String>> { emitter ->
                    val uriSet = uriMap.keys.toMutableSet() // convert key set to mutable set
                    val cacheMap = mutableMapOf<File, String>() // cached file to its type
                    uriSet.forEach { uri ->
                        val fileType = uriMap[uri]?:"*/*"
                        // The Rx chain delivers the results on the main thread, so the shared
                        // uriSet and cacheMap are updated from one thread. The removal in
                        // doFinally counts down to the single onSuccess.
                        cacheFileManager.copyToCache(uri)
                            .observeOn(AndroidSchedulers.mainThread())
                            .doFinally {
                                uriSet.remove(uri)
                                if (uriSet.isEmpty()){
                                    emitter.onSuccess(cacheMap)
                                }
                            }
                            .subscribe({
                                cacheMap[it] = fileType
                            }, {
                                Timber.e(it)
                            })
                    }
                }.subscribeOn(AndroidSchedulers.mainThread())
                else Toast.makeText(this, R.string.permission_denied, Toast.LENGTH_LONG).show()
                return@flatMapSingle Single.error(RuntimeException("Permission denied."))
            }
            .flatMapCompletable {
                // Starts UploadService once per cached file that was copied successfully.
                for (file in it.keys) {
                    startService(Intent(this, UploadService::class.java).apply {
                        // Uses the same extras as startUploadService, marked as a file start.
                        // KEY_CONTENT holds the cached file path, not the original uri.
                        putExtra(UploadService.KEY_FILE_TYPE, it[file]?:"*/*")
                        putExtra(UploadService.KEY_CONTENT, file.absolutePath)
                        putExtra(UploadService.KEY_IS_FILE, true)
                    })
                }
                return@flatMapCompletable Completable.complete()
            }
            .doFinally { finish() }
            .subscribe( { Timber.d("sendFiles done.") }, { Timber.e(it) } ))

    }

    /**
     * Sends the type and content with no KEY_IS_FILE extra: sendText passes the text itself, while
     * sendFile passes a cached file path.
     */
    private fun startUploadService(fileType: String, content: String){
        startService(Intent(this, UploadService::class.java).apply {
            putExtra(UploadService.KEY_FILE_TYPE, fileType)
            putExtra(UploadService.KEY_CONTENT, content)
        })
    }
}
