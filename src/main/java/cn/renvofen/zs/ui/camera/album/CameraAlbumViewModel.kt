/*
 * Backs a camera album screen by answering the album page's delegate calls against the active
 * case: loading pages of media files, deleting them, checking for local copies and handing
 * downloads to the host. init must run before the delegate calls that report through the stored
 * Event. File queries run on the IO dispatcher inside the view model's scope, and their results
 * come back on Main. The isFirst flag marks the first page query after creation or destroy.
 */
package cn.renvofen.zs.ui.camera.album

import android.content.Context
import android.net.Uri

import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.LifecycleOwner

import cn.renvofen.caeuicore.GlideApp
import cn.renvofen.caeuicore.album.MediaStorage
import cn.renvofen.caeuicore.album.page.AlbumPageDelegate
import cn.renvofen.caeuicore.album.page.DownloadInfo
import cn.renvofen.caeuicore.album.page.RemoteAlbumPageDelegate
import cn.renvofen.zs.R

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import m.mifan.acase.core.CaseManager
import m.mifan.acase.core.WorkMode
import m.mifan.acase.core.downloader.DownloaderDialog
import m.mifan.acase.core.viewmodel.CaseViewModel
import m.mifan.acase.hisi.HisiCase
import m.mifan.acase.ly.LyCase

class CameraAlbumViewModel(lifecycleOwner: LifecycleOwner, context: Context) : CaseViewModel(lifecycleOwner, context), RemoteAlbumPageDelegate {

    /**
     * Set only by init. destroy, delete, download and showSelectView throw if they are called
     * before it.
     */
    private lateinit var event: Event

    private var restore = false

    private val lastMode = case.currentWorkMode

    /**
     * String resource ids for the album tabs, with movies first and then photos.
     */
    val albumTitleList = intArrayOf(
        R.string.cam_setting_movie,
        R.string.cam_setting_photo
    )

    /**
     * Passed to getMediaFiles on the next page query and cleared right after it. destroy sets it
     * back, so the query after teardown again counts as first.
     */
    var isFirst = true
    private var first = true

    fun init(event: Event) {
        this.event = event
        println("======lastMode:${lastMode}")
        // A running recording is stopped while the album is open
        start()
    }

    /**
     * True only when the case reports two or more cameras.
     */
    fun hasCamNum(): Boolean {
        return case.camNum > 1
    }

    fun haveParkAlbum(): Boolean {
        return case.haveParkAlbum
    }

    private fun start() {
        scope.launch {
            restore = case.checkStopWorking()
        }
    }

    /**
     * Shows loading for the whole teardown. It waits 800 ms and stops playback. A LyCase then
     * records with the mode the case maps from 1, and an active HisiCase switches to WorkMode(12).
     * After another 1200 ms it hides loading and calls onRelease, so the host is released about
     * two seconds after this call.
     */
    fun destroy() {
        event.onShowLoading(true)
        scope.launch {
            delay(800)
            case.playback(false)
            if (case is LyCase) {
                case.record(case.getWorkModeByCase(1), true)
            }
            if (CaseManager.activeCase is HisiCase) {
                case.setWorkMode(WorkMode(12))
            }
            isFirst = true
            delay(1200)
            event.onShowLoading(false)
            event.onRelease()
        }
    }

    // Glide caches are cleared only once per view model
    private suspend fun clearImageCache() {
        if (first) {
            GlideApp.get(context).clearMemory()
            // Glide requires its disk cache to be cleared off the main thread, so this step moves
            // to IO.
            withContext(Dispatchers.IO) {
                GlideApp.get(context).clearDiskCache()
            }
            first = false
        }
    }

    private fun loadAlbumRequest(id: Int, page: Int, isRearDir: Boolean, callback: AlbumPageDelegate.Callback) {
        // Maps the tab string id to the query type for getMediaFiles; for example, cam_playback
        // gives 2. Any other id throws here, before a coroutine starts.
        val type = when (id) {
            R.string.cam_snap -> {
                1
            }
            R.string.cam_emergency -> {
                3
            }
            R.string.cam_playback -> {
                2
            }
            R.string.cam_parking -> {
                4
            }
            else -> {
                throw IllegalArgumentException()
            }
        }

        scope.launch {
            if (case !is HisiCase) {
                clearImageCache()
            }
            withContext(Dispatchers.IO) {
                val files = case.getMediaFiles(type, page, isRearDir, isFirst)
                isFirst = false
                if (case is HisiCase) {
                    delay(1500)
                }
                // Results go back on the main dispatcher, so callbacks can update views.
                withContext(Dispatchers.Main) {
                    callback.onLoadAlbumCallback(files, page)
                }
            }
        }
    }

    private fun deleteRequest(path: List<String>, callback: AlbumPageDelegate.Callback) {
        // An empty selection finishes at once, without showing loading or calling the callback.
        if (path.isEmpty()) {
            event.onDeleteComplete()
            return
        }
        event.onShowLoading(true)
        scope.launch {
            val map = case.deleteMediaFiles(path)
            // Keeps only the keys whose value is true, so {a: true, b: false} gives [a]. For a
            // HisiCase the callback is told that every requested path was deleted.
            val success = ArrayList<String>()
            map.entries.forEach {
                if (it.value) {
                    success.add(it.key)
                }
            }
            if (case is HisiCase) {
                callback.onDeleteCallback(path, path)
            } else {
                callback.onDeleteCallback(path, success)
            }
            event.onDeleteComplete()
            event.onShowLoading(false)
        }
    }

    interface Event {
        fun onStartDownload(path: List<DownloadInfo>, pageId: Int, callback: RemoteAlbumPageDelegate.Callback)
        fun onItemSelectedChange(selectedCount: Int)
        fun onDeleteComplete()
        fun onShowLoading(work: Boolean)
        fun onRelease()
        fun showSelectView(show: Boolean)
    }

    /**
     * Adapts downloader dialog events to the page callback. Each successful path list is reported
     * as both requested and done, and onComplete runs the supplied lambda.
     */
    class DownloadEvent(
        private val callback: RemoteAlbumPageDelegate.Callback,
        private val complete: () -> Unit
    ) : DownloaderDialog.Event {
        override fun onDownloadSuccess(path: List<String>) {
            callback.onDownloadCallback(path, path)
        }

        override fun onComplete() {
            complete()
        }
    }

    fun getDownloadEvent(callback: RemoteAlbumPageDelegate.Callback, complete: () -> Unit) : DownloadEvent {
        return DownloadEvent(callback, complete)
    }

    override fun download(path: List<DownloadInfo>, pageId: Int, callback: RemoteAlbumPageDelegate.Callback) {
        // Empty lists are ignored. Otherwise the host receives the callback along with the files
        // and the page id.
        if (path.isEmpty()) return
        event.onStartDownload(path, pageId, callback)
    }

    // Local media storage type for the album page
    override fun isDownloaded(pageId: Int, fileName: String): Boolean {
        // For example, cam_playback maps to 11. Unknown pages get -1, which is passed to
        // MediaStorage unchanged.
        val type = when (pageId) {
            R.string.cam_snap -> 22
            R.string.cam_emergency -> 33
            R.string.cam_playback -> 11
            R.string.cam_parking -> 44
            else -> -1
        }
        return MediaStorage.exists(type, fileName)
    }

    override fun getLocalPath(pageId: Int, fileName: String): String {
        // Uses the same page-to-type table as isDownloaded, so the two must change together.
        val type = when (pageId) {
            R.string.cam_snap -> 22
            R.string.cam_emergency -> 33
            R.string.cam_playback -> 11
            R.string.cam_parking -> 44
            else -> -1
        }
        return MediaStorage.getPath(type, fileName)
    }

    override fun loadAlbum(id: Int, page: Int, isRearDir: Boolean, callback: AlbumPageDelegate.Callback) {
        loadAlbumRequest(id, page, isRearDir, callback)
    }

    override fun delete(path: List<String>, callback: AlbumPageDelegate.Callback) {
        deleteRequest(path, callback)
    }

    override fun showSelectView(show: Boolean) {
        event.showSelectView(show)
    }

    override fun deleteByUri(
        activity: FragmentActivity,
        uris: List<Uri>,
        path: List<String>,
        callback: AlbumPageDelegate.Callback
    ) {
    }
}
