/*
 * Manages the app's media folders under the public DCIM directory and deletes media, both by file
 * path and by content URI. The directory getters lazily build File objects, create them on disk
 * and cache them in this object's fields, and the path and existence lookups call those getters
 * first so the cached fields are set. Lookups by type match files on the part of the name before
 * the first dot. Deleting by path removes the files and then asks the media scanner to rescan them
 * through the context stored by init, so init must run first. Deleting by URI sends MediaStore
 * URIs through a system confirmation request whose result is awaited from a headless fragment,
 * deletes other URIs directly, and falls back to plain ContentResolver deletes if the request
 * throws.
 */
package cn.renvofen.caeuicore.album

import android.app.Activity
import android.app.Application
import android.content.ContentUris
import android.content.Context
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.media.MediaScannerConnection
import android.util.Log
import androidx.core.content.FileProvider
import androidx.fragment.app.FragmentActivity
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import java.io.File

object MediaStorage {
    // 播放
    const val DIRECTORY_TYPE_PLAYBACK = 11
    // 拍照
    const val DIRECTORY_TYPE_SNAP = 22
    // 紧急事件
    const val DIRECTORY_TYPE_EMERGENCY = 33
    // 临停事件
    const val DIRECTORY_TYPE_PARK = 44

    /**
     * Cached folders, null until the matching getMediaDirectory call first builds them; getPath
     * and exists read these fields directly right after calling that getter.
     */
    private var directory: File? = null
    private var snapDirectory: File? = null
    private var emergencyDirectory: File? = null
    private var parkDirectory: File? = null
    private var playbackDirectory: File? = null

    /**
     * Shared parent folder under DCIM; each subfolder name below is joined to it, e.g.
     * DCIM/ZSCameraFile/photo for DIRECTORY_TYPE_SNAP.
     */
    const val directoryName = "ZSCameraFile"
    private const val snapDirectoryName = "photo"
    private const val playbackDirectoryName = "norm"
    private const val emergencyDirectoryName = "emr"
    private const val parkDirectoryName = "park"

    /**
     * Set by init; scan and the FileProvider branch of getFileUri read it, so using them before
     * init throws UninitializedPropertyAccessException.
     */
    private lateinit var appContext: Context

    fun init(application: Application) {
        appContext = application
    }

    /**
     * Resolves DCIM/ZSCameraFile once, creates it if missing and stores it in directory; later
     * calls return the cached File without touching the disk.
     */
    fun getMediaDirectory(): File {
        val mediaDirectoryName = directoryName
        if (mediaDirectoryName.isEmpty()) {
            throw IllegalStateException("mediaDirectoryName is empty")
        }
        return directory ?: run {
            val externalStoragePublicDirectory =
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM)
            File(externalStoragePublicDirectory, mediaDirectoryName).apply {
                if (!exists()) {
                    mkdirs()
                }
                directory = this
            }
        }
    }

    /**
     * Lazily builds one typed subfolder: the DCIM root is created if missing, then the subfolder,
     * and the File is cached in its field so later calls skip the disk checks. Each branch builds
     * the root itself rather than calling getMediaDirectory(), so the directory field is left
     * unset here.
     */
    fun getMediaDirectory(type: Int): File {
        val mediaDirectoryName = directoryName
        if (mediaDirectoryName.isEmpty()) {
            throw IllegalStateException("mediaDirectoryName is empty")
        }
        return when (type) {
            DIRECTORY_TYPE_PLAYBACK -> {
                if (playbackDirectory == null) {
                    val file = File(
                        Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM),
                        mediaDirectoryName
                    )
                    if (!file.exists()) {
                        file.mkdirs()
                    }
                    playbackDirectory = File(file, playbackDirectoryName)
                    playbackDirectory?.let {
                        if (!it.exists()) {
                            it.mkdirs()
                        }
                    }
                }
                playbackDirectory!!
            }

            DIRECTORY_TYPE_SNAP -> {
                if (snapDirectory == null) {
                    val file = File(
                        Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM),
                        mediaDirectoryName
                    )
                    if (!file.exists()) {
                        file.mkdirs()
                    }
                    snapDirectory = File(file, snapDirectoryName)
                    snapDirectory?.let {
                        if (!it.exists()) {
                            it.mkdirs()
                        }
                    }
                }
                snapDirectory!!
            }

            DIRECTORY_TYPE_EMERGENCY -> {
                if (emergencyDirectory == null) {
                    val file = File(
                        Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM),
                        mediaDirectoryName
                    )
                    if (!file.exists()) {
                        file.mkdirs()
                    }
                    emergencyDirectory = File(file, emergencyDirectoryName)
                    emergencyDirectory?.let {
                        if (!it.exists()) {
                            it.mkdirs()
                        }
                    }
                }
                emergencyDirectory!!
            }

            DIRECTORY_TYPE_PARK -> {
                if (parkDirectory == null) {
                    val file = File(
                        Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM),
                        mediaDirectoryName
                    )
                    if (!file.exists()) {
                        file.mkdirs()
                    }
                    parkDirectory = File(file, parkDirectoryName)
                    parkDirectory?.let {
                        if (!it.exists()) {
                            it.mkdirs()
                        }
                    }
                }
                parkDirectory!!
            }

            else -> {
                // Any other type code returns the playback folder as cached, so an earlier
                // DIRECTORY_TYPE_PLAYBACK call must have built it first.
                playbackDirectory!!
            }
        }
    }

    /**
     * False for a missing path, a plain file, or a folder whose listing is null or empty; any
     * entry, a subfolder included, counts as a file.
     */
    fun hasFiles(directoryPath: String): Boolean {
        val directory = File(directoryPath)
        if (!directory.exists() || !directory.isDirectory) {
            return false
        }

        val files = directory.list()
        return files?.isNotEmpty() ?: false
    }

    /**
     * Deletes each path without checking the result of delete, then passes the same paths to scan
     * so MediaStore can update its records for them.
     */
    fun deleteMediaFile(paths: Array<String>) {
        paths.forEach {
            File(it).delete()
        }
        scan(paths)
    }

    /**
     * Same as the array overload; the list is copied into an array for scan.
     */
    fun deleteMediaFile(paths: MutableList<String>) {
        paths.forEach {
            File(it).delete()
        }
        scan(paths.toTypedArray())
    }

    /**
     * Starts the scan with no MIME types and no completion callback, so this returns before
     * scanning finishes.
     */
    fun scan(files: Array<String>) {
        MediaScannerConnection.scanFile(appContext, files, null, null)
    }

    /**
     * Makes sure the root is cached, then joins name to it without checking that the file exists,
     * e.g. "a.mp4" gives the absolute path of DCIM/ZSCameraFile/a.mp4.
     */
    fun getPath(name: String): String {
        directory ?: getMediaDirectory()
        return File(directory, name).absolutePath
    }

    fun getPath(type: Int, name: String): String {
        // Only the text before the first dot is compared, so "clip", "clip.jpg" and "clip.mp4" all
        // match a stored "clip.mp4". The first match in the listing wins, and File.listFiles gives
        // no ordering guarantee.
        val simpleFileName = name.split(".")[0]

        var path = ""

        // An unknown type code matches no branch, so path stays "" and is returned as it is.
        when (type) {
            DIRECTORY_TYPE_PLAYBACK -> {

                playbackDirectory ?: getMediaDirectory(type)
                // A null listing returns "" right away. Otherwise the first matching file's path
                // is returned, or "" when no file matches.
                playbackDirectory?.listFiles()?.let { files ->
                    path = files.firstOrNull {
                        it.name.split(".")[0] == simpleFileName
                    }?.absolutePath ?: ""
                } ?: return ""

            }

            DIRECTORY_TYPE_SNAP -> {

                snapDirectory ?: getMediaDirectory(type)
                snapDirectory?.listFiles()?.let { files ->
                    path = files.firstOrNull {
                        it.name.split(".")[0] == simpleFileName
                    }?.absolutePath ?: ""
                } ?: return ""

            }

            DIRECTORY_TYPE_EMERGENCY -> {

                emergencyDirectory ?: getMediaDirectory(type)
                emergencyDirectory?.listFiles()?.let { files ->
                    path = files.firstOrNull {
                        it.name.split(".")[0] == simpleFileName
                    }?.absolutePath ?: ""
                } ?: return ""

            }

            DIRECTORY_TYPE_PARK -> {

                parkDirectory ?: getMediaDirectory(type)
                parkDirectory?.listFiles()?.let { files ->
                    path = files.firstOrNull {
                        it.name.split(".")[0] == simpleFileName
                    }?.absolutePath ?: ""
                } ?: return ""

            }

        }

        return path
    }

    /**
     * Unlike exists(type, name), this checks the exact file name in the root folder; folders in
     * name are dropped by getFileName first, e.g. "/x/y/a.mp4" checks root/a.mp4.
     */
    fun exists(name: String): Boolean {
        directory ?: getMediaDirectory()
        return directory?.let {
            File(it, getFileName(name)).exists()
        } ?: false
    }

    /**
     * Matches on the base name before the first dot, as getPath(type, name) does, so a file with
     * the same base name and another extension counts as existing. An unknown type code or a null
     * listing gives false.
     */
    fun exists(type: Int, name: String): Boolean {
        val simpleFileName = name.split(".")[0]

        when (type) {
            DIRECTORY_TYPE_PLAYBACK -> {

                playbackDirectory ?: getMediaDirectory(type)
                return playbackDirectory?.listFiles()?.any {
                    it.name.split(".")[0] == simpleFileName
                } ?: false

            }

            DIRECTORY_TYPE_SNAP -> {

                snapDirectory ?: getMediaDirectory(type)
                return snapDirectory?.listFiles()?.any {
                    it.name.split(".")[0] == simpleFileName
                } ?: false

            }

            DIRECTORY_TYPE_EMERGENCY -> {

                emergencyDirectory ?: getMediaDirectory(type)
                return emergencyDirectory?.listFiles()?.any {
                    it.name.split(".")[0] == simpleFileName
                } ?: false

            }

            DIRECTORY_TYPE_PARK -> {

                parkDirectory ?: getMediaDirectory(type)
                return parkDirectory?.listFiles()?.any {
                    it.name.split(".")[0] == simpleFileName
                } ?: false

            }

        }

        return false
    }

    /**
     * Separate from the DCIM tree: returns Documents/IRO/thumbFile, creating both levels if
     * missing. Nothing is cached, so every call checks the disk again.
     */
    fun getThumbFileDir(): File {
        val dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS)
        val productDir = File(dir, "IRO")
        if (!productDir.exists()) {
            productDir.mkdirs()
        }
        return File(productDir, "thumbFile").apply {
            if (!exists()) {
                mkdirs()
            }
        }
    }

    /**
     * Splits on the platform separator only, e.g. "/a/b/c.jpg" gives "c.jpg" and a name with no
     * separator comes back unchanged.
     */
    fun getFileName(path: String): String {
        val separatorIndex = path.lastIndexOf(File.separatorChar)
        return if (separatorIndex == -1) path else path.substring(separatorIndex + 1)
    }

    /**
     * Android 10+ 分区存储下，通过 MediaStore.createDeleteRequest 删除媒体文件，
     * 此方法会弹出系统对话框让用户确认。
     *
     * @param activity 当前 Activity，用于启动系统请求
     * @param uris 要删除的媒体 URI 列表
     * @return 是否成功
     */
    suspend fun deleteMediaUris(activity: FragmentActivity, uris: List<Uri>): Boolean {
        // 过滤出有效的MediaStore URI
        val validUris = uris.filter { uri ->
            isMediaStoreUri(uri)
        }

        // With no MediaStore URI in the list the method returns here, before
        // deleteNonMediaStoreFiles, so other URIs passed in the same call are not deleted.
        if (validUris.isEmpty()) {
            Log.w(TAG, "No valid MediaStore URIs found in: $uris")
            return false
        }

        // 如果有非MediaStore URI，先尝试直接删除文件
        val nonMediaStoreUris = uris - validUris.toSet()
        // The subtraction removes every occurrence of the valid URIs. The rest are deleted before
        // the system request, and their outcome does not change the returned Boolean.
        deleteNonMediaStoreFiles(activity, nonMediaStoreUris)

        // The request runs on the main thread. Only an exception from executeMediaStoreDelete
        // leads to deleteWithContentResolver; a refusal in the dialog or a timeout returns false
        // without that fallback.
        return withContext(Dispatchers.Main) {
            try {
                executeMediaStoreDelete(activity, validUris)
            } catch (e: Exception) {
                Log.e(TAG, "MediaStore delete failed, trying fallback", e)
                // 降级方案：直接删除
                deleteWithContentResolver(activity, validUris)
            }
        }
    }

    /**
     * Turns the callback-based activity result into a suspend result: the fragment callback
     * completes the deferred, and the caller waits on it for at most 30000 ms, getting false if
     * the time runs out.
     */
    private suspend fun executeMediaStoreDelete(
        activity: FragmentActivity,
        uris: List<Uri>
    ): Boolean {
        val fragment: ActivityResultFragment = getOrCreateResultFragment(activity)

        val deferred = CompletableDeferred<Boolean>()

        return withTimeoutOrNull(30000) { // 30秒超时
            withContext(Dispatchers.Main) {
                // The callback is set before the request starts, so a result that comes back
                // quickly is still caught. Only a result with request code REQUEST_CODE and RESULT_OK
                // counts as success.
                fragment.callback = { requestCode, resultCode, _ ->
                    val success = resultCode == Activity.RESULT_OK &&
                            requestCode == ActivityResultFragment.REQUEST_CODE

                    if (!deferred.isCompleted) {
                        deferred.complete(success)
                    }
                }

                try {
                    val intentSender =
                        MediaStore.createDeleteRequest(activity.contentResolver, uris).intentSender
                    fragment.startIntentSenderForResult(
                        intentSender, ActivityResultFragment.REQUEST_CODE,
                        null, 0, 0, 0, null
                    )
                } catch (e: Exception) {
                    // This clears the callback and settles the deferred before rethrowing. The
                    // exception then reaches deleteMediaUris, which falls back to plain ContentResolver
                    // deletes.
                    fragment.callback = null
                    deferred.complete(false)
                    throw e
                }
            }
            // The await sits after the inner withContext, so it begins only once the intent has
            // been launched, and the timeout covers the time the user spends in the system dialog.
            deferred.await()
        } ?: false
    }

    /**
     * Reuses the fragment tagged ActivityResultFragment.NAME, so repeated calls share one
     * instance. A new fragment is added with commitNowAllowingStateLoss, which attaches it at
     * once, before startIntentSenderForResult is called on it, and also works after the activity
     * state has been saved.
     */
    private fun getOrCreateResultFragment(activity: FragmentActivity): ActivityResultFragment {
        val fragmentManager = activity.supportFragmentManager
        val existingFragment =
            fragmentManager.findFragmentByTag(ActivityResultFragment.NAME)

        return if (existingFragment is ActivityResultFragment) {
            existingFragment
        } else {
            val newFragment = ActivityResultFragment()
            fragmentManager.beginTransaction()
                .add(newFragment, ActivityResultFragment.NAME)
                .commitNowAllowingStateLoss()
            newFragment
        }
    }

    private fun isMediaStoreUri(uri: Uri): Boolean {
        return when (uri.authority) {
            MediaStore.AUTHORITY -> {
                uri.path?.startsWith("/external/") == true
            }

            else -> false
        }
    }

    /**
     * Each URI is handled on its own and errors are only logged, so one failure does not stop the
     * rest. FileProvider URIs are recognised by an authority ending in .fileprovider, file URIs by
     * their scheme, and anything else goes to ContentResolver.delete.
     */
    private fun deleteNonMediaStoreFiles(activity: FragmentActivity, nonMediaStoreUris: List<Uri>) {
        if (nonMediaStoreUris.isNotEmpty()) {
            nonMediaStoreUris.forEach { uri ->
                try {
                    when {
                        uri.authority?.endsWith(".fileprovider") == true -> {
                            // 处理FileProvider URI
                            deleteFileProviderUri(activity, uri)
                        }

                        uri.scheme == "file" -> {
                            // 处理文件URI
                            File(uri.path ?: "").takeIf { it.exists() }?.delete()
                        }

                        else -> {
                            // 其他URI尝试直接删除
                            activity.contentResolver.delete(uri, null, null)
                        }
                    }
                } catch (e: Exception) {
                    Log.e(TAG, "Failed to delete non-MediaStore URI: $uri", e)
                }
            }
        }
    }

    /**
     * ContentResolver.delete is tried first. Only a SecurityException leads to treating uri.path
     * as a file path; other exceptions propagate to deleteNonMediaStoreFiles, which logs them.
     */
    private fun deleteFileProviderUri(activity: FragmentActivity, uri: Uri) {
        try {
            // 通过 ContentResolver 删除
            activity.contentResolver.delete(uri, null, null)
        } catch (_: SecurityException) {
            // 如果无法直接删除，尝试解析文件路径
            try {
                val path = uri.path ?: return
                File(path).takeIf { it.exists() }?.delete()
            } catch (e2: Exception) {
                Log.e(TAG, "Failed to delete FileProvider URI: $uri", e2)
            }
        }
    }

    /**
     * Tries every URI even after a failure. The result is true only if each delete removed at
     * least one row and none threw, so an empty list gives true.
     */
    private fun deleteWithContentResolver(activity: FragmentActivity, uris: List<Uri>): Boolean {
        var success = true
        uris.forEach { uri ->
            try {
                val deleted = activity.contentResolver.delete(uri, null, null)
                if (deleted <= 0) {
                    Log.w(TAG, "No rows deleted for URI: $uri")
                    success = false
                }
            } catch (e: Exception) {
                Log.e(TAG, "ContentResolver delete failed for URI: $uri", e)
                success = false
            }
        }
        return success
    }

    /**
     * 根据文件路径获取 Uri
     * 优先使用 MediaStore 的 Uri（适用于通过媒体扫描后的视频）
     * 否则回退到使用 FileProvider 的 Uri
     *
     * @param context Context
     * @param filePath 视频文件的绝对路径
     * @return Uri 或 null（如果文件不存在或获取失败）
     */
    fun getFileUri(context: Context, filePath: String): Uri? {
        val file = File(filePath)
        if (!file.exists()) return null

        // 尝试从 MediaStore 获取 Uri（Android 10+）
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // Looks up the video row whose DATA column equals filePath exactly, and the first
            // row's ID becomes the URI, e.g. ID 42 gives the video collection URI ending in /42. A
            // photo, or a file the scanner has not indexed, has no row here and falls through to
            // FileProvider.
            val collection = MediaStore.Video.Media.EXTERNAL_CONTENT_URI
            val projection = arrayOf(MediaStore.Video.Media._ID)
            val selection = MediaStore.Video.Media.DATA + " = ?"
            val selectionArgs = arrayOf(filePath)

            context.contentResolver.query(collection, projection, selection, selectionArgs, null)?.use { cursor ->
                if (cursor.moveToFirst()) {
                    val id = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Video.Media._ID))
                    return ContentUris.withAppendedId(collection, id)
                }
            }
        }

        // 回退：使用 FileProvider 获取 Uri
        return try {
            // The authority is built from appContext's package name rather than from the context
            // passed in, so init must have run. A file outside the provider's configured paths
            // makes getUriForFile throw IllegalArgumentException, which is caught here and
            // returned as null.
            FileProvider.getUriForFile(
                context,
                "${appContext.packageName}.fileprovider",
                file
            )
        } catch (e: Exception) {
            Log.e("FileUri", "获取 FileProvider Uri 失败: $e")
            null
        }
    }


    private const val TAG = "ContentValues"
}
