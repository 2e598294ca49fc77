/*
 * Plays one album video inside a full-screen dialog and lets the user step through the album list,
 * delete, download or share the file, take a snapshot, switch to another camera's recording, and
 * follow the recording's GPS track on a map. Playback is handed to a child player fragment: IJK
 * for HisiCase cameras and EXO otherwise, with a switch from EXO to IJK on a play error. This
 * fragment keeps the current path, URL and date, and rebuilds the controls through refreshView and
 * setFullScreen. Rotation links the two layouts: landscape buttons store a pending action in
 * screenChangeDone and toggle full screen, and onConfigurationChanged runs that action once the
 * new orientation arrives. For remote files a companion .ext file is downloaded and cut into GPS
 * records in gpsModels, and a lifecycle-bound loop maps the playback position to a record once per
 * second to move the map marker.
 */
package cn.renvofen.zs.ui.player

import android.app.Dialog
import android.content.DialogInterface
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.os.Build
import android.os.Bundle
import android.util.DisplayMetrics
import android.util.Log
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.core.app.ShareCompat
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope

import cn.renvofen.caeuicore.LogEx
import cn.renvofen.caeuicore.TIME_FORMAT_DEFAULT
import cn.renvofen.caeuicore.TIME_FORMAT_FIVE
import cn.renvofen.caeuicore.TIME_FORMAT_FOUR
import cn.renvofen.caeuicore.TIME_FORMAT_ONE
import cn.renvofen.caeuicore.TIME_FORMAT_THREE
import cn.renvofen.caeuicore.TIME_FORMAT_TWO
import cn.renvofen.caeuicore.setSingleClickWithDisable
import cn.renvofen.caeuicore.toast
import cn.renvofen.caeuicore.album.MediaIntentHelper
import cn.renvofen.caeuicore.album.MediaItem
import cn.renvofen.caeuicore.album.MediaStorage
import cn.renvofen.caeuicore.album.page.AlbumPageDelegate
import cn.renvofen.caeuicore.album.page.DownloadInfo
import cn.renvofen.caeuicore.album.page.RemoteAlbumPageDelegate
import cn.renvofen.caeuicore.ex.NetworkSwitcher
import cn.renvofen.caeuicore.ex.byteArrayToLong
import cn.renvofen.gpsmap.core.MapDelegate
import cn.renvofen.zs.App
import cn.renvofen.zs.R
import m.mifan.ui.widget.PressImageView

import com.solnevo.camera.gpsparser.GpsInfo
import com.renvofen.dashcamplayer.gps.MapManager
import com.xiao.nicevideoplayer.NiceVideoPlayerManager

import java.io.IOException
import java.text.SimpleDateFormat
import java.util.concurrent.TimeUnit

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import m.mifan.acase.core.CaseManager
import m.mifan.acase.core.getWifiName
import m.mifan.acase.core.downloader.DownloaderDialog
import m.mifan.acase.hisi.API_HOST_IP_HISI
import m.mifan.acase.hisi.HisiCase
import m.mifan.acase.mstare.API_HOST_IP_MS

import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.logging.HttpLoggingInterceptor

/**
 * pathList is the album the user can page through. pageId is a string resource id that selects the
 * local media directory (snap, emergency, parking or playback). isLocalAlbum decides whether local
 * files may be shared. The fragment also passes itself as the callback to delegate.delete, so
 * delete results arrive in onDeleteCallback.
 */
class VideoPlayerParentFragment(
    private val delegate: AlbumPageDelegate, private var path: String, private var pathUrl: String,
    private val pageId: Int,
    private val date: Long,
    private val callback: AlbumPageDelegate.Callback,
    private val pathList: List<MediaItem>,
    private val isLocalAlbum: Boolean = false
) :
    DialogFragment(), AlbumPageDelegate.Callback, DialogInterface.OnKeyListener, PreviousNextListener {
    /**
     * Pending action to run after the next configuration change: SCREEN_CHANGE_DELETE,
     * SCREEN_CHANGE_SHARE_DOWNLOAD, or -1 for none. onDelete and onShareOrDownload reset it to -1,
     * so a later rotation does not repeat the action.
     */
    private var screenChangeDone = -1;

    /**
     * Values stored in screenChangeDone by the landscape delete and download/share buttons.
     */
    companion object {
        const val SCREEN_CHANGE_DELETE = 1
        const val SCREEN_CHANGE_SHARE_DOWNLOAD = 2
    }

    /**
     * The child player currently in viewPlayerContainer. onPlayError can replace it, so code reads
     * this field each time instead of keeping its own reference.
     */
    internal var contentVideoPlayer: BaseVideoContentFragment? = null
    /**
     * Path being played. It starts as the path passed in and becomes a local file path after a
     * download, or when the next or previous item is already downloaded.
     */
    private var currentPath: String = path
    private var currentFileName: String=""
    /**
     * Remote URL of the current album item. Unlike currentPath it never switches to a local file,
     * so getMediaPathIndex and remote deletes can still identify the item after a download.
     */
    private var currentPathUrl: String = pathUrl
    private var currentDate: Long = date
    private var isLocalMedia = false;
    private var mapDelegate: MapDelegate? = null
    /**
     * Set by startGpsInfoParse to whether any history points come before the playback position.
     */
    private var processGpsInfoReady = false
    /**
     * GPS records parsed from the .ext file, in file order. fileParserGps clears and refills the
     * list, and the playback position is mapped to an index in it in proportion to the video's
     * duration.
     */
    internal val gpsModels = mutableListOf<GpsInfo>()

    /**
     * Returns the index of the item whose URL equals path or currentPathUrl, or -1 if none
     * matches. The loop does not stop at a match, so with duplicates the last matching index wins.
     * Matching currentPathUrl lets a downloaded item still be found after its currentPath has
     * become local.
     */
    private fun getMediaPathIndex(path: String): Int {
        var index = -1
        pathList.forEachIndexed { i, mediaItem ->
            if (mediaItem.mediaItemUrl == path || mediaItem.mediaItemUrl == currentPathUrl) index = i
        }
        return index
    }

    /**
     * Uses a plain Dialog with the AppTheme2 style instead of the default DialogFragment dialog.
     */
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        return Dialog(requireContext(), R.style.AppTheme2)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Registered here so the back key reaches onKey, which leaves full screen instead of
        // closing the dialog.
        dialog?.setOnKeyListener(this)
        return inflater.inflate(R.layout.fragment_video_player_parent, container, false)
    }

    override fun onLoadAlbumCallback(list: List<MediaItem>, page: Int) {
        TODO("Not yet implemented")
    }

    /**
     * Receives the result of delegate.delete or deleteByUri. It forwards the result to the album's
     * callback and then closes the player, whatever the outcome.
     */
    override fun onDeleteCallback(path: List<String>, success: List<String>) {
        callback.onDeleteCallback(path, success)
        dismiss()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        dialog?.window?.navigationBarColor = resources.getColor(R.color.colorPrimaryDark)
        requireView().findViewById<ImageView>(R.id.viewClose).setOnClickListener { dismiss() }
        Log.d("mobile-ffmpeg", "VideoPlayerParentFragment onViewCreated  ${CaseManager.activeCase}")
        // HisiCase cameras start with the IJK player. Other cases start with EXO, which
        // onPlayError may later replace with IJK.
        if (CaseManager.activeCase is HisiCase) {
            Log.d("mobile-ffmpeg", "VideoPlayerParentFragment onViewCreated: IJKVideoPlayerContentFragment")
            contentVideoPlayer = IJKVideoPlayerContentFragment()
        } else {
            Log.d("mobile-ffmpeg", "VideoPlayerParentFragment onViewCreated: EXOVideoPlayerContentFragment")
            contentVideoPlayer = EXOVideoPlayerContentFragment()
        }
        LogEx.logTag("=========EXOVideoPlayerContentFragment","http")
        // The commit is asynchronous, so the player is not ready at once; that is why the video
        // path below is handed over after a delay instead of directly.
        childFragmentManager?.beginTransaction()
            ?.replace(cn.renvofen.zs.iro.R.id.viewPlayerContainer, contentVideoPlayer!!)
            ?.commitAllowingStateLoss()
        Log.d("123->","path=$path")
        if (currentPath.isNotEmpty()) {
            // 延时设置播放地址
            dialog?.window?.decorView?.postDelayed({
                contentVideoPlayer?.setVideoPath(currentPath)
            }, 300)
        }

        // The camera switch is offered only for multi-camera devices and for files served from
        // the Ms camera host (API_HOST_IP_MS).
        if (CaseManager.activeCase.camNum > 1 && currentPath.contains(API_HOST_IP_MS, true)) {
            requireView().findViewById<PressImageView>(R.id.viewSwitchShot).visibility = View.VISIBLE
            requireView().findViewById<TextView>(R.id.txtSwitchShot).visibility = View.VISIBLE
        }
        // first = true skips setting the video path here, because the delayed call above already
        // does it.
        refreshView(true)
        setPageTitle(currentDate)
        // Swaps between the front and rear recordings of the Ms camera by rewriting the URL. A
        // path with ch0 and F. becomes ch1 and R., for example .../ch0/0001F.MP4 becomes
        // .../ch1/0001R.MP4, and the reverse also works. Otherwise a /reardir segment after the
        // host is added or removed. A click on any path without API_HOST_IP_MS does nothing.
        requireView().findViewById<PressImageView>(R.id.viewSwitchShot).setOnClickListener {
            if (currentPath.contains(API_HOST_IP_MS, true)) {
                val otherCameraPath = if (currentPath.contains("ch0", true) && currentPath.contains("F.", true)) {
                    currentPath.replace("ch0", "ch1").replace("F.", "R.")
                } else if (currentPath.contains("ch1", true) && currentPath.contains("R.", true)) {
                    currentPath.replace("ch1", "ch0").replace("R.", "F.")
                } else if (currentPath.contains("reardir", true)) {
                    currentPath.replace("/reardir", "")
                } else {
                    currentPath.replace(API_HOST_IP_MS, "$API_HOST_IP_MS/reardir")
                }

                val fileName = currentPath.split("/").last()
                val thumbUrl = if (currentPath.contains("ZSCameraFile")) currentPath else
                    currentPath.replace(API_HOST_IP_MS, "$API_HOST_IP_MS/thumb")
                contentVideoPlayer?.changeUrl(otherCameraPath, fileName, thumbUrl)
                currentPath = otherCameraPath
            }
        }
        // Landscape twin of the switch button above. It uses the same path mapping but builds the
        // thumbnail URL by inserting thumb/ before mnt/mmc.
        requireView().findViewById<PressImageView>(R.id.viewSwitchShotLand).setOnClickListener {
            if (currentPath.contains(API_HOST_IP_MS, true)) {
                val otherCameraPath = if (currentPath.contains("ch0", true) && currentPath.contains("F.", true)) {
                    currentPath.replace("ch0", "ch1").replace("F.", "R.")
                } else if (currentPath.contains("ch1", true) && currentPath.contains("R.", true)) {
                    currentPath.replace("ch1", "ch0").replace("R.", "F.")
                } else if (currentPath.contains("reardir", true)) {
                    currentPath.replace("/reardir", "")
                } else {
                    currentPath.replace(API_HOST_IP_MS, "$API_HOST_IP_MS/reardir")
                }

                val fileName = currentPath.split("/").last()
                val thumbUrl = if (currentPath.contains("ZSCameraFile")) currentPath else
                    currentPath.replace("mnt/mmc", "thumb/mnt/mmc")
                contentVideoPlayer?.changeUrl(otherCameraPath, fileName, thumbUrl)
                currentPath = otherCameraPath
            }
        }
        requireView().findViewById<PressImageView>(R.id.viewDelete).setOnClickListener { onDelete() }
        // In landscape the delete button does not delete directly. It records SCREEN_CHANGE_DELETE
        // and toggles full screen, and onConfigurationChanged calls onDelete once the orientation
        // has changed.
        requireView().findViewById<ImageView>(R.id.viewDeleteLand).setOnClickListener {
            screenChangeDone = SCREEN_CHANGE_DELETE
            contentVideoPlayer?.changeFullScreen(!contentVideoPlayer!!.isFullScreen())
        }
        requireView().findViewById<PressImageView>(R.id.viewButtonDownloadShare).setOnClickListener { onShareOrDownload() }
        // Local media has nothing to download, so only a toast is shown. Otherwise the download or
        // share is deferred to onConfigurationChanged, as with the delete button.
        requireView().findViewById<PressImageView>(R.id.viewDownloadShareLand).setOnClickListener {
            if (isLocalMedia) {
                requireContext().toast(R.string.downloaded_text)
                return@setOnClickListener
            }
            screenChangeDone = SCREEN_CHANGE_SHARE_DOWNLOAD
            contentVideoPlayer?.changeFullScreen(!contentVideoPlayer!!.isFullScreen())
        }
        requireView().findViewById<PressImageView>(R.id.bt_shot).setOnClickListener { onShotImage() }
        requireView().findViewById<PressImageView>(R.id.viewShotLand).setOnClickListener { onShotImage() }
        // Lets the player's previous and next controls call onPreviousChange and onNextChange.
        contentVideoPlayer?.setPreviousNextListener(this)
        contentVideoPlayer?.addPlayErrorListener(object : BaseVideoContentFragment.PlayErrorListener {
            override fun onPrepared() {

            }

            // Switches from EXO to IJK. The new player replaces the old one in the container and
            // gets the previous/next listener again. It receives the current path 400 ms later,
            // after the transaction has had time to run, and the Wi-Fi name is stored through
            // saveNotSupportExoDevice. An error from an IJK player changes nothing, and any
            // exception here is only printed.
            override fun onPlayError() {
                try {
                    //容错机制，如果不支持exo播放器，就切换回来
                    if (contentVideoPlayer is EXOVideoPlayerContentFragment) {
                        LogEx.logTag("=========IJKVideoPlayerContentFragment 切换","http")
                        contentVideoPlayer = IJKVideoPlayerContentFragment()
                        contentVideoPlayer?.setPreviousNextListener(this@VideoPlayerParentFragment)
                        childFragmentManager?.beginTransaction()
                            ?.replace(cn.renvofen.zs.iro.R.id.viewPlayerContainer, contentVideoPlayer!!)
                            ?.commitAllowingStateLoss()
                        view.postDelayed({ contentVideoPlayer?.setVideoPath(currentPath) }, 400)
                        App.sInstance.saveNotSupportExoDevice(getWifiName(requireContext()) ?: "")
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        })


        //地图
        requireView().findViewById<TextView>(R.id.viewDownloadOfflineMap).setSingleClickWithDisable() {
            // The offline-map button reloads the map through refreshMap, which switches to
            // cellular data for a short time.
            refreshMap()

        }

        // The map icon only reopens the map panel; showMapView has already set up the map itself.
        requireView().findViewById<ImageView>(R.id.viewIconMap).setOnClickListener {
            requireView().findViewById<ConstraintLayout>(R.id.mapLy).visibility = View.VISIBLE
        }
        requireView().findViewById<ImageView>(R.id.viewMapClose).setOnClickListener {
            requireView().findViewById<ConstraintLayout>(R.id.mapLy).visibility = View.GONE
        }

        // GPS data is fetched only for http URLs, because the .ext URL is derived from the video
        // URL.
        if (currentPath.startsWith("http")) {
            downloadGpsData(currentPath)
        }

        // File name without directory or extension: .../0001F.MP4 gives 0001F. substringBefore
        // cuts at the first dot, so a.b.MP4 gives a.
        currentFileName= currentPath.substringAfterLast("/").substringBefore(".")
    }

    /**
     * Shows the item's time in the title using the app's chosen time format. A time of 0 leaves
     * the title as it was.
     */
    private fun setPageTitle(time: Long) {
        if (time != 0L) {
            val currentTimeFormat = App.sInstance.currentTimeFormat
            var fmt: SimpleDateFormat? = null
            // TIME_FORMAT_DEFAULT uses the system date pattern supplied by App. The other five are
            // fixed patterns that differ only in the order and separators of year, month and day.
            fmt = when (currentTimeFormat) {
                TIME_FORMAT_DEFAULT -> SimpleDateFormat(App.sInstance.getSystemDefaultDateFormat())
                TIME_FORMAT_ONE -> SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
                TIME_FORMAT_TWO -> SimpleDateFormat("yyyy/MM/dd HH:mm:ss")
                TIME_FORMAT_THREE -> SimpleDateFormat("MM/dd/yyyy HH:mm:ss")
                TIME_FORMAT_FOUR -> SimpleDateFormat("dd.MM.yyyy HH:mm:ss")
                TIME_FORMAT_FIVE -> SimpleDateFormat("dd/MM/yyyy HH:mm:ss")
                else -> null
            }
            val dateStr = fmt?.format(time)
            requireView().findViewById<TextView>(R.id.viewTextTitle).setText(dateStr.toString())
        }
    }

    /**
     * Moves to the previous album item. An index of 0, or -1 when the current item is not found,
     * shows a toast and stays on the current item. An already downloaded item plays from its local
     * file, otherwise from its URL, and its time becomes the title.
     */
    override fun onPreviousChange() {
        val index = getMediaPathIndex(currentPath)
        if (index <= 0) {
            Toast.makeText(requireContext(), R.string.text_no_previous_video, Toast.LENGTH_SHORT).show()
            return
        }
        pathList[index - 1].apply {
            currentPathUrl = mediaItemUrl
            currentPath = if (isDownloaded(pageId, this.mediaItemFileName)) getLocalPath(
                pageId,
                this.mediaItemFileName
            ) else mediaItemUrl
            currentDate = this.mediaItemTime
            val fileName = currentPath.split("/").last()
            // Files under ZSCameraFile serve as their own thumbnail. For others, the thumbnail URL
            // is built by inserting thumb/ before mnt/mmc.
            val thumbUrl = if (currentPath.contains("ZSCameraFile")) currentPath else
                currentPath.replace("mnt/mmc", "thumb/mnt/mmc")
            contentVideoPlayer?.changeUrl(currentPath, fileName, thumbUrl)
        }
        // refreshView sets the video path again and updates isLocalMedia and the controls for the
        // new item.
        refreshView()
        setPageTitle(currentDate)
    }

    /**
     * Mirror of onPreviousChange. With 5 items and index 4, the toast is shown. If the current
     * item is not found, index -1 passes the check and item 0 is played.
     */
    override fun onNextChange() {
        val count = pathList.size
        val index = getMediaPathIndex(currentPath)
        if (index >= count - 1) {
            Toast.makeText(requireContext(), R.string.text_no_next_video, Toast.LENGTH_SHORT).show()
            return
        }
        pathList[index + 1].apply {
            currentPathUrl = mediaItemUrl
            currentPath = if (isDownloaded(pageId, this.mediaItemFileName)) getLocalPath(
                pageId,
                this.mediaItemFileName
            ) else mediaItemUrl
            currentDate = this.mediaItemTime
            val fileName = currentPath.split("/").last()
            val thumbUrl = if (currentPath.contains("ZSCameraFile")) currentPath else
                currentPath.replace("mnt/mmc", "thumb/mnt/mmc")
            contentVideoPlayer?.changeUrl(currentPath, fileName, thumbUrl)
        }
        refreshView()
        setPageTitle(currentDate)
    }

    /**
     * Asks for confirmation before deleting the current file. The player is released first. Cancel
     * reloads only an EXO player from currentPath.
     */
    private fun onDelete() {
        screenChangeDone = -1
        this.contentVideoPlayer?.release()
        val builder = AlertDialog.Builder(requireContext())
        builder.setMessage(R.string.case_ui_core_delete_file_tips)
        builder.setNegativeButton(android.R.string.cancel) { dialog, which ->
            if (contentVideoPlayer is EXOVideoPlayerContentFragment) {
                contentVideoPlayer?.setVideoPath(currentPath, false)
            }
        }
        builder.setPositiveButton(android.R.string.ok) { dialog, which ->
            if (currentPath.contains("ZSCameraFile")) {
                // 远程相册：删除设备上对应的文件
                if (callback is RemoteAlbumPageDelegate.Callback) {
                    if (currentPathUrl.isNotEmpty() && !currentPathUrl.contains("ZSCameraFile")) {
                        delegate.delete(listOf(currentPathUrl.replace("http://$API_HOST_IP_HISI/", "")), this)
                    }
                } else {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                        // The URI comes from the matching pathList item. If the item has no URI,
                        // nothing is deleted and onDeleteCallback is not reached.
                        val index = getMediaPathIndex(currentPath)
                        val uri = pathList[index].mediaItemUri
                        if (uri != null) {
                            delegate.deleteByUri(requireActivity(), listOf(uri), listOf(currentPath), this)
                        }
                    } else {
                        delegate.delete(listOf(currentPath), this)
                    }
                }
            } else {
                delegate.delete(listOf(currentPath.replace("http://$API_HOST_IP_HISI/", "")), this)
            }
        }
        builder.show()
    }

    private fun onShotImage() {
        // Shows the progress bar while the current player writes a snapshot into the snap
        // directory.
        requireView().findViewById<ProgressBar>(R.id.loadProgress).visibility = View.VISIBLE
        // The screenshot is taken off the main thread; 500 ms later the progress bar is hidden
        // and the save is told. view may be null if the dialog has closed by then.
        GlobalScope.launch(Dispatchers.IO) {
            contentVideoPlayer?.apply {
                val absolutePath = MediaStorage.getMediaDirectory(MediaStorage.DIRECTORY_TYPE_SNAP).absolutePath
                shotImage(absolutePath)
            }
            // 延时500ms后回到主线程隐藏进度条
            delay(500)
            withContext(Dispatchers.Main) {
                view?.let { onShotImageSaved() }
            }
        }
    }

    /**
     * Local media in a local album is shared. Local media viewed from anywhere else does nothing.
     * A remote file is downloaded through DownloaderDialog into the directory chosen by pageId,
     * after the player has been released.
     */
    private fun onShareOrDownload() {
        screenChangeDone = -1
        if (isLocalMedia) {
            if (!isLocalAlbum) {//预览本地视频
                return
            }
            share()
        } else {
            this.contentVideoPlayer?.release()
            // pageId is a string resource id. Any page other than the four listed gives -1, which
            // is passed to MediaStorage unchanged.
            val type: Int = when (pageId) {
                R.string.cam_snap -> {
                    MediaStorage.DIRECTORY_TYPE_SNAP
                }
                R.string.cam_emergency -> {
                    MediaStorage.DIRECTORY_TYPE_EMERGENCY
                }
                R.string.cam_parking -> {
                    MediaStorage.DIRECTORY_TYPE_PARK
                }
                R.string.cam_playback -> {
                    MediaStorage.DIRECTORY_TYPE_PLAYBACK
                }
                else -> {
                    -1
                }
            }
            // The download uses currentPath as the URL and its last path segment as the file name.
            // onDownloadSuccess rebuilds the local path from that same name.
            val downloader = DownloaderDialog(requireActivity(), MediaStorage.getMediaDirectory(type))
            val downloadInfos = ArrayList<DownloadInfo>()
            val path = this.currentPath
            val fileName = path.split("/").last()
            downloadInfos.add(DownloadInfo(path, fileName))
            Log.d("123-->", "下载Type:$type path=${downloadInfos[0].url} fileName=${downloadInfos[0].fileName}")
            downloader.show(downloadInfos, object : DownloaderDialog.Event {
                // After a successful download, currentPath becomes the local file, and refreshView
                // replays from it and marks it local, so the landscape button becomes share. A
                // remote album callback is told, with the same list passed as both arguments.
                override fun onDownloadSuccess(paths: List<String>) {
                    currentPath = getLocalPath(pageId, downloadInfos[0].fileName)
                    if (callback is RemoteAlbumPageDelegate.Callback) {
                        callback.onDownloadCallback(paths,paths)
                    }
                    refreshView()
                }

                // Called when the dialog finishes, whatever the outcome. An EXO player released
                // above is restarted from currentPath, which is the local file if the download
                // succeeded.
                override fun onComplete() {


                    if (contentVideoPlayer is EXOVideoPlayerContentFragment) {
                        contentVideoPlayer?.setVideoPath(currentPath, false)
                    }
                }
            })
        }
    }

    /**
     * Recomputes isLocalMedia and the control layout for currentPath. first = true skips reloading
     * the player; onViewCreated uses it because it sets the path after a delay. The landscape
     * download/share icon shows share only for local media in a local album.
     */
    private fun refreshView(first: Boolean = false) {
        isLocalMedia = !currentPath.contains("http://")
        if (!first) {
            contentVideoPlayer?.setVideoPath(currentPath)
        }
        requireView().findViewById<PressImageView>(R.id.viewDownloadShareLand)
            .setImageResource(if (isLocalMedia && isLocalAlbum) R.drawable.share_landscape else R.drawable.download_landscape)

        requireView().findViewById<PressImageView>(R.id.viewDelete).visibility = if (!isFullScreen()) View.VISIBLE else View.GONE
        requireView().findViewById<ImageView>(R.id.viewDeleteLand).visibility = if (isFullScreen()) View.VISIBLE else View.GONE
        // The camera-switch buttons appear only on multi-camera devices playing an API_HOST_IP_MS
        // URL. In full screen only the landscape button is visible.
        if (CaseManager.activeCase.camNum > 1 && currentPath.contains(API_HOST_IP_MS, true)) {
            requireView().findViewById<PressImageView>(R.id.viewSwitchShot).visibility = if (!isFullScreen()) View.VISIBLE else View.GONE
            requireView().findViewById<TextView>(R.id.txtSwitchShot).visibility = if (!isFullScreen()) View.VISIBLE else View.GONE
            requireView().findViewById<PressImageView>(R.id.viewSwitchShotLand).visibility = if (!isFullScreen()) View.GONE else View.VISIBLE
        } else {
            requireView().findViewById<PressImageView>(R.id.viewSwitchShot).visibility = View.GONE
            requireView().findViewById<TextView>(R.id.txtSwitchShot).visibility = View.GONE
            requireView().findViewById<PressImageView>(R.id.viewSwitchShotLand).visibility = View.GONE
        }
    }

    private fun share() {
        val isImage = !(currentPath.endsWith(".MP4", true) || currentPath.endsWith(".ts", true)
                || currentPath.endsWith(".mov", true))
        val type = if (isImage) "image/*" else "video/*"
        val builder = ShareCompat.IntentBuilder.from(requireActivity()).setType(type)
        val uri = MediaIntentHelper.getUri(requireContext(), currentPath) ?: return
        builder.addStream(uri)
        startActivity(builder.intent)
    }

    /**
     * Local file path for an item in this page's media directory. pageId is mapped as in
     * onShareOrDownload, and unknown pages pass -1.
     */
    fun getLocalPath(pageId: Int, fileName: String) : String {
        val type: Int = when (pageId) {
            R.string.cam_snap -> {
                MediaStorage.DIRECTORY_TYPE_SNAP
            }
            R.string.cam_emergency -> {
                MediaStorage.DIRECTORY_TYPE_EMERGENCY
            }
            R.string.cam_parking -> {
                MediaStorage.DIRECTORY_TYPE_PARK
            }
            R.string.cam_playback -> {
                MediaStorage.DIRECTORY_TYPE_PLAYBACK
            }
            else -> {
                -1
            }
        }
        return MediaStorage.getPath(type, fileName)
    }

    override fun onStop() {
        super.onStop()
        // Releases the player held by NiceVideoPlayerManager each time the fragment stops.
        NiceVideoPlayerManager.instance().releaseNiceVideoPlayer()
    }

    /**
     * Back while the activity is in sensor landscape only leaves full screen and consumes the key.
     * Otherwise returning false lets the dialog handle the key and close.
     */
    override fun onKey(
        dialog: DialogInterface?,
        keyCode: Int, event: KeyEvent?
    ): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (requireActivity().requestedOrientation == ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE) {
                contentVideoPlayer?.changeFullScreen(false)
                return true
            }
        }
        return false
    }

    /**
     * Applies the layout for the new orientation first, then runs any pending landscape action, so
     * the delete or download dialog opens after the layout has changed.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        val screenOrientation = newConfig.orientation
        this.setFullScreen(screenOrientation == Configuration.ORIENTATION_LANDSCAPE)
        when (this.screenChangeDone) {
            SCREEN_CHANGE_DELETE -> {
                onDelete()
            }
            SCREEN_CHANGE_SHARE_DOWNLOAD -> {
                onShareOrDownload()
            }
        }
    }

    /**
     * Switches the dialog between full screen and the normal layout. Full screen sets
     * FLAG_FULLSCREEN and FLAG_LAYOUT_NO_LIMITS, hides navigation in immersive mode, and makes the
     * player fill the window. Otherwise the flags are cleared and the player's height is set to 0
     * with ratio H,16:9, so ConstraintLayout derives the height from the width: a 1080 px wide
     * container becomes about 608 px tall.
     */
    private fun setFullScreen(full: Boolean) {
        val lp = requireView().findViewById<FrameLayout>(R.id.viewPlayerContainer).layoutParams
        val dm = DisplayMetrics()
        requireActivity().windowManager.defaultDisplay.getMetrics(dm)
        val decorView: View?
        if (full) {
            val winParams: WindowManager.LayoutParams? = dialog?.window?.attributes
            winParams?.flags = (winParams?.flags ?: 0) or WindowManager.LayoutParams.FLAG_FULLSCREEN
            dialog?.window?.attributes = winParams
            dialog?.window?.addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS)
            decorView = dialog?.window?.decorView
            decorView?.systemUiVisibility = (View.SYSTEM_UI_FLAG_IMMERSIVE
                    or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION)


            lp.height = ViewGroup.LayoutParams.MATCH_PARENT
            lp.width = ViewGroup.LayoutParams.MATCH_PARENT
        } else {
            val winParams: WindowManager.LayoutParams? = dialog?.window?.attributes
            winParams?.flags = (winParams?.flags ?: 0) and WindowManager.LayoutParams.FLAG_FULLSCREEN.inv()
            dialog?.window?.attributes = winParams
            dialog?.window?.clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS)
            decorView = dialog?.window?.decorView
            decorView?.systemUiVisibility = View.SYSTEM_UI_FLAG_VISIBLE
            lp.height = 0
            lp.width = ViewGroup.LayoutParams.MATCH_PARENT
            (lp as ConstraintLayout.LayoutParams).dimensionRatio = "H,16:9"
        }
        // Portrait controls show when not in full screen, and landscape controls show when in full
        // screen.
        requireView().findViewById<PressImageView>(R.id.viewDelete).visibility = if (!full) View.VISIBLE else View.GONE
        requireView().findViewById<ImageView>(R.id.viewClose).visibility = if (!full) View.VISIBLE else View.GONE
        requireView().findViewById<TextView>(R.id.viewTextTitle).visibility = if (!full) View.VISIBLE else View.GONE
        requireView().findViewById<ImageView>(R.id.viewDeleteLand).visibility = if (full) View.VISIBLE else View.GONE
        requireView().findViewById<PressImageView>(R.id.viewButtonDownloadShare).visibility = if (!full) View.VISIBLE else View.GONE
        requireView().findViewById<PressImageView>(R.id.viewShotLand).visibility = if (full) View.VISIBLE else View.GONE
        requireView().findViewById<PressImageView>(R.id.viewDownloadShareLand).visibility = if (full) View.VISIBLE else View.GONE
        if (CaseManager.activeCase.camNum > 1 && currentPath.contains(API_HOST_IP_MS, true)) {
            requireView().findViewById<PressImageView>(R.id.viewSwitchShot).visibility = if (!full) View.VISIBLE else View.GONE
            requireView().findViewById<TextView>(R.id.txtSwitchShot).visibility = if (!full) View.VISIBLE else View.GONE
            requireView().findViewById<PressImageView>(R.id.viewSwitchShotLand).visibility = if (!full) View.GONE else View.VISIBLE
        }
    }

    /**
     * Full screen is judged by the activity's requested orientation, not by the current
     * configuration.
     */
    private fun isFullScreen(): Boolean {
        return requireActivity().requestedOrientation == ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
    }

    /**
     * True if the file already exists in the page's local media directory; pageId is mapped as in
     * getLocalPath.
     */
    private fun isDownloaded(pageId: Int, fileName: String): Boolean {
        val type: Int = when (pageId) {
            R.string.cam_snap -> {
                MediaStorage.DIRECTORY_TYPE_SNAP
            }
            R.string.cam_emergency -> {
                MediaStorage.DIRECTORY_TYPE_EMERGENCY
            }
            R.string.cam_parking -> {
                MediaStorage.DIRECTORY_TYPE_PARK
            }
            R.string.cam_playback -> {
                MediaStorage.DIRECTORY_TYPE_PLAYBACK
            }
            else -> {
                -1
            }
        }
        return MediaStorage.exists(type, fileName)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    /**
     * Destroys the map delegate and cancels the GPS loop here only when a map delegate exists.
     * lifecycleScope also cancels the loop when the fragment is destroyed.
     */
    override fun onDestroy() {
        super.onDestroy()
        mapDelegate?.let {
            it.onDestroy()
            lastExecuteJob?.cancel()
        }
    }

    /**
     * Fetches the GPS companion file by replacing .ts with .ext in the URL, so .../0001.ts becomes
     * .../0001.ext, then parses it and shows or hides the map. The blocking execute runs on
     * GlobalScope's default dispatcher, with a 2 s connect limit and a 10 s limit for the whole
     * call. isAdded is checked because the fragment may be gone when the response arrives. Any
     * exception, including one from parsing, hides the map.
     */
    fun downloadGpsData(path: String) {
        GlobalScope.launch {

            // 下载 .ext 文件
            val client = OkHttpClient.Builder()
                .addInterceptor(HttpLoggingInterceptor().apply {
                    level = HttpLoggingInterceptor.Level.BASIC  // 只记录关键信息
                    redactHeader("Authorization")
                })
                .connectTimeout(2, TimeUnit.SECONDS)
                .callTimeout(10, TimeUnit.SECONDS)
                .readTimeout(10, TimeUnit.SECONDS)  // 设置读取超时为10秒
                .writeTimeout(10, TimeUnit.SECONDS) // 设置写入超时为10秒
                .build()

            val httpPath = path.replace(".ts",".ext")
            val request = Request.Builder().url(httpPath).build()
            try {
                val response = client.newCall(request).execute()
                if (isAdded) {
                    fileParserGps(response.body?.bytes()?.toList() ?: emptyList())
                    onGpsEnable(gpsModels.isNotEmpty())
                }
            } catch (e: Exception) {
                if (isAdded) {
                    onGpsEnable(false)
                }
            }
        }
    }

    /**
     * Parses the .ext content into gpsModels. The data is taken to start 4 bytes before the first
     * adjacent pair 0x32, 0x30. It is then cut into 132-byte records: a 4-byte index read with
     * byteArrayToLong, and 128 bytes of UTF-8 text passed to GpsInfo.parserHttpFile.
     */
    @Throws(IOException::class)
    fun fileParserGps(gpsContent: List<Byte>) {
        // 解析二进制内容
        val byteArray = gpsContent.subList(0, gpsContent.size).toByteArray()
        var indexOf20 = -1
        val lastIndex = byteArray.size - 1
        for (i in 0 until lastIndex) {
            if (byteArray[i] == 0x32.toByte() && byteArray[i + 1] == 0x30.toByte()) {
                indexOf20 = i
                break
            }
        }
        val list = gpsContent.subList(indexOf20 - 4, gpsContent.size)
        println("===========  getFileContent gpsInfoList=${list.size}  $indexOf20")
        gpsModels.clear()
        var start = 0
        // i is the exclusive end of each record, and start is the beginning of the next. Only
        // whole records are read: with 400 bytes from the start, i takes 132, 264 and 396, giving
        // three records and skipping the last 4 bytes.
        for (i in 4 + 128..list.size step (4 + 128)) {
            val record = list.subList(start, i)
            val infoIndex = record.subList(0, 4).toByteArray().byteArrayToLong()
            val infoContent = String(record.subList(4, (4 + 128)).toByteArray(), Charsets.UTF_8)

            // 打印原始二进制内容
            System.out.println("Raw data (hex): ${record.toByteArray().joinToString { "%02x".format(it) }}")
            System.out.println("Raw bytes: ${record.subList(0,4).toByteArray().joinToString { it.toString() }}")


            println("===========  getFileContent infoIndex=${infoIndex}  infoContent=${infoContent}")
            gpsModels.add(GpsInfo.parserHttpFile(infoContent))
            start = i
        }

        // If every record has a zero latitude or longitude, the track counts as no GPS and the
        // list is emptied, so the map stays hidden.
        if (gpsModels.all { it.latitude == 0.0 || it.longitude == 0.0 }) {
            gpsModels.clear()
        }
    }

    /**
     * Called from the download coroutine. UI work moves to the main thread, and the map is shown
     * and tracking started only when records exist.
     */
    suspend fun onGpsEnable(hasGps: Boolean) {
        if (!this@VideoPlayerParentFragment.isAdded) {
            return
        }
        withContext(Dispatchers.Main) {
            showMapView(hasGps)
            if (hasGps) {
                startGpsInfoParse()
            }
        }
    }

    /**
     * Shows or hides both the map icon and the map panel. Showing also attaches the map delegate
     * from MapManager.
     */
    fun showMapView(show: Boolean) {
        // 显示 viewIconMap ( 控制 )
        requireView().findViewById<ImageView>(R.id.viewIconMap).visibility = if (show) View.VISIBLE else View.GONE
        requireView().findViewById<ConstraintLayout>(R.id.mapLy).visibility = if (!show) View.GONE else View.VISIBLE
        if(show){
            setUpMapDelegate(MapManager.getMapDelegate())
        }
    }

    /**
     * The once-per-second map update loop. startGpsInfoParse cancels the previous one through
     * stopGpsUpdates before launching another.
     */
    private var lastExecuteJob: Job? = null

    /**
     * Draws the track up to the current playback position, then starts the 1 s loop that moves the
     * marker. Position and duration are read on the main thread because they come from the player
     * fragment. If there is no history, the map resets to an empty path. Otherwise the last
     * history point becomes the location, provided both its coordinates are nonzero.
     */
    suspend fun startGpsInfoParse() {
        if (gpsModels.isEmpty()) {
            return
        }
        val position = withContext(Dispatchers.Main) {
            contentVideoPlayer?.position ?: 0L
        }
        val duration = withContext(Dispatchers.Main) {
            contentVideoPlayer?.duration ?: 0L
        }
        val historyGps = getHistoryGps(position, duration)
        processGpsInfoReady = historyGps.isNotEmpty()
        if (!processGpsInfoReady) {
            onCoordinatePathReset(emptyList())
        } else {
            val last = historyGps.last()
            if (last.longitude != 0.0 && last.latitude != 0.0) {
                onCoordinatePathChange(last, historyGps)
            }
        }
        stopGpsUpdates()
        // lifecycleScope ties the loop to the fragment, so it ends when the fragment is destroyed
        // or the job is cancelled. An exception in one pass is ignored and the loop goes on.
        lastExecuteJob = lifecycleScope.launch {
            // 每秒按播放进度刷新地图位置
            while (isActive) {
                try {
                    val position = withContext(Dispatchers.Main) {
                        contentVideoPlayer?.position ?: 0L
                    }
                    val total = withContext(Dispatchers.Main) {
                        contentVideoPlayer?.duration ?: 0L
                    }
                    processGpsInfo(position, total)
                } catch (_: Exception) {
                }
                delay(1000)
            }
        }
    }

    fun stopGpsUpdates() {
        lastExecuteJob?.cancel()
        lastExecuteJob = null
    }

    /**
     * Returns the non-empty records before the one that matches position. The index is position /
     * duration times the record count: at 30 000 ms of 60 000 ms with 60 records it is 30, so
     * records 0 to 29 are checked.
     */
    private fun getHistoryGps(position: Long, duration: Long): List<GpsInfo> {
        val historyGps = mutableListOf<GpsInfo>()
        val recordIndex = (position * 1.0f / duration * gpsModels.size).toInt()

        for (i in 0 until recordIndex) {
            val item = gpsModels[i]
            if (!item.isEmpty()) {
                historyGps.add(item)
            }
        }
        return historyGps
    }

    /**
     * Moves the marker to the record that matches the playback position, with all earlier records
     * as the path. With 60 records at 30 000 of 60 000 ms, record 30 is the location and records
     * 0–29 are the path. At index 0 the first record alone is passed, so the path is never empty.
     * An index past the end, or a record with a zero coordinate, leaves the map unchanged.
     */
    internal fun processGpsInfo(position: Long, duration: Long) {
        if (gpsModels.isEmpty()) {
            return
        }
        if (!isAdded || activity == null) {
            return
        }
        val recordIndex = (position * 1.0f / duration * gpsModels.size).toInt()
        val info = gpsModels.getOrNull(recordIndex) ?: return
        println("===info:$info")
        if (info.longitude == 0.0 || info.latitude == 0.0) {
            return
        }
        if (recordIndex == 0) {
            onCoordinatePathChange(info, gpsModels.subList(0, 1))
        } else {
            onCoordinatePathChange(info, gpsModels.subList(0, recordIndex))
        }
    }

    /**
     * Does nothing while no map delegate is set, as after clearMap or before showMapView.
     */
    fun onCoordinatePathReset(history: List<GpsInfo>) {
        mapDelegate?.reset(history)
    }

    /**
     * Also dropped while mapDelegate is null, so processGpsInfo can run before the map exists.
     */
    fun onCoordinatePathChange(info: GpsInfo, list: List<GpsInfo>) {
        mapDelegate?.updateLocation(info, list)
    }

    /**
     * Cancels the loop but, unlike stopGpsUpdates, keeps the finished job in lastExecuteJob.
     */
    fun stopGpsInfoParse() {
        lastExecuteJob?.cancel()
    }

    /**
     * Places the delegate's map fragment in viewMapContainer, keeps the delegate for coordinate
     * updates, and initializes it with the two map angle icons. mapFragment must be non-null.
     */
    internal fun setUpMapDelegate(mapDelegate: MapDelegate) {
        println("hjjjjjjjjjjjjjjjjjjjjjjj 11")

        this.childFragmentManager.beginTransaction()
            .replace(R.id.viewMapContainer, mapDelegate.mapFragment!!)
            .commit()
        this.mapDelegate = mapDelegate
        mapDelegate.initialize(requireActivity(), R.mipmap.ic_map_angle, R.mipmap.ic_map_angle_bg)
    }

    /**
     * Destroys the current map and puts an empty Fragment in the container, which removes the old
     * map fragment. Later coordinate updates are dropped until a new delegate is set.
     */
    internal fun clearMap() {
        mapDelegate?.onDestroy()
        this.childFragmentManager.beginTransaction()
            .replace(R.id.viewMapContainer, Fragment())
            .commitAllowingStateLoss()
        this.mapDelegate = null
    }

    /**
     * true attaches a map delegate from MapManager; false tears down the current one.
     */
    fun refMap(enable: Boolean) {
        if (enable) {
            setUpMapDelegate(MapManager.getMapDelegate())
        } else {
            clearMap()
        }
    }

    /**
     * Asks NetworkSwitcher to bind to cellular data. On success it rebuilds the map by clearing it
     * and setting it up again, and 600 ms later binds back to the device Wi-Fi with a
     * WifiStatusLogger. Each callback checks isAdded because the fragment may be gone when it
     * runs. A failed switch shows a toast asking the user to check the mobile network.
     */
    fun refreshMap() {
        if (!isAdded) {
            return
        }
        NetworkSwitcher.bindToCellular(requireContext()) { success ->
            if (!isAdded) {
                return@bindToCellular
            }
            if (success) {
                // 切换数据网络成功
                // 可以开始下载地图等操作
                Log.e("NetNetNet", "切换数据网络成功")
                refMap(false)
                refMap(true)

                view?.postDelayed({
                    if (!isAdded) {
                        return@postDelayed
                    }
                    NetworkSwitcher.bindToDeviceWifi(requireContext(), WifiStatusLogger(this))
                }, 600)

            } else {
                // 切换失败，提示用户
                if (isAdded) {
                    Toast.makeText(requireContext(), getString(R.string.text_check_mobile_network), Toast.LENGTH_SHORT).show()
                }
                Log.e("NetNetNet", "切换数据网络失败")
            }
        }
    }

    /**
     * Applies updateBlock to a copy of the layout's current constraints and applies the result to
     * the layout. The constraints from before the change are stored as the layout's tag, replacing
     * any earlier tag.
     */
    fun updateSingleConstraint(
        layout: ConstraintLayout,
        viewId: Int,
        updateBlock: ConstraintSet.() -> Unit
    ) {
        // 创建初始约束集合
        val initialSet = ConstraintSet().apply {
            clone(layout)
        }

        // 创建修改后的约束集合
        val modifiedSet = ConstraintSet().apply {
            clone(layout)
            updateBlock()
        }

        // 应用修改
        modifiedSet.applyTo(layout)

        // 存储原始状态
        layout.setTag(initialSet)
    }
}
