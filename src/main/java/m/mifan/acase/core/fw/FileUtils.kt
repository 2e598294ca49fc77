package m.mifan.acase.core.fw

import android.content.ContentUris
import android.content.Context
import android.net.Uri
import android.os.Environment
import android.provider.DocumentsContract
import android.provider.MediaStore
import java.io.File
import java.io.FileDescriptor
import java.io.FileInputStream
import java.io.FileOutputStream

/**
 * Turns a firmware file picked with the system file picker into a file the upload can read.
 */
object FileUtils {

    /**
     * The file path behind a picked document (below Android Q, where the path is readable).
     * Returns "" when the uri names no file on the device.
     */
    fun getPath(context: Context, uri: Uri): String {
        if (DocumentsContract.isDocumentUri(context, uri)) {
            val docId = DocumentsContract.getDocumentId(uri)
            val split = docId.split(":")
            when (uri.authority) {
                // "primary:Download/fw.bin" on the phone's own storage
                "com.android.externalstorage.documents" -> {
                    return if (split[0].equals("primary", true))
                        Environment.getExternalStorageDirectory().absolutePath + "/" + split.getOrElse(1) { "" }
                    else ""
                }
                // "raw:/storage/..." or a numeric id of the downloads provider
                "com.android.providers.downloads.documents" -> {
                    if (split[0] == "raw") return split.getOrElse(1) { "" }
                    val id = docId.toLongOrNull() ?: return ""
                    val contentUri = ContentUris.withAppendedId(Uri.parse("content://downloads/public_downloads"), id)
                    return queryData(context, contentUri, null, null)
                }
                // "image:12", "video:12", "audio:12" of the media provider
                "com.android.providers.media.documents" -> {
                    val contentUri = when (split[0]) {
                        "image" -> MediaStore.Images.Media.EXTERNAL_CONTENT_URI
                        "video" -> MediaStore.Video.Media.EXTERNAL_CONTENT_URI
                        "audio" -> MediaStore.Audio.Media.EXTERNAL_CONTENT_URI
                        else -> MediaStore.Files.getContentUri("external")
                    }
                    return queryData(context, contentUri, "_id=?", arrayOf(split.getOrElse(1) { "" }))
                }
            }
            return ""
        }
        return when (uri.scheme) {
            "content" -> queryData(context, uri, null, null)
            "file" -> uri.path ?: ""
            else -> ""
        }
    }

    /**
     * The "_data" column (the file path) of the row the uri and selection name, or "".
     */
    private fun queryData(context: Context, uri: Uri, selection: String?, args: Array<String>?): String {
        return try {
            context.contentResolver.query(uri, arrayOf("_data"), selection, args, null)?.use { cursor ->
                if (cursor.moveToFirst()) cursor.getString(cursor.getColumnIndexOrThrow("_data")) ?: "" else ""
            } ?: ""
        } catch (e: Exception) {
            e.printStackTrace()
            ""
        }
    }

    /**
     * Copies the picked document (its open descriptor) into the app's external cache dir under
     * [fileName] and returns the copy's path; the caller deletes the copy after the upload.
     * Nothing to read leaves an empty file, which the caller reports as no file.
     */
    fun saveFileToCache(context: Context, fd: FileDescriptor?, fileName: String): String {
        val dir = context.externalCacheDir ?: context.cacheDir
        val file = File(dir, fileName.ifEmpty { "firmware" })
        FileOutputStream(file).use { output ->
            // The descriptor belongs to the caller's ParcelFileDescriptor, so it is not closed here.
            if (fd != null) FileInputStream(fd).copyTo(output)
        }
        return file.absolutePath
    }
}
