/*
 * Shows one album video in a full-window dialog and lets the user delete it, share or download it,
 * take a snapshot, and switch between portrait and landscape. A non-empty path is played at once
 * in the layout's VideoView. The ExoSimplePlayer placed in that view's frame only gets a source
 * after a download swaps currentPath to the local copy. Deletes go through the AlbumPageDelegate,
 * which reports back through onDeleteCallback. The landscape buttons first request portrait and
 * store a pending action in screenChangeDone, and onConfigurationChanged then runs that action
 * after it has rebuilt the layout.
 */
package cn.renvofen.zs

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
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.app.ShareCompat
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.lifecycleScope

import cn.renvofen.caeuicore.TIME_FORMAT_DEFAULT
import cn.renvofen.caeuicore.TIME_FORMAT_FIVE
import cn.renvofen.caeuicore.TIME_FORMAT_FOUR
import cn.renvofen.caeuicore.TIME_FORMAT_ONE
import cn.renvofen.caeuicore.TIME_FORMAT_THREE
import cn.renvofen.caeuicore.TIME_FORMAT_TWO
import cn.renvofen.caeuicore.album.MediaIntentHelper
import cn.renvofen.caeuicore.album.MediaItem
import cn.renvofen.caeuicore.album.MediaStorage
import cn.renvofen.caeuicore.album.page.AlbumPageDelegate
import cn.renvofen.caeuicore.album.page.DownloadInfo
import cn.renvofen.caeuicore.album.page.RemoteAlbumPageDelegate

import com.google.android.exoplayer2.ui.StyledPlayerView
import com.xiao.nicevideoplayer.NiceTextureView

import java.text.SimpleDateFormat

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import m.mifan.acase.core.downloader.DownloaderDialog
import m.mifan.acase.hisi.API_HOST_IP_HISI
import m.mifan.exoplayer.ExoSimplePlayer

import tv.danmaku.ijk.media.player.widget.controller.VideoView

class PreviewVideoPlayerFragment : DialogFragment, AlbumPageDelegate.Callback,
    DialogInterface.OnKeyListener {
    /**
     * Pending action to run after the next configuration change, holding one of the companion
     * constants or -1 for none. onDelete and onShareOrDownload reset it to -1, so a stored action
     * runs only once.
     */
    private var screenChangeDone = -1

    /**
     * Values stored in screenChangeDone by the landscape delete and share/download buttons.
     */
    companion object {
        const val SCREEN_CHANGE_DELETE = 1
        const val SCREEN_CHANGE_SHARE_DOWNLOAD = 2
    }
    private var path: String = ""
    private var pathUrl: String = ""
    /**
     * Compared with the R.string ids cam_snap, cam_playback, cam_emergency and cam_parking to
     * choose a MediaStorage directory type.
     */
    private val pageId: Int
    private val date: Long
    private lateinit var delegate: AlbumPageDelegate
    private lateinit var callback: AlbumPageDelegate.Callback
    private lateinit var exoSimplePlayer: ExoSimplePlayer
    private var isFullscreen = false
    private var isLocalMedia = false
    /**
     * Keeps the original path, URL and date, and copies them into the current* fields, which later
     * change when a remote item is replaced by its downloaded copy.
     */
    constructor(delegate: AlbumPageDelegate, path: String, pathUrl: String, pageId: Int, date: Long, callback: AlbumPageDelegate.Callback, pathList: List<MediaItem>) : super() {
        this.delegate = delegate
        this.path = path
        this.pathUrl = pathUrl
        this.pageId = pageId
        this.date = date
        this.callback = callback
        this.pathList = pathList
        currentPath = path
        currentPathUrl = pathUrl
        currentDate = date
    }

    /**
     * The system's restore of the dialog: the album's delegate and callback are gone, so onCreate
     * closes it.
     */
    constructor() : super() {
        pageId = 0
        date = 0
        pathList = emptyList()
        currentPath = ""
        currentPathUrl = ""
        currentDate = 0
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (savedInstanceState != null) dismiss()
    }
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        return Dialog(requireContext(), R.style.AppTheme2)

    }
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Registered before the view is returned so that the back key reaches onKey while the
        // dialog is in landscape.
        dialog?.setOnKeyListener(this)
        return  inflater.inflate(R.layout.activity_preview_video_player, container, false)
    }

    override fun onLoadAlbumCallback(list: List<MediaItem>, page: Int) {
        TODO("Not yet implemented")
    }
    /**
     * The delegate calls this with this fragment as its callback after delete or deleteByUri. Both
     * lists are forwarded unchanged to the album's callback, and the preview closes whatever the
     * success list holds.
     */
    override fun onDeleteCallback(path: List<String>, success: List<String>) {
        callback.onDeleteCallback(path,success)
        dismiss()
    }
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val window = this.dialog?.window
        if(window != null){
            // Colours the navigation bar only when the dialog already has a window.
            window.setNavigationBarColor(resources.getColor(R.color.colorPrimaryDark))
        }

        requireView().findViewById<ImageView>(R.id.viewClose).setOnClickListener {
            dismiss()
        }

        // The ExoPlayer that plays a downloaded copy, shown in the player's frame.
        exoSimplePlayer = ExoSimplePlayer(StyledPlayerView(requireContext()).also {
            requireView().findViewById<VideoView>(R.id.viewPlayer).addView(it)
        }, playerEvent, NiceTextureView(requireContext()))

        Log.d("123->", "path=$path")
        // Playback starts only for a non-empty currentPath, and the title is its last segment, so
        // "/a/b/clip.mp4" shows "clip.mp4". The no-argument constructor leaves the path empty, so
        // nothing plays.
        if (currentPath.length > 0) {
            requireView().findViewById<VideoView>(R.id.viewPlayer).setVideoURI(
                requireActivity(),
                MediaIntentHelper.getUri(
                    requireContext(),
                    currentPath
                )
            )
            requireView().findViewById<VideoView>(R.id.viewPlayer).setTitle(currentPath.split("/").last())
            requireView().findViewById<VideoView>(R.id.viewPlayer).start()
        }
        // Passing false updates the share/download labels and icons without giving exoSimplePlayer
        // a source, so only the VideoView plays at first.
        this.refreshView(false)
        setPageTitle(currentDate)
        requireView().findViewById<ImageView>(R.id.viewDelete).setOnClickListener {
            this.onDelete()
        }
        // In landscape this requests the opposite orientation and marks a delete to run once
        // onConfigurationChanged has restored the portrait layout.
        requireView().findViewById<ImageView>(R.id.viewDeleteLand)
            .setOnClickListener {
                screenChangeDone = SCREEN_CHANGE_DELETE
                this.onClickFullScreenListener(!isFullScreen())
            }
        requireView().findViewById<LinearLayout>(R.id.viewButtonDownloadShare).setOnClickListener {
            this.onShareOrDownload()
        }
        // Works like the landscape delete button, but queues share or download instead.
        requireView().findViewById<ImageView>(R.id.viewDownloadShareLand)
            .setOnClickListener {
                screenChangeDone = SCREEN_CHANGE_SHARE_DOWNLOAD
                this.onClickFullScreenListener(!isFullScreen())
            }
        requireView().findViewById<ImageView>(R.id.bt_shot)
            .setOnClickListener {
                onShotImage()
            }
        requireView().findViewById<ImageView>(R.id.viewShotLand)
            .setOnClickListener {
                onShotImage()
            }
        initPlayerViewListener()


    }
    /**
     * Picks a date pattern from the app's time format setting and writes the formatted time into
     * the title. A time of 0 leaves the title as it is, and a setting that matches no branch
     * yields no formatter.
     */
    private fun setPageTitle(time: Long) {
        if (time != 0L) {
            val simpleDateFormat: SimpleDateFormat? = when (App.sInstance.currentTimeFormat) {
                TIME_FORMAT_ONE -> SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
                TIME_FORMAT_TWO -> SimpleDateFormat("yyyy/MM/dd HH:mm:ss")
                TIME_FORMAT_THREE -> SimpleDateFormat("MM/dd/yyyy HH:mm:ss")
                TIME_FORMAT_FIVE -> SimpleDateFormat("dd/MM/yyyy HH:mm:ss")
                TIME_FORMAT_FOUR ->  SimpleDateFormat(
                    "dd.MM.yyyy HH:mm:ss"
                )
                TIME_FORMAT_DEFAULT ->  SimpleDateFormat(
                    App.sInstance.getSystemDefaultDateFormat()
                )
                else -> null
            }
            requireView().findViewById<TextView>(R.id.viewTextTitle).setText(
                simpleDateFormat?.format(time)
                    .toString()
            )
        }
    }

    override fun onPause() {
        super.onPause()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // onViewCreated builds a new ExoSimplePlayer each time, so the player is released together
        // with the view it was attached to.
        exoSimplePlayer.release()
    }
    private fun onDelete() {
        screenChangeDone = -1
        AlertDialog.Builder(requireContext())
            .setMessage(R.string.case_ui_core_delete_file_tips)
            .setNegativeButton(android.R.string.cancel, null)
            .setPositiveButton(android.R.string.ok) { _, _ ->
                if(currentPath.contains("ZSCameraFile")){
                    if (callback is RemoteAlbumPageDelegate.Callback) {
                        if (currentPathUrl.length > 0 && !currentPathUrl.contains("ZSCameraFile")){

                            delegate.delete(listOf( currentPathUrl.replace("http://$API_HOST_IP_HISI/", "")),
                                this)
                        }


                    } else {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                            // From Android 11 on, files are deleted through their MediaStore URI,
                            // so the matching album item is looked up first.
                            var index = getMediaPathIndex(currentPath)
                            var uri = pathList.get(index).mediaItemUri
                            if(uri != null){
                                delegate.deleteByUri(requireActivity(),
                                    listOf(uri),
                                    listOf(currentPath), this)
                            }
                        }else{
                            delegate.delete(listOf(currentPath), this)
                        }
                    }
                }else{
                    delegate.delete(listOf( currentPath.replace("http://$API_HOST_IP_HISI/", "")), this)
                }

            }
            .show()
    }

    /**
     * Shows the progress bar, saves a frame from exoSimplePlayer into the snap directory, and then
     * hides the bar and reports the outcome in a toast.
     */
    private fun onShotImage() {
       // shotImage
        var loadProgress = requireView().findViewById(R.id.loadProgress) as ProgressBar
        loadProgress.setVisibility(View.VISIBLE)

        // The snapshot is taken off the main thread. Views and toasts are only touched after
        // switching back to Main, and only while the view lives.
        viewLifecycleOwner.lifecycleScope.launch(Dispatchers.IO) {
            // The returned path is the only signal of success. Any non-empty value counts as a
            // saved image.
            var imagePath = exoSimplePlayer.shotImage(MediaStorage.getMediaDirectory(MediaStorage.DIRECTORY_TYPE_SNAP).absolutePath)
            // Keeps the progress bar visible for at least 500 ms after the snapshot returns.
            delay(500)
            withContext(Dispatchers.Main) {
                var loadProgress = requireView().findViewById(R.id.loadProgress) as ProgressBar
                loadProgress.setVisibility(View.GONE)
                if(imagePath != "")
                Toast.makeText(requireContext(),R.string.shot_image_save_local,Toast.LENGTH_SHORT).show()
                else Toast.makeText(requireContext(),R.string.shot_image_save_local_failed,Toast.LENGTH_SHORT).show()
            }
        }
    }
    /**
     * The album's items. getMediaPathIndex searches them for the content URI needed to delete on
     * Android 11 and later.
     */
    private val pathList: List<MediaItem>
    /**
     * The item currently shown. currentPath becomes the local file path after a successful
     * download.
     */
    private var currentPath: String
    private var currentPathUrl: String
    private var currentDate: Long
    /**
     * All three player events are ignored, and playback state changes nothing on screen.
     */
    private val playerEvent: ExoSimplePlayer.Event = object : ExoSimplePlayer.Event {
        override fun onPrepare() {
        }
        override fun onPrepareComplete(error: Boolean) {
        }
        override fun onPlayStatus(play: Boolean, end: Boolean) {

        }
    }

    /**
     * Scans every item and keeps the last one whose mediaItemUrl equals either the path or
     * currentPathUrl. With matches at 1 and 3 it returns 3, and with no match it returns -1.
     */
    private fun getMediaPathIndex(path: String): Int {
        var index = -1
        for(i in 0 until  pathList.size){
            if(pathList.get(i).mediaItemUrl == path || pathList.get(i).mediaItemUrl == currentPathUrl){
                index = i
            }
        }
        return index
    }

    /**
     * A local item is shared. A remote item is downloaded: the player stops, pageId selects the
     * target directory, and one file named after the path's last segment is queued. A pageId
     * outside the four known pages passes -1 as the directory type.
     */
    private fun onShareOrDownload() {
        screenChangeDone = -1
        if (isLocalMedia) {
            this.share()
        } else { //download
            exoSimplePlayer.stop()
            var pageIdType: Int = -1
            if (pageId == R.string.cam_snap) {
                pageIdType = MediaStorage.DIRECTORY_TYPE_SNAP
            }else if (pageId == R.string.cam_playback) {
                pageIdType = MediaStorage.DIRECTORY_TYPE_PLAYBACK
            }else if (pageId == R.string.cam_emergency) {
                pageIdType = MediaStorage.DIRECTORY_TYPE_EMERGENCY
            }else if (pageId == R.string.cam_parking) {
                pageIdType = MediaStorage.DIRECTORY_TYPE_PARK
            }
            val dialog = DownloaderDialog(
                requireActivity(),
                MediaStorage.getMediaDirectory(pageIdType))
            val downloadInfo = DownloadInfo(currentPath,
                currentPath.split("/").last())
            val downloadList = ArrayList<DownloadInfo>()
            downloadList.add(downloadInfo)
            Log.d("123-->", "下载Type:$pageIdType path=${downloadInfo.url} fileName=${downloadInfo.fileName}")
            dialog.show(downloadList, object : DownloaderDialog.Event {
                override fun onDownloadSuccess(paths: List<String>) {
                    // Points the preview at the downloaded copy, so the refreshView below plays it
                    // locally and turns the button into share.
                    currentPath = getLocalPath(pageId, downloadInfo.fileName)
                    if (callback is RemoteAlbumPageDelegate.Callback) {
                        (callback as RemoteAlbumPageDelegate.Callback).onDownloadCallback(paths, paths)
                    }
                    refreshView()
                }

                override fun onComplete() {
                }
            })
        }
    }

    private fun refreshView(autoPlay: Boolean = true) {
        isLocalMedia = !currentPath.contains("http://")
        if (autoPlay) {
            exoSimplePlayer.pause()
            exoSimplePlayer.setSource(currentPath)
            exoSimplePlayer.play()
        }
        val text: String = if (isLocalMedia) {
            resources.getString(R.string.share_text)
        } else {
            resources.getString(R.string.download_text)
        }
        requireView().findViewById<TextView>(R.id.viewDownloadShare).setText(text)
        requireView().findViewById<ImageView>(R.id.iconActionDownloadShare)
            .setImageResource(
                if (isLocalMedia)
                    R.drawable.share_blue
                else
                    R.drawable.download_blue
            )

        requireView().findViewById<ImageView>(R.id.viewDownloadShareLand)
            .setImageResource(
                if (isLocalMedia)
                    R.drawable.share_landscape
                else
                    R.drawable.download_landscape
            )
        // The two delete icons are shown opposite each other according to the requested
        // orientation, matching what setFullScreen does.
        requireView().findViewById<ImageView>(R.id.viewDelete)
            .setVisibility(
                if (isFullScreen())
                    View.GONE
                else
                    View.VISIBLE
            )
        requireView().findViewById<ImageView>(R.id.viewDeleteLand)
            .setVisibility(
                if (isFullScreen())
                    View.VISIBLE
                else
                    View.GONE
            )
    }
    private fun share() {
        val type =
            if (currentPath.endsWith(".MP4", true) || currentPath.endsWith(
                    ".ts",
                    true
                ) || currentPath.endsWith(".mov", true)
            )
                "video/*"
            else
                "image/*"
        val builder = ShareCompat.IntentBuilder.from(requireActivity())
            .setType(type)
        builder.addStream(MediaIntentHelper.getUri(requireContext(), currentPath) ?: return)
        startActivity(builder.intent)
    }
    /**
     * Maps pageId to a directory type the same way onShareOrDownload does, and asks MediaStorage
     * for the file's path there. This keeps the download target and the path read back in
     * agreement.
     */
    fun getLocalPath(pageId: Int, fileName: String): String {
        var pageIdType: Int = -1
        if (pageId == R.string.cam_snap) {
            pageIdType = MediaStorage.DIRECTORY_TYPE_SNAP
        }else if (pageId == R.string.cam_playback) {
            pageIdType = MediaStorage.DIRECTORY_TYPE_PLAYBACK
        }else if (pageId == R.string.cam_emergency) {
            pageIdType = MediaStorage.DIRECTORY_TYPE_EMERGENCY
        }else if (pageId == R.string.cam_parking) {
            pageIdType = MediaStorage.DIRECTORY_TYPE_PARK
        }
        return MediaStorage.getPath(pageIdType, fileName)
    }
    /**
     * Full screen is judged by the orientation the activity requested, not by the current
     * configuration, so it changes as soon as a rotation is requested.
     */
    private fun isFullScreen(): Boolean {
        return requireActivity().getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
    }

    /**
     * Back while landscape is requested returns to portrait and is consumed. In every other case
     * it returns false, leaving the dialog's normal back handling in place.
     */
    override fun onKey(dialog: DialogInterface?, keyCode: Int, event: KeyEvent?): Boolean {
        var consumed = false
        if (keyCode == KeyEvent.KEYCODE_BACK && requireActivity().getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE) { // react to back key or hardware back button
            onClickFullScreenListener(false)
            consumed = true
        }
        return consumed
    }
    /**
     * The sensor variants let the device turn between the two landscape or two portrait directions
     * without leaving the chosen mode.
     */
    private fun onClickFullScreenListener(full: Boolean) {
        requireActivity().requestedOrientation =
            if (full) ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE else ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT
    }

    /**
     * The layout is switched first, so a delete dialog or download started by the pending action
     * appears over the restored portrait controls. The action runs on any configuration change
     * while a flag is set, and the action clears the flag itself.
     */
    override  fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        this.setFullScreen(newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE)
        if (screenChangeDone == SCREEN_CHANGE_DELETE) {
            this.onDelete()
        } else if (screenChangeDone == SCREEN_CHANGE_SHARE_DOWNLOAD) {
            this.onShareOrDownload()
        }
    }
    /**
     * Landscape sets FLAG_FULLSCREEN and FLAG_LAYOUT_NO_LIMITS, hides the navigation bar in
     * immersive mode and stretches the player to the whole window. Portrait clears all of this and
     * sizes the player from its width. The portrait-only and landscape-only controls are then
     * swapped.
     */
    private fun setFullScreen(full: Boolean) {
        var decorView: View? = null
        val lp: ViewGroup.LayoutParams = requireView().findViewById<VideoView>(R.id.viewPlayer).layoutParams
        val metrics = DisplayMetrics()
        requireActivity().windowManager.defaultDisplay.getMetrics(metrics)
        if (full) {
            // The window attributes are read, changed and written back, because editing the copy
            // alone does not reach the window.
            val attributes = this.dialog?.window?.attributes
            if (attributes != null) {
                attributes.flags = attributes.flags or
                        WindowManager.LayoutParams.FLAG_FULLSCREEN
            }
            this.dialog?.window?.attributes = attributes
            this.dialog?.window?.addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS)
            decorView = dialog?.window?.decorView
            val uiOptions: Int =
                (View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        or View.SYSTEM_UI_FLAG_IMMERSIVE)
            decorView?.systemUiVisibility = uiOptions
            lp.height = ViewGroup.LayoutParams.MATCH_PARENT
            lp.width = ViewGroup.LayoutParams.MATCH_PARENT
        } else {
            val attributes = this.dialog?.window?.attributes
            if (attributes != null) {
                attributes.flags = attributes.flags and
                        WindowManager.LayoutParams.FLAG_FULLSCREEN.inv()
            }
            this.dialog?.window?.attributes = attributes
            this.dialog?.window?.clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS)
            decorView = dialog?.window?.decorView
            decorView?.systemUiVisibility =
                View.SYSTEM_UI_FLAG_VISIBLE
            lp.height = 0
            lp.width = ViewGroup.LayoutParams.MATCH_PARENT
            (lp as ConstraintLayout.LayoutParams).dimensionRatio = "H,16:9"
        }
        requireView().findViewById<VideoView>(R.id.viewPlayer).layoutParams = lp
        requireView().findViewById<ImageView>(R.id.viewClose).setVisibility(
            if (full) View.GONE else View.VISIBLE
        )
        requireView().findViewById<TextView>(R.id.viewTextTitle).setVisibility(
            if (full) View.GONE else View.VISIBLE
        )
        requireView().findViewById<ImageView>(R.id.viewDelete).setVisibility(
            if (full) View.GONE else View.VISIBLE
        )
        requireView().findViewById<ImageView>(R.id.viewDeleteLand).setVisibility(
            if (full) View.VISIBLE else View.GONE
        )
        requireView().findViewById<LinearLayout>(R.id.viewButtonDownloadShare).setVisibility(
            if (full) View.GONE else View.VISIBLE
        )
        requireView().findViewById<ImageView>(R.id.viewShotLand).setVisibility(
            if (full) View.VISIBLE else View.GONE
        )
        requireView().findViewById<ImageView>(R.id.viewDownloadShareLand).setVisibility(
            if (full) View.VISIBLE else View.GONE
        )
    }
    /**
     * Uses the same page-to-directory mapping as getLocalPath and reports whether MediaStorage
     * already holds the named file there.
     */
    private fun isDownloaded(pageId: Int, fileName: String): Boolean {
        var pageIdType: Int = -1
        if (pageId == R.string.cam_snap) {
            pageIdType = MediaStorage.DIRECTORY_TYPE_SNAP
        }else if (pageId == R.string.cam_playback) {
            pageIdType = MediaStorage.DIRECTORY_TYPE_PLAYBACK
        }else if (pageId == R.string.cam_emergency) {
            pageIdType = MediaStorage.DIRECTORY_TYPE_EMERGENCY
        }else if (pageId == R.string.cam_parking) {
            pageIdType = MediaStorage.DIRECTORY_TYPE_PARK
        }
        return MediaStorage.exists(pageIdType, fileName)
    }

    private fun initPlayerViewListener() {
    }

}
