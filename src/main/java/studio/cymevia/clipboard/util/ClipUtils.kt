/*
 * Opens a writable stream to a new entry in the shared Downloads collection, turns a byte count
 * into a short size label, and takes an uppercase extension from a Drive file's name. The methods
 * share no state.
 */
package studio.cymevia.clipboard.util

import android.content.ContentValues
import android.content.Context
import android.os.Environment
import android.provider.MediaStore
import com.google.api.services.drive.model.File
import java.io.OutputStream
import java.text.DecimalFormat
import java.util.Locale

object ClipUtils {

    fun getDownloadOutputStream(context: Context, fileType: String?, fileName: String): OutputStream? {
        val resolver = context.contentResolver
        val contentValues = ContentValues().apply {
            put(MediaStore.MediaColumns.DISPLAY_NAME, fileName)
            fileType?.let {
                put(MediaStore.MediaColumns.MIME_TYPE, it)
            }

            put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS + "/")
        }

        // If insert returns no row, null comes back and no stream is opened; otherwise the caller
        // owns the stream and must close it.
        val uri = resolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, contentValues)

        uri?.let {
            return resolver.openOutputStream(uri)
        } ?: return null
    }

    fun readableFileSize(size: Long?): String? {
        if(size == null) return ""
        if(size <= 0) return "0"
        val units = arrayOf("B", "kB", "MB", "GB", "TB")
        // Picks the index of the 1024-based unit: 1536 gives a log ratio of about 1.058, truncated
        // to 1, so the result prints "1.5 kB".
        val digitGroups: Int = (Math.log10(size.toDouble()) / Math.log10(1024.0)).toInt()
        return DecimalFormat("#,##0.#").format(size / Math.pow(1024.0, digitGroups.toDouble())) + " " + units[digitGroups]
    }

    fun getFileType(file: File): String{
        // Takes the part after the last dot and uppercases it, so "a.tar.gz" gives "GZ"; a name
        // without a dot, or a null name, gives an empty result.
        return file.name?.split(".")?.let { list ->
            if(list.size > 1){
                return@let list.last().uppercase(Locale.getDefault())
            } else{
                return@let ""
            }
        } ?: ""
    }
}
