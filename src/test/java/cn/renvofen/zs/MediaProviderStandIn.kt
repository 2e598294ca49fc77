package cn.renvofen.zs

import android.app.Activity
import android.app.PendingIntent
import android.content.ClipData
import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.content.Intent
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import androidx.core.content.FileProvider
import cn.renvofen.zs.ui.camera.album.Album
import java.io.File
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowEnvironment

/**
 * The system's media provider as the app meets it from API 30 (Robolectric has none): indexes the
 * images and videos on external storage, answers queries on _data (exact or "like" prefix), deletes
 * rows with their files, and gives out delete requests that the test allows as a user would.
 */
class MediaProviderStandIn : ContentProvider() {
    private val ids = LinkedHashMap<String, Long>()
    private var deleteRequest = emptyList<Uri>()

    override fun onCreate() = true

    private fun mediaType(file: File) = when (file.extension.lowercase()) {
        "jpg", "png" -> MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE
        "mp4", "ts", "mov" -> MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO
        else -> 0
    }

    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sort: String?): Cursor {
        val type = when (uri.pathSegments[1]) {
            "images" -> MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE
            "video" -> MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO
            else -> 0
        }
        val arg = args?.firstOrNull() ?: ""
        val cursor = MatrixCursor(projection)
        Environment.getExternalStorageDirectory().walk()
            .filter { it.isFile && mediaType(it) != 0 && (type == 0 || mediaType(it) == type) }
            .filter { if (arg.endsWith("%")) it.path.startsWith(arg.dropLast(1)) else it.path == arg }
            .sortedByDescending { it.lastModified() }
            .forEach { file ->
                val id = ids.getOrPut(file.path) { ids.size + 1L }
                cursor.addRow(projection!!.map {
                    when (it) {
                        MediaStore.MediaColumns._ID -> id
                        MediaStore.MediaColumns.DATA -> file.path
                        MediaStore.MediaColumns.DATE_ADDED -> file.lastModified() / 1000
                        MediaStore.MediaColumns.DISPLAY_NAME -> file.name
                        MediaStore.MediaColumns.SIZE -> file.length()
                        MediaStore.Files.FileColumns.MEDIA_TYPE -> mediaType(file)
                        else -> 0
                    }
                }.toTypedArray())
            }
        return cursor
    }

    override fun delete(uri: Uri, selection: String?, args: Array<String>?): Int {
        val path = ids.entries.find { it.value == ContentUris.parseId(uri) }?.key ?: return 0
        return if (File(path).delete()) 1 else 0
    }

    /** MediaStore.createDeleteRequest: the system's confirmation, answered by [allowDelete]. */
    override fun call(method: String, arg: String?, extras: Bundle?): Bundle {
        val clip = extras!!.getParcelable<ClipData>(MediaStore.EXTRA_CLIP_DATA)!!
        deleteRequest = (0 until clip.itemCount).map { clip.getItemAt(it).uri }
        val intent = PendingIntent.getActivity(context, 0, Intent("android.provider.action.DELETE"), PendingIntent.FLAG_IMMUTABLE)
        return Bundle().apply { putParcelable(MediaStore.EXTRA_RESULT, intent) }
    }

    /** The user allows the last delete request on [activity]: its files go, the app gets RESULT_OK. */
    fun allowDelete(activity: Activity) {
        deleteRequest.forEach { delete(it, null, null) }
        val request = shadowOf(activity).lastIntentSenderRequest
        shadowOf(activity).callOnActivityResult(request.requestCode, Activity.RESULT_OK, null)
    }

    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0

    companion object {
        /**
         * Installs it over a new storage: external storage holds the public folders (as on a phone),
         * and MediaStorage and FileProvider forget the folders they kept from an earlier test.
         */
        fun install(): MediaProviderStandIn {
            ShadowEnvironment.setExternalStorageDirectory(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).parentFile!!.toPath())
            Album.forgetMediaFolders()
            FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.set(null, HashMap<String, Any>())
            return Robolectric.setupContentProvider(MediaProviderStandIn::class.java, MediaStore.AUTHORITY)
        }
    }
}
