/*
 * Supplies an album page with photo or video files from the local media directory and removes
 * files it asks to delete. A load waits briefly on the view model's scope, reads and filters the
 * directory on the IO dispatcher, then hands a newest-first list to the page callback. Deletion
 * either removes files by path at once or, by Uri, asks MediaStorage through the activity and
 * rescans the paths only when that succeeds.
 */
package cn.renvofen.zs.ui.home.viewmodel

import android.content.Context
import android.net.Uri
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.LifecycleOwner
import cn.renvofen.caeuicore.album.MediaStorage
import cn.renvofen.caeuicore.album.page.AlbumPageDelegate
import cn.renvofen.zs.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import m.mifan.acase.core.viewmodel.ScopeViewModel

class LocalAlbumViewModel(lifecycleOwner: LifecycleOwner, context: Context) :
    ScopeViewModel(lifecycleOwner, context),
    AlbumPageDelegate {

    /**
     *  @param id 不同的类型，AlbumPage内部实现类型不同
     */
    override fun loadAlbum(id: Int, page: Int, isRearDir: Boolean, callback: AlbumPageDelegate.Callback) {
        scope.launch {
            // Every load result arrives at least 500 ms after the request.
            delay(500)
            val list = withContext(Dispatchers.IO) {
                getMedias(id)
            }
            // The whole directory list is returned for any page value; page is only echoed back.
            callback.onLoadAlbumCallback(list, page)
        }
    }

    // 删除
    override fun delete(path: List<String>, callback: AlbumPageDelegate.Callback) {
        MediaStorage.deleteMediaFile(path.toTypedArray())
        // The same list fills both arguments, so every requested path is reported as deleted.
        callback.onDeleteCallback(path, path)
    }

    override fun deleteByUri(activity: FragmentActivity, uris: List<Uri>, path: List<String>, callback: AlbumPageDelegate.Callback) {
        scope.launch {
            if (MediaStorage.deleteMediaUris(activity, uris)) {
                MediaStorage.scan(path.toTypedArray())
                callback.onDeleteCallback(path, path)
            } else {
                // An empty second list tells the page that none of the requested paths were
                // removed.
                callback.onDeleteCallback(path, listOf())
            }
        }
    }

    override fun showSelectView(show: Boolean) {
    }

    /**
     *  @param id 不同的类型，AlbumPage内部实现类型不同
     */
    fun getMedias(id: Int): List<LocalMedia> {
        // Any id other than the photo string resource selects the video filter.
        val isVideo = id != R.string.cam_setting_photo

        val files = MediaStorage.getMediaDirectory().listFiles { _, name ->
            if (isVideo) {
                // Matching is a case-insensitive suffix check with no dot, so "clip.MP4" passes.
                name.endsWith("mp4", true)
                        || name.endsWith("ts", true)
                        || name.endsWith("mov", true)
            } else {
                name.endsWith("jpg", true)
                        || name.endsWith("png", true)
            }
        }

        val medias = ArrayList<LocalMedia>()
        // listFiles gives null when the directory is missing or unreadable, which yields an empty
        // list.
        if (files != null) {
            for (file in files) {
                medias.add(LocalMedia(file.absolutePath, file.lastModified(), null))
            }
        }
        // Uses LocalMedia.compareTo on lastModified, so the newest file comes first.
        medias.sortDescending()
        return medias
    }
}
