/*
 * Wraps the Drive client in RxJava streams that upload clips and a user-settings JSON file into
 * the hidden appDataFolder, list and prune them, and download them as text, as Base64 or into
 * local files. updateAccount must run first: it builds the shared drive field, and the other Drive
 * operations reach that field through getDrive, which fails with SignInException while it is null.
 * Each upload passes through the private uploadFile, which tags the Drive file with appProperties
 * holding a prefix of the node token, the platform and, for text, preview chunks that getPreview
 * later joins back together. Blocking Drive calls run on the io, upload or download schedulers of
 * SchedulerProvider.
 */
package studio.cymevia.clipboard.util

import android.content.ContentResolver
import android.content.Context
import android.net.Uri
import android.util.Base64
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.api.client.extensions.android.http.AndroidHttp
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential
import com.google.api.client.json.gson.GsonFactory
import com.google.api.services.drive.Drive
import com.google.api.services.drive.model.File
import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import io.reactivex.Completable
import io.reactivex.Single
import java.io.ByteArrayOutputStream
import java.io.FileOutputStream
import java.io.IOException
import java.nio.charset.Charset
import java.util.Comparator
import java.util.UUID
import studio.cymevia.clipboard.ClipParam
import studio.cymevia.clipboard.R
import studio.cymevia.clipboard.data.local.PersistenceManager
import studio.cymevia.clipboard.data.model.UserDataModel
import studio.cymevia.clipboard.exception.SignInException
import timber.log.Timber

/**
 * One instance holds at most one Drive client at a time, built from the account last passed to
 * updateAccount; the injected Gson serialises and parses UserDataModel.
 */
class DriveManager(private val context: Context,
                   private val persistenceManager: PersistenceManager,
                   private val gson: Gson,
                   private val schedulerProvider: SchedulerProvider) {
    /**
     * Null until updateAccount completes, and replaced by each later call; isReady and getDrive
     * read it.
     */
    private var drive: Drive? = null

    /**
     * Single.just takes its value when isReady is called, not when the Single is subscribed, so
     * the answer reflects the client as it was at that moment.
     */
    fun isReady(): Single<Boolean> {
        return Single.just(drive != null)
                .subscribeOn(schedulerProvider.io())
    }

    fun updateAccount(googleAccount: GoogleSignInAccount): Completable {
        return Completable.create {
            Timber.d("updateAccount()")

            // drive.appdata covers the hidden appDataFolder that every upload and query here
            // targets; drive.file covers files the app itself creates.
            val credential = GoogleAccountCredential.usingOAuth2(
                    context,
                    listOf("https://www.googleapis.com/auth/drive.appdata",
                            "https://www.googleapis.com/auth/drive.file"))
            credential.selectedAccount = googleAccount.account
            drive = Drive
                    .Builder(
                            AndroidHttp.newCompatibleTransport(),
                            GsonFactory(),
                            credential)
                    .setApplicationName(context.getString(R.string.app_name))
                    .setRootUrl(System.getProperty(DRIVE_URL_SETTING, Drive.DEFAULT_ROOT_URL))
                    .build()

            // Building the client makes no request, so this completes as soon as the field is set.
            it.onComplete()
        }
                .subscribeOn(schedulerProvider.io())
    }

    /**
     * The field is read inside create, so at subscription time, not at assembly time; a chain
     * assembled before sign-in still sees a client built later.
     */
    internal fun getDrive(): Single<Drive> {
        return Single.create<Drive> {
            drive.also { localDrive ->
                if (localDrive != null) {
                    it.onSuccess(localDrive)
                } else {
                    it.onError(SignInException("Can not get the google drive access."))
                }
            }
        }
                .subscribeOn(schedulerProvider.io())
    }

    /**
     * Emits the Drive file id. Because no file name is passed on, the Drive file is named from the
     * current time in milliseconds, such as "1700000000000.data", and the preview is taken from
     * the full content.
     */
    fun uploadText(fileType: String, content: String): Single<String> {
        return Single.create<java.io.File> {
            Timber.d("uploadText()")

            // Each text gets a cache file of its own, deleted once its upload ends.
            val javaFile = java.io.File.createTempFile(CACHE_SEND_TEXT_FILE, null, context.cacheDir)
            val fileOutStream = FileOutputStream(javaFile)
            try {
                // Kotlin's toByteArray without an argument encodes as UTF-8.
                fileOutStream.write(content.toByteArray())
            } catch (e: IOException) {
                it.onError(e)
            } finally {
                fileOutStream.flush()
                fileOutStream.close()
            }

            it.onSuccess(javaFile)
        }
                .subscribeOn(schedulerProvider.upload())
                .flatMap { javaFile ->
                    uploadFile(fileType, javaFile, previewProperties = getPreviewProperties(fileType, content))
                            .doFinally { javaFile.delete() }
                }
    }

    /**
     * Emits the Drive file id; the local file name becomes the Drive file name, and a missing path
     * ends in a RuntimeException before Drive is touched.
     */
    fun uploadFile(fileType: String, path: String): Single<String> {
        return Single.create<java.io.File> {
            Timber.d("uploadFile(path): $path")

            val javaFile = java.io.File(path)
            if (javaFile.exists()) {
                it.onSuccess(javaFile)
            } else {
                it.onError(RuntimeException("File not exist."))
            }
        }
                .subscribeOn(schedulerProvider.upload())
                .flatMap {
                    // A text file gets the preview of its text, as a text clip does.
                    uploadFile(fileType, it, it.name, if (fileType.startsWith("text/"))
                        getPreviewProperties(fileType, it.readText()) else null)
                }
    }

    /**
     * Shared upload step: it waits for the Drive client, then the node token from persistence,
     * then makes a blocking create call and emits the new file id. A null fileName becomes
     * "<current millis>.data"; null previewProperties adds no preview keys.
     */
    private fun uploadFile(fileType: String,
                           javaFile: java.io.File,
                           fileName: String? = null,
                           previewProperties: Map<String, String>? = null)
            : Single<String> {
        return getDrive()
                .flatMap {  localDrive ->
                    persistenceManager.loadNodeToken()
                            .flatMap {  fromNodeToken ->
                                Single.create<String> {
                                    Timber.d("uploadFile(File)")

                                    val driveFile = File()
                                    driveFile.name = fileName ?:
                                            "${System.currentTimeMillis()}.data"
                                    // Placing the file in appDataFolder keeps it out of the user's
                                    // visible Drive and inside the space that listFile and
                                    // getUserData search.
                                    driveFile.parents = listOf("appDataFolder")
                                    // The map is mutable so that the preview entries can be merged
                                    // into it below.
                                    driveFile.appProperties = mutableMapOf(
                                            Pair(FILE_PROP_FROM_NODE_TOKEN,
                                                    fromNodeToken.substring(0, FROM_NODE_LENGTH)),
                                            Pair(FILE_PROP_FROM_NODE_PLATFORM, ClipParam.PLATFORM)
                                    )
                                    // Preview keys are previewCount and preview0, preview1 and so
                                    // on, so they cannot clash with the two node keys.
                                    previewProperties?.let {
                                        driveFile.appProperties.putAll(it)
                                    }

                                    val fileContent = com.google.api.client.http.FileContent(fileType, javaFile)
                                    // execute blocks until the content is sent, which is why this
                                    // Single is placed on the upload scheduler.
                                    val googleFile = localDrive.files()
                                            .create(driveFile, fileContent).execute()

                                    // A response without an id is reported as an error rather than
                                    // emitted as null.
                                    googleFile.id?.also { idString ->
                                        it.onSuccess(idString)
                                    } ?: it.onError(RuntimeException("Can not upload text."))
                                }
                                        .subscribeOn(schedulerProvider.upload())
                            }
                }
    }

    /**
     * Buffers the whole file in memory and decodes it as UTF-8, so it only suits content small
     * enough to hold as one String.
     */
    fun downloadAsText(fileId: String): Single<String> {
        return getDrive()
                .flatMap { localDrive ->
                    Single.create<String> {
                        Timber.d("downloadAsText()")

                        val outputStream = ByteArrayOutputStream()
                        try {
                            val driveFile = localDrive.files().get(fileId)
                            driveFile.executeMediaAndDownloadTo(outputStream)
                        } catch (e: IOException) {
                            it.onError(e)
                            // Returning here keeps onSuccess from being called after onError.
                            return@create
                        }

                        it.onSuccess(String(outputStream.toByteArray(), Charset.forName("UTF-8")))
                    }
                            .subscribeOn(schedulerProvider.download())
                }
    }

    /**
     * NO_WRAP yields one unbroken line without line breaks; for example, 3 bytes become 4
     * characters and 4 bytes become 8 with padding.
     */
    fun downloadAsBase64(fileId: String): Single<String> {
        return getDrive()
                .flatMap { localDrive ->
                    Single.create<String> {
                        Timber.d("downloadAsBase64()")

                        val outputStream = ByteArrayOutputStream()
                        try {
                            val driveFile = localDrive.files().get(fileId)
                            driveFile.executeMediaAndDownloadTo(outputStream)
                        } catch (e: IOException) {
                            it.onError(e)
                            return@create
                        }

                        it.onSuccess(Base64.encodeToString(outputStream.toByteArray(), Base64.NO_WRAP))
                    }
                            .subscribeOn(schedulerProvider.download())
                }
    }

    /**
     * The target stream comes from ClipUtils.getDownloadOutputStream. If it returns null, the
     * Completable fails with a RuntimeException and no Drive request is made.
     */
    fun downloadFile(fileId: String, fileType: String, fileName: String): Completable {
        return getDrive()
                .flatMapCompletable { localDrive ->
                    Completable.create {
                        Timber.d("downloadFile()")

                        val fileOutputStream = ClipUtils.getDownloadOutputStream(context, fileType, fileName)
                        if (fileOutputStream != null) {
                            try {
                                val driveFile = localDrive.files().get(fileId)
                                driveFile.executeMediaAndDownloadTo(fileOutputStream)
                                fileOutputStream.flush()
                                fileOutputStream.close()
                            } catch (e: IOException) {
                                // On failure the stream is closed before the error is signalled,
                                // so the handle is not left open.
                                fileOutputStream.close()
                                it.onError(e)
                                return@create
                            }

                            it.onComplete()
                        } else {
                            it.onError(RuntimeException("Can not get the OutputStream."))
                        }
                    }
                            .subscribeOn(schedulerProvider.download())
                }
    }

    fun downloadFileToClipDir(fileId: String, fileType: String)
            : Single<Uri> {
        return getDrive()
                .flatMap { localDrive ->
                    Timber.d("downloadFileToClipDir()")

                    Single.create<Uri> {
                        // filesDir is normally present, but a null value ends the Single with an
                        // error instead of building a path on null.
                        val filesDir = context.filesDir?.let {
                            it.absolutePath
                        } ?: run {
                            it.onError(RuntimeException("Can not get the filesDir."))
                            return@create
                        }
                        val clipDir = java.io.File(filesDir, CLIP_DIR)
                        if (!clipDir.exists()) {
                            // mkdirs also creates missing parent directories; if it returns false,
                            // the download is not attempted.
                            if (!clipDir.mkdirs()) {
                                it.onError(RuntimeException("Create clipDir failed."))
                                return@create
                            }
                        }
                        var fileUrl = UUID.randomUUID().toString()
                        // The extension is the MIME subtype: "image/png" gives "<uuid>.png",
                        // "image/svg+xml" gives "<uuid>.svg+xml", and a type without a slash gives
                        // no extension.
                        fileType.split("/").getOrNull(1)?.let {
                            fileUrl += ".$it"
                        }
                        val javaFile = java.io.File(clipDir, fileUrl)
                        val fileOutputStream = FileOutputStream(javaFile)
                        try {
                            val driveFile = localDrive.files().get(fileId)
                            driveFile.executeMediaAndDownloadTo(fileOutputStream)
                            fileOutputStream.flush()
                            fileOutputStream.close()
                        } catch (e: IOException) {
                            // A partly downloaded file is not kept in the clip directory.
                            fileOutputStream.close()
                            javaFile.delete()
                            it.onError(e)
                            return@create
                        }

                        // Keep only the newest files in the clip directory.
                        clipDir.listFiles()?.also { files ->
                            if (files.size > CLIP_DIR_CAPACITY) {
                                // The sort is ascending by last-modified time, so the oldest files
                                // come first. With 5 files and a capacity of 3, indexes 0 and 1
                                // are deleted. The file just downloaded is counted too.
                                files.sortWith(Comparator { o1, o2->
                                    o1.lastModified().compareTo(o2.lastModified())
                                })
                                repeat(files.size - CLIP_DIR_CAPACITY) { index ->
                                    files.getOrNull(index)?.delete()
                                }
                            }
                        }

                        // The last path segment is the same name the file was saved under, so the
                        // URI resolves to that exact file.
                        val uri = Uri.Builder()
                                .scheme(ContentResolver.SCHEME_CONTENT)
                                .authority("${context.packageName}.fileprovider")
                                .appendPath("clip")
                                .appendPath(fileUrl)
                                .build()

                        it.onSuccess(uri)
                    }
                            .subscribeOn(schedulerProvider.download())
                }
    }

    // Be careful that some exceptions will be raised here.
    fun listFile(pageSize: Int = 1000): Single<List<File>> {
        // Makes one request and reads only its first page: up to pageSize files, newest first.
        // JSON files are excluded, so the user-data file written by setUserData never appears
        // here, and only the listed fields are filled on each File.
        return getDrive()
                .flatMap { localDrive ->
                    Single.create<List<File>> {
                        val fileList = localDrive.files().list()
                                .setSpaces("appDataFolder")
                                .setQ("mimeType!='application/json'")
                                .setFields("nextPageToken, " +
                                        "files(id,name,createdTime,mimeType,size," +
                                        "hasThumbnail,thumbnailLink,iconLink," +
                                        "imageMediaMetadata/*,appProperties/*)")
                                .setOrderBy("createdTime desc")
                                .setPageSize(pageSize)
                                .execute()

                        // FileList is a Map-based JSON object, so isEmpty is true when the
                        // response carries no fields at all; in that case an empty list is
                        // emitted.
                        if (fileList == null || fileList.isEmpty()) {
                            it.onSuccess(arrayListOf())
                        } else {
                            it.onSuccess(fileList.files)
                        }
                    }
                            .subscribeOn(schedulerProvider.io())
                }
    }

    /**
     * Keeps the keepCount newest clips (listFile orders them newest first) and deletes the rest
     * one at a time. For example, with 13 files and keepCount 10, indexes 10 to 12 are deleted. A
     * failed delete is logged and skipped, and the Completable still completes. Only files on the
     * first page of listFile are considered.
     */
    fun arrangeFile(keepCount: Int = 10): Completable {
        return listFile()
                .flatMapCompletable { fileList ->
                    if (fileList.isEmpty() || fileList.size <= keepCount) {
                        return@flatMapCompletable Completable.complete()
                    }

                    getDrive()
                            .flatMapCompletable { drive ->
                                Completable.create {
                                    var successCount = 0
                                    if (fileList.size > keepCount) {
                                        fileList.subList(keepCount, fileList.size)
                                                .forEach { file ->
                                                    try {
                                                        drive.files()
                                                                .delete(file.id)
                                                                .execute()
                                                        ++successCount
                                                        Timber.d("${file.createdTime} deleted.")

                                                    } catch (e: IOException) {
                                                        Timber.e(e)
                                                    }
                                                }
                                    }
                                    Timber.d("$successCount files are deleted.")
                                    it.onComplete()
                                }
                                        .subscribeOn(schedulerProvider.io())
                            }
                }
    }

    /**
     * The blocking delete runs inside the mapper. subscribeOn places it on the io scheduler, and
     * any exception it throws reaches the subscriber as onError through RxJava's mapper handling.
     */
    fun deleteFile(fileId: String): Completable {
        return getDrive()
                .flatMapCompletable {  localDrive ->
                    localDrive.files().delete(fileId).execute()
                    Completable.complete()
                }
                .subscribeOn(schedulerProvider.io())
    }

    /**
     * Reads the newest JSON file in appDataFolder and parses it into a UserDataModel. If there is
     * no such file or the JSON is malformed, a default UserDataModel is emitted instead of an
     * error. Drive or download failures still propagate.
     */
    fun getUserData(): Single<UserDataModel> {
        return getDrive()
                .flatMap { localDrive ->
                    Single.create<List<File>> {
                        val fileList = localDrive.files().list()
                                .setSpaces("appDataFolder")
                                .setQ("mimeType='$USER_DATA_FILE_TYPE'")
                                .setOrderBy("createdTime desc")
                                .execute()

                        if (fileList == null || fileList.isEmpty()) {
                            it.onSuccess(listOf())
                        } else {
                            it.onSuccess(fileList.files)
                        }
                    }
                            .subscribeOn(schedulerProvider.io())
                }
                .flatMap { fileList ->
                    if (fileList.isNotEmpty()) {
                        // Only the newest copy is read. Older copies are normally removed by
                        // setUserData, but any that remain are ignored.
                        downloadAsText(fileList.first().id)
                    } else {
                        Single.just("")
                    }
                }
                .flatMap {
                    if (it.isNotEmpty()) {
                        try {
                            Single.just<UserDataModel>(gson.fromJson(it, UserDataModel::class.java))
                        } catch (e: JsonSyntaxException) {
                            // Malformed JSON is logged and replaced with a default model.
                            Timber.e(e)
                            Single.just<UserDataModel>(UserDataModel())
                        }
                    } else {
                        Single.just<UserDataModel>(UserDataModel())
                    }
                }
    }

    /**
     * Serialises the model to a cache file, uploads it as a new Drive file named user.data, then
     * lists the JSON files newest first and deletes every one except the newest. A failure after
     * the upload leaves older copies in place, and getUserData still reads only the newest.
     */
    fun setUserData(userDataModel: UserDataModel): Completable {
        return Single.create<java.io.File> {
            Timber.d("setUserData().userDataModel = $userDataModel")

            // The cache file has a fixed name and is overwritten on each call.
            val javaFile = java.io.File(context.cacheDir, USER_DATA_FILE_NAME)
            val fileOutStream = FileOutputStream(javaFile)

            try {
                fileOutStream.write(gson.toJson(userDataModel).toByteArray())
            } catch (e: IOException) {
                it.onError(e)
            } finally {
                fileOutStream.flush()
                fileOutStream.close()
            }

            it.onSuccess(javaFile)
        }
                .subscribeOn(schedulerProvider.upload())
                .flatMap {
                    // The explicit name makes the Drive file user.data instead of a timestamp
                    // name; no preview properties are added.
                    uploadFile(USER_DATA_FILE_TYPE, it, USER_DATA_FILE_NAME)
                }
                .flatMap {
                    getDrive()
                            .flatMap { localDrive ->
                                Single.create<List<File>> {
                                    val fileList = localDrive.files().list()
                                            .setSpaces("appDataFolder")
                                            .setQ("mimeType='$USER_DATA_FILE_TYPE'")
                                            .setOrderBy("createdTime desc")
                                            .execute()

                                    if (fileList == null || fileList.isEmpty()) {
                                        it.onSuccess(listOf())
                                    } else {
                                        it.onSuccess(fileList.files)
                                    }
                                }
                                        .subscribeOn(schedulerProvider.io())
                            }
                }
                .flatMapCompletable { fileList ->
                    if (fileList.isEmpty() || fileList.size <= 1) {
                        return@flatMapCompletable Completable.complete()
                    }

                    getDrive()
                            .flatMapCompletable { drive ->
                                Completable.create {
                                    var successCount = 0
                                    if (fileList.size > 1) {
                                        // Index 0 is the newest file, normally the one just
                                        // uploaded, so it is kept; failed deletions are only
                                        // logged.
                                        fileList.subList(1, fileList.size)
                                                .forEach { file ->
                                                    try {
                                                        drive.files()
                                                                .delete(file.id)
                                                                .execute()
                                                        ++successCount
                                                        Timber.d("${file.createdTime} deleted.")

                                                    } catch (e: IOException) {
                                                        Timber.e(e)
                                                    }
                                                }
                                    }
                                    Timber.d("$successCount files are deleted.")
                                    it.onComplete()
                                }
                                        .subscribeOn(schedulerProvider.io())
                            }
                }
    }


    companion object {
        /**
         * getPreviewProperties stores the preview text split across keys preview0, preview1 and so
         * on; getPreview reads them back.
         */
        private const val FILE_PROP_PREVIEW = "preview"
        /**
         * Holds the number of preview chunks as a decimal string; "0" means an empty preview.
         */
        private const val FILE_PROP_PREVIEW_COUNT = "previewCount"
        const val FILE_PROP_FROM_NODE_TOKEN = "fromNodeToken"
        const val FILE_PROP_FROM_NODE_PLATFORM = "fromNodePlatform"

        /**
         * A text/link longer than this gets no preview chunks, only a count of "0".
         */
        private const val MAX_LINK_LENGTH = 1000
        /**
         * Plain text longer than this is cut to this length and "..." is appended before chunking.
         */
        private const val MAX_TEXT_LENGTH = 120
        /**
         * Maximum length of each stored preview chunk.
         */
        private const val MAX_PROP_LENGTH = 25

        /**
         * Length of the node-token prefix stored on each uploaded file.
         */
        private const val FROM_NODE_LENGTH = 64
        private const val CLIP_DIR = "clip"
        /**
         * Number of files kept in the clip directory after each downloadFileToClipDir call.
         */
        private const val CLIP_DIR_CAPACITY = 3
        // A run points the Drive client at another root URL with this system property.
        const val DRIVE_URL_SETTING = "studio.cymevia.clipboard.drive_url"

        /**
         * Prefix passed to createTempFile; with a null suffix Java appends ".tmp" after a random
         * part, so concurrent uploads get distinct files.
         */
        private const val CACHE_SEND_TEXT_FILE = "sentText"

        /**
         * The same MIME type that listFile excludes, which keeps user data out of the clip list.
         */
        private const val USER_DATA_FILE_TYPE = "application/json"
        private const val USER_DATA_FILE_NAME = "user.data"

        /**
         * Example: a 130-character text/plain value is cut to 120 characters plus "...", giving
         * 123 characters. chunked(25) splits that into 5 chunks (four of 25 and one of 23), so the
         * map gets previewCount "5" and preview0 to preview4. Empty plain text gives count "0".
         * Types other than text/plain and text/link return an empty map with no count key at all.
         */
        private fun getPreviewProperties(fileType: String, content: String): Map<String, String> {
            var previewContent = content
            val splitArray = when (fileType) {
                "text/plain" -> {
                    if (previewContent.length > MAX_TEXT_LENGTH) {
                        previewContent = previewContent.substring(0, MAX_TEXT_LENGTH)
                        previewContent += "..."
                    }
                    // chunked keeps a shorter final chunk, so no characters are lost.
                    previewContent.chunked(MAX_PROP_LENGTH)
                }
                "text/link" -> {
                    if (previewContent.length <= MAX_LINK_LENGTH) {
                        // A link of up to 1000 characters is stored whole, which can mean up to 40
                        // chunks.
                        previewContent.chunked(MAX_PROP_LENGTH)
                    } else {
                        null
                    }
                }
                else -> return mutableMapOf()
            }
            val map: MutableMap<String, String> = mutableMapOf()
            // A null list (an overlong link) and an empty list (empty text) both end in a count of
            // "0".
            if (!splitArray.isNullOrEmpty()) {
                map[FILE_PROP_PREVIEW_COUNT] = splitArray.size.toString()
                splitArray.forEachIndexed { index, s ->
                    map[FILE_PROP_PREVIEW + index] = s
                }
            } else {
                map[FILE_PROP_PREVIEW_COUNT] = "0"
            }
            return map
        }

        /**
         * Rebuilds the preview by joining preview0 up to preview(count-1) in order. It returns
         * null when the map is null, when the count is missing or not a number, or when any chunk
         * is missing. A count of "0" yields an empty string.
         */
        fun getPreview(properties: Map<String, String>?): String? {
            return if (properties == null) {
                null
            } else {
                val previewCount = properties[FILE_PROP_PREVIEW_COUNT]?.toIntOrNull()
                if (previewCount != null) {
                    StringBuilder().let { stringBuilder ->
                        for (index in 0 until previewCount) {
                            val previewSegment = properties[FILE_PROP_PREVIEW + index]
                            if (previewSegment != null) {
                                stringBuilder.append(previewSegment)
                            } else {
                                // Because let is inline, this return leaves getPreview itself, so
                                // a partial preview is never returned.
                                return null
                            }
                        }
                        stringBuilder.toString()
                    }
                } else {
                    null
                }
            }
        }
    }
}
