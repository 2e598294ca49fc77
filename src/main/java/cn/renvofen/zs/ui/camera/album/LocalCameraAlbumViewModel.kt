/*
 * Backs a local camera album page. loadAlbum waits briefly, lists one media category off the main
 * thread and passes it to the callback. The delete methods remove files or content URIs, then
 * report through both the callback and Event. getMedias turns a category id into a directory type
 * and collects media in one of two ways: below Android R it scans the directory itself, otherwise
 * it asks MediaRepository. The result is sorted newest first. init must run before any delete,
 * because event is lateinit.
 */
package cn.renvofen.zs.ui.camera.album

import android.content.Context
import android.net.Uri
import android.os.Build
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.LifecycleOwner
import cn.renvofen.caeuicore.album.MediaRepository
import cn.renvofen.caeuicore.album.MediaStorage
import cn.renvofen.caeuicore.album.page.AlbumPageDelegate
import cn.renvofen.zs.App
import cn.renvofen.zs.R
import cn.renvofen.zs.ui.home.viewmodel.LocalMedia
import java.text.SimpleDateFormat
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import m.mifan.acase.core.viewmodel.CaseViewModel

class LocalCameraAlbumViewModel(
    lifecycleOwner: LifecycleOwner,
    context: Context
) : CaseViewModel(lifecycleOwner, context), AlbumPageDelegate {

    /**
     * Set only through init; reading it before then throws UninitializedPropertyAccessException.
     */
    lateinit var event: Event

    /**
     * Parses the 14-digit timestamps that getMedias assembles from file names.
     */
    private val sdf = SimpleDateFormat("yyyyMMddHHmmss")

    fun init(event: Event) {
        this.event = event
    }

    override fun loadAlbum(
        id: Int,
        page: Int,
        isRearDir: Boolean,
        callback: AlbumPageDelegate.Callback
    ) {
        scope.launch {
            delay(500)
            val result = withContext(Dispatchers.IO) {
                getMedias(id)
            }
            // Only page 0 gets the list; every later page gets an empty one, so the whole album
            // arrives in a single page.
            if (page > 0) {
                callback.onLoadAlbumCallback(emptyList(), page)
            } else {
                callback.onLoadAlbumCallback(result, page)
            }
        }
    }

    override fun delete(path: List<String>, callback: AlbumPageDelegate.Callback) {
        // The callback receives every path as deleted, whatever this call achieved.
        MediaStorage.deleteMediaFile(path.toTypedArray())
        callback.onDeleteCallback(path, path)
        event.onDeleteComplete()
    }

    override fun deleteByUri(
        activity: FragmentActivity,
        uris: List<Uri>,
        path: List<String>,
        callback: AlbumPageDelegate.Callback
    ) {
        scope.launch {
            val result = MediaStorage.deleteMediaUris(activity, uris)
            // Both branches fire onDeleteComplete; on failure the callback's deleted list is
            // empty.
            if (result) {
                // Rescans the removed paths so the media index drops them.
                MediaStorage.scan(path.toTypedArray())
                callback.onDeleteCallback(path, path)
                event.onDeleteComplete()
            } else {
                callback.onDeleteCallback(path, emptyList())
                event.onDeleteComplete()
            }
        }
    }

    override fun showSelectView(show: Boolean) {
    }

    suspend fun getMedias(id: Int): List<LocalMedia> {
        // In the directory-scan path, this flag chooses between the video and image extension
        // filters.
        val isVideo = id == R.string.cam_playback || id == R.string.cam_emergency || id == R.string.cam_parking
        // media directory type: 11 playback, 22 snapshot, 33 emergency, 44 parking
        val type = when (id) {
            R.string.cam_emergency -> 33
            R.string.cam_parking -> 44
            R.string.cam_playback -> 11
            R.string.cam_snap -> 22
            else -> -1
        }
        // Ids with no mapping pass -1 here.
        val descDir = MediaStorage.getMediaDirectory(type)
        val list = ArrayList<LocalMedia>()
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            val files = descDir.listFiles { _, fileName ->
                if (isVideo) {
                    // Matches names case-insensitively without checking for a dot, so any name
                    // ending in these letters passes.
                    fileName.endsWith("mp4", true)
                            || fileName.endsWith("ts", true)
                            || fileName.endsWith("mov", true)
                } else {
                    fileName.endsWith("jpg", true) || fileName.endsWith("png", true)
                }
            }
            if (files != null) {
                for (file in files) {
                    // take the time from the file name, falling back to the last modified time
                    val localMedia = try {
                        val name = file.name
                        val names = name.split("-")
                        // For names like fileYYMMDD-hhmmss.ext, "20" is prefixed to the two-digit
                        // year, and the extension is cut from the second part before parsing.
                        if (name.startsWith("file", true)) {
                            val time = names[0].substring("file".length)
                            val date = sdf.parse("20$time${names[1].split(".")[0]}")
                            LocalMedia(file.absolutePath, date.time, null)
                        } else {
                            // Other names drop their first three characters and join the rest with
                            // the second dash-separated part.
                            val time = names[0].substring("ptz".length)
                            val date = sdf.parse(time + names[1])
                            LocalMedia(file.absolutePath, date.time, null)
                        }
                    } catch (e: Exception) {
                        LocalMedia(file.absolutePath, file.lastModified(), null)
                    }
                    list.add(localMedia)
                }
            }
        } else {
            val mediaRepository = MediaRepository(App.sInstance)
            val media = withContext(Dispatchers.IO) {
                when (type) {
                    // Type -1 throws, and the exception leaves getMedias and the loadAlbum
                    // coroutine uncaught.
                    22 -> {
                        mediaRepository.getImages(descDir.absolutePath)
                    }
                    11, 33, 44 -> {
                        mediaRepository.getVideos(descDir.absolutePath)
                    }
                    else -> {
                        throw IllegalArgumentException("未支持的id = $type")
                    }
                }
                    .map { LocalMedia(it.path, it.date, it.uri) }
            }
            list.addAll(media)
        }
        // Sorts by mediaItemTime, largest first.
        if (list.size > 1) {
            list.sortByDescending { it.mediaItemTime }
        }
        return list
    }

    /**
     * This class calls only onDeleteComplete; the other two members are for other callers.
     */
    interface Event {
        fun onItemSelectedChange(selectedCount: Int)
        fun onShowLoading(work: Boolean)
        fun onDeleteComplete()
    }
}
