/*
 * Copies the content behind a Uri into a new file in the app cache directory, and deletes files by
 * path. Both operations are RxJava Singles subscribed on the io scheduler, and nothing runs until
 * a subscriber arrives. copyToCache first asks createNewEmptyFile for a free target name, then
 * streams the bytes into it. That name comes from the provider's display name, else the last path
 * segment, else a random UUID.
 */
package studio.cymevia.clipboard.data.local

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns

import io.reactivex.Single

import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.util.UUID

import studio.cymevia.clipboard.util.SchedulerProvider

class CacheFileManager(private val context: Context, private val schedulerProvider: SchedulerProvider) {

    fun copyToCache(uri: Uri): Single<File> {
        return Single.create<File> { emitter ->
            val file = createNewEmptyFile(uri)
            // Both streams are closed by use, also when a read or write fails. A provider that
            // gives no stream fails the Single.
            context.contentResolver.openInputStream(uri)?.use {
                FileOutputStream(file, false).use { output ->
                    val buffer = ByteArray(1024)
                    var n = it.read(buffer)
                    // read returns -1 at end of stream; the loop would also stop on 0, which
                    // InputStream.read only returns for a zero-length buffer.
                    while (n > 0) {
                        output.write(buffer, 0, n)
                        n = it.read(buffer)
                    }
                    output.flush()
                }
                emitter.onSuccess(file)
            } ?: emitter.onError(FileNotFoundException("Can not open $uri."))
        }.subscribeOn(schedulerProvider.io())
    }

    fun deleteFile(path: String): Single<Boolean> {
        return Single.create<Boolean> { emitter ->
            val file = File(path)
            if (file.exists()) {
                // The result is true only if the file existed and delete succeeded; a missing file
                // gives false, not an error.
                emitter.onSuccess(file.delete())
            } else {
                emitter.onSuccess(false)
            }
        }.subscribeOn(schedulerProvider.io())
    }

    private fun createNewEmptyFile(uri: Uri): File {
        var name: String? = null
        var suffix = 1

        if (uri.scheme == "content") {
            val cursor = context.contentResolver.query(uri, null, null, null, null)
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    name = cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME))
                }
                cursor.close()
            }
        }
        if (name == null) {
            val path = uri.path
            if (path != null) {
                val lastIndex = path.lastIndexOf('/')
                if (lastIndex != -1)
                    name = path.substring(lastIndex + 1)
            }
        }
        // File(name).name drops any directory part, so a/b.txt becomes b.txt.
        if (name != null) name = File(name).name
        if (name == null || name.isEmpty() || name == "." || name == "..") name = "${UUID.randomUUID()}.data"

        // Append a numeric suffix until the name is free in the cache directory
        var file = File(context.cacheDir, name)
        while (file.exists()) {
            val lastIndex = name.lastIndexOf(".")
            // A leading dot does not count as an extension, so .bashrc becomes .bashrc1, while
            // report.pdf becomes report-1.pdf, then report-2.pdf.
            if (lastIndex > 0) {
                file = File(context.cacheDir, "${name.substring(0, lastIndex)}-$suffix.${name.substring(lastIndex + 1)}")
            } else {
                file = File(context.cacheDir, "$name$suffix")
            }
            suffix++
        }
        // Only a File object is returned; the file on disk is created later, when copyToCache
        // opens it for writing.
        return file
    }
}
