/*
 * Resolves a file path to a Uri, either through a MediaStore lookup or as a plain file Uri
 * depending on the Android version, and hands it to an outside viewer.
 */
package cn.renvofen.caeuicore.album

import android.content.ContentResolver
import android.content.Context
import android.content.Intent
import android.database.Cursor
import android.net.Uri
import android.os.Build
import android.provider.MediaStore

import java.io.File

object MediaIntentHelper {

    /**
     * Looks up the row whose data column equals path exactly and builds a content Uri from its id;
     * it returns null when no row matches or the query throws.
     */
    private fun getUri(cr: ContentResolver, path: String): Uri? {
        var cursor: Cursor? = null
        try {
            cursor = cr.query(
                MediaStore.Files.getContentUri("external"),
                arrayOf(MediaStore.Files.FileColumns._ID),
                MediaStore.Files.FileColumns.DATA + "=?",
                arrayOf(path),
                null
            )
            if (cursor == null || !cursor.moveToFirst()) return null
            val id = cursor.getInt(cursor.getColumnIndex(MediaStore.MediaColumns._ID))
            return MediaStore.Files.getContentUri("external", id.toLong())
        } catch (e: Exception) {
        } finally {
            // Closed on every way out of the try, including the early returns.
            cursor?.close()
        }
        return null
    }

    /**
     * Public form of the lookup; it returns null on 7.0 and later when MediaStore has no row for
     * path.
     */
    fun getUri(context: Context, path: String): Uri? {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            getUri(context.contentResolver, path)
        } else {
            Uri.fromFile(File(path))
        }
    }

    /**
     * 使用外部应用查看媒体文件，Android 7.0 及以上使用 MediaStore 的 content Uri; a file that
     * MediaStore has not indexed opens nothing.
     */
    fun view(context: Context, path: String, isVideo: Boolean) {
        val uri = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            getUri(context.contentResolver, path)
        } else {
            Uri.fromFile(File(path))
        } ?: return
        Intent(Intent.ACTION_VIEW).apply {
            type = if (isVideo) {
                "video/*"
            } else {
                "image/*"
            }
            // Lets the receiving app read the content Uri it is given.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            setDataAndType(uri, type)
            context.startActivity(this)
        }

    }

}
