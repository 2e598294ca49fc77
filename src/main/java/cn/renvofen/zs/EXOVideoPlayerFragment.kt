/*
 * Shows one album video in a full-screen dialog with an ExoPlayer wrapper, and lets the user step
 * through the surrounding list, delete, share or download the item, and save a snapshot. The item
 * on screen is held in currentPath (a local file or an http URL), currentPathUrl (the list URL
 * that identifies it) and currentDate. refreshView derives isLocalMedia from currentPath and
 * restarts playback. Full screen is entered by requesting landscape orientation. The layout itself
 * changes only in onConfigurationChanged, which also runs any delete or share/download action that
 * a landscape button recorded in screenChangeDone. Delete results come back to this fragment as
 * the delegate's callback and are passed on to the outer callback before the dialog closes.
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

import com.google.android.exoplayer2.ui.AspectRatioFrameLayout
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

/**
 * delegate performs deletions, callback receives forwarded results, pageId selects the local
 * storage directory, and pathList is the sequence that previous/next walks through.
 */
class EXOVideoPlayerFragment(private val delegate: AlbumPageDelegate,
                             private var path:String,
                             private var pathUrl:String,
                             private val pageId:Int,
                             private val date: Long,
                             private val callback: AlbumPageDelegate.Callback,
                             private val pathList:List<MediaItem>
                             ): DialogFragment(),
    AlbumPageDelegate.Callback, DialogInterface.OnKeyListener  {
    /**
     * Created in onViewCreated only when the starting path is non-empty; playback controls,
     * refreshView and the lifecycle hooks all use it.
     */
    private lateinit var exoSimplePlayer: ExoSimplePlayer
    private lateinit var playPauseButton:ImageView
    private var isFullscreen = false
    /**
     * Recomputed by refreshView; it decides between share and download and which icons are shown.
     */
    private var isLocalMedia = false
    /**
     * Starts as the given path and is replaced by a local file path after a download, or when
     * navigation lands on an item that is already downloaded.
     */
    private var currentPath = path
    /**
     * Keeps the list URL of the current item even when currentPath points at a local copy, so the
     * item can still be found in pathList.
     */
    private var currentPathUrl = pathUrl
    private var currentDate = date
    private lateinit var viewFullscreenButton: ImageView
    /**
     * Set just before a landscape button rotates back to portrait; onConfigurationChanged then
     * runs the recorded action, and onDelete/onShareOrDownload reset it so a later rotation does
     * not repeat it.
     */
    private var screenChangeDone = -1 //全屏操作等于1为删除文件，等于2为分享/下载

    /**
     * Returns the index of the last matching entry, because the loop does not stop at the first
     * hit; -1 means nothing matched.
     */
    private fun getMediaPathIndex(path:String): Int {
        var index = -1
        for (i in 0 until pathList.size) {
            // Matching either value covers downloaded items. For example, after a download
            // currentPath is a local file that equals no mediaItemUrl, but currentPathUrl still
            // equals the entry's URL.
            if (pathList[i].mediaItemUrl == path || pathList[i].mediaItemUrl == currentPathUrl) {
                index = i
            }
        }
        return index
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // The dialog uses the AppTheme2 style rather than the default dialog theme.
        return Dialog(requireContext(), R.style.AppTheme2)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // DialogFragment has already created the dialog by this point, so Back presses can be
        // routed to onKey.
        dialog?.setOnKeyListener(this)
        return inflater.inflate(R.layout.activity_exo_video_player, container, false)
    }

    override fun onLoadAlbumCallback(list: List<MediaItem>, page: Int) {
        TODO("Not yet implemented")
    }

    /**
     * This fragment is passed to the delegate's delete calls; the dialog closes after forwarding,
     * whatever the success list holds.
     */
    override fun onDeleteCallback(path: List<String>, success: List<String>) {
        callback.onDeleteCallback(path, success)
        dismiss()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        dialog?.window?.navigationBarColor = resources.getColor(R.color.colorPrimaryDark)


        requireView().findViewById<ImageView>(R.id.viewClose).setOnClickListener {
            dismiss()
        }

        Log.d("123->","path=${path}")

        // The frame is fixed at 16:9, and player events go to playerEvent. With an empty starting
        // path no player is built.
        if (currentPath.isNotEmpty()) {
            val frameLayout:AspectRatioFrameLayout? =  view.findViewById(R.id.exo_content_frame)
            frameLayout?.setAspectRatio(16f/9f)
            val textureView = NiceTextureView(requireContext())
            val styledPlayerView : StyledPlayerView = requireView().findViewById<StyledPlayerView>(R.id.viewPlayer)
            exoSimplePlayer = ExoSimplePlayer(styledPlayerView, playerEvent, textureView)
            exoSimplePlayer.setSource(currentPath)
            exoSimplePlayer.play()


        }
        // Passing false sets labels, icons and isLocalMedia without restarting the source that was
        // just started.
        refreshView(false)
        setPageTitle(currentDate)
        requireView().findViewById<ImageView>(R.id.viewDelete)
            .setOnClickListener { onDelete() }

        viewFullscreenButton =
            view.findViewById(R.id.exo_fullscreen) as ImageView

        viewFullscreenButton.visibility = View.VISIBLE
        playPauseButton = view.findViewById(R.id.exo_play_pause) as ImageView
        playPauseButton.setImageResource(R.drawable.selector_exo_play_pause)

        viewFullscreenButton.setOnClickListener {
            // Toggles on the requested orientation, not on the isFullscreen field.
            onClickFullScreenListener(!isFullScreen())
        }

        // This button is visible only in landscape, so the toggle requests portrait; the delete
        // then runs from onConfigurationChanged once the rotation arrives.
        requireView().findViewById<ImageView>(R.id.viewDeleteLand).setOnClickListener {
            screenChangeDone = SCREEN_CHANGE_DELETE
            onClickFullScreenListener(!isFullScreen())
        }

        requireView().findViewById<LinearLayout>(R.id.viewButtonDownloadShare)
            .setOnClickListener {
            onShareOrDownload()
        }

        // Works the same way as the landscape delete button, but the share or download starts
        // after the return to portrait.
        requireView().findViewById<ImageView>(R.id.viewDownloadShareLand).setOnClickListener {
            screenChangeDone = SCREEN_CHANGE_SHARE_DOWNLOAD
            onClickFullScreenListener(!isFullScreen())
        }

        requireView().findViewById<ImageView>(R.id.bt_shot)
            .setOnClickListener { onShotImage() }

        requireView().findViewById<ImageView>(R.id.viewShotLand).setOnClickListener {
            onShotImage()
        }

        initPlayerViewListener()

    }

    /**
     * A time of 0 leaves the title as it is. For example, TIME_FORMAT_FOUR shows the time in
     * day.month.year order.
     */
    private fun setPageTitle(time:Long) {
        if (time != 0L) {
            val format: SimpleDateFormat?
            val fmt = App.sInstance.currentTimeFormat
            // time format codes as stored in the app settings
            format = when (fmt) {
                // Uses the system's own date pattern.
                TIME_FORMAT_DEFAULT -> SimpleDateFormat(App.sInstance.getSystemDefaultDateFormat())
                TIME_FORMAT_ONE -> SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
                TIME_FORMAT_TWO -> SimpleDateFormat("yyyy/MM/dd HH:mm:ss")
                TIME_FORMAT_THREE -> SimpleDateFormat("MM/dd/yyyy HH:mm:ss")
                TIME_FORMAT_FOUR -> SimpleDateFormat("dd.MM.yyyy HH:mm:ss")
                TIME_FORMAT_FIVE -> SimpleDateFormat("dd/MM/yyyy HH:mm:ss")
                else -> null
            }

            requireView().findViewById<TextView>(R.id.viewTextTitle).text =
                format?.format(time).toString()

        }
    }

    override fun onPause() {
        super.onPause()
        // Paused, not stopped: a stopped player would need preparing again before play does anything.
        exoSimplePlayer.pause()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Pairs with the player's creation in onViewCreated.
        exoSimplePlayer.release()
    }

    private fun onDelete() {
        screenChangeDone = -1

        // Paused only: a cancelled confirmation leaves the video ready to play on.
        exoSimplePlayer.pause()
        // The chosen branch depends on whether currentPath contains the marker string
        // "ZSCameraFile".
        AlertDialog.Builder(requireContext())
            .setMessage(R.string.case_ui_core_delete_file_tips)
            .setNegativeButton(android.R.string.cancel, null)
            .setPositiveButton(android.R.string.ok) { _, _ ->
                if (currentPath.contains("ZSCameraFile")) {
                    // For a remote album, only the remote copy is deleted, identified by
                    // currentPathUrl, and only when that URL is non-empty and lacks the marker.
                    if (callback is RemoteAlbumPageDelegate.Callback) {
                        if (currentPathUrl.isNotEmpty() && !currentPathUrl.contains("ZSCameraFile")) {
                            delegate.delete(listOf(currentPathUrl.replace("http://$API_HOST_IP_HISI/","")), this)
                        }
                    } else {
                        // On Android 11 and later, a local item is deleted through its content URI
                        // from pathList; if that URI is null, nothing is deleted and no callback
                        // arrives.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                            val index = getMediaPathIndex(currentPath)
                            val uri = pathList[index].mediaItemUri
                            uri?.let { contentUri ->
                                delegate.deleteByUri(requireActivity(),
                                    listOf(contentUri), listOf(currentPath),
                                    this
                                )
                            }

                        } else {
                            delegate.delete(listOf(currentPath), this)
                        }
                    }
                } else {
                    delegate.delete(listOf(currentPath.replace("http://$API_HOST_IP_HISI/","")), this)
                }
            }
            .show()
    }

    private fun onShotImage() {
        // The spinner stays visible until the capture coroutine hides it.
        val progressBar = requireView().findViewById<ProgressBar>(R.id.loadProgress)
        progressBar.visibility = View.VISIBLE
        // Captures on the IO dispatcher. The extra 500 ms keeps the spinner visible, and an empty
        // returned path counts as failure. The work ends with the view.
        viewLifecycleOwner.lifecycleScope.launch(Dispatchers.IO) {
            val imagePath = exoSimplePlayer.shotImage(MediaStorage.getMediaDirectory(MediaStorage.DIRECTORY_TYPE_SNAP).absolutePath)
            delay(500)
            withContext(Dispatchers.Main) {
                val progressBar = requireView().findViewById<ProgressBar>(R.id.loadProgress)
                progressBar.visibility = View.GONE
                if (imagePath != "") {
                    Toast.makeText(requireContext(),R.string.shot_image_save_local, Toast.LENGTH_SHORT).show()
                } else {
                    Toast.makeText(requireContext(),R.string.shot_image_save_local_failed, Toast.LENGTH_SHORT).show()
                }
            }
        }

    }

    /**
     * Local media opens a share sheet. Remote media stops playback and downloads into the
     * directory that matches pageId.
     */
    private fun onShareOrDownload() {
        screenChangeDone = -1


        if (isLocalMedia) {
            share()
        } else {
            //download
            exoSimplePlayer.stop()
                // Any page id not listed gives -1; getLocalPath and isDownloaded use the same
                // mapping and must be kept in step with it.
                val mediaType = when(pageId) {
                R.string.cam_snap -> MediaStorage.DIRECTORY_TYPE_SNAP
                R.string.cam_emergency -> MediaStorage.DIRECTORY_TYPE_EMERGENCY
                R.string.cam_parking -> MediaStorage.DIRECTORY_TYPE_PARK
                R.string.cam_playback -> MediaStorage.DIRECTORY_TYPE_PLAYBACK
                else -> -1
            }
            val downloader = DownloaderDialog(requireActivity(),MediaStorage.getMediaDirectory(mediaType))
            val infoList = ArrayList<DownloadInfo>()
            // The file name is the last path segment, so ".../dir/clip.mp4" gives "clip.mp4"; it
            // must match the name getLocalPath builds later.
            val fileName = currentPath.split("/").last()
            val info = DownloadInfo(currentPath,fileName)
            infoList.add(info)

            Log.d("123-->", "下载Type:${mediaType} path=${info.url} fileName=${info.fileName}")
            downloader.show(infoList, object:
                DownloaderDialog.Event {
                override fun onDownloadSuccess(paths: List<String>) {
                    // Pointing currentPath at the local copy makes refreshView treat the item as
                    // local: playback restarts from the file and the button changes to share. A
                    // remote callback receives the paths list as both of its arguments.
                    currentPath = getLocalPath(pageId, info.fileName)
                    if (callback is  RemoteAlbumPageDelegate.Callback) {
                        callback.onDownloadCallback(paths,paths)
                    }
                    refreshView()
                }

                override fun onComplete() {

                }

            })
        }
    }

    /**
     * autoPlay restarts the player on currentPath; pausing first stops the old source before the
     * new one is set.
     */
    private fun refreshView(autoPlay:Boolean = true) {
        isLocalMedia = !currentPath.contains("http://")
        if (autoPlay) {
            exoSimplePlayer.pause()
            exoSimplePlayer.setSource(currentPath)
            exoSimplePlayer.play()
        }
        requireView().findViewById<TextView>(R.id.viewDownloadShare)
            .text = if (isLocalMedia) resources.getString(R.string.share_text) else resources.getString(R.string.download_text)
        requireView().findViewById<ImageView>(R.id.iconActionDownloadShare).setImageResource(if (isLocalMedia) R.drawable.share_blue else R.drawable.download_blue)
        requireView().findViewById<ImageView>(R.id.viewDownloadShareLand).setImageResource(
            if (
            isLocalMedia) {
                R.drawable.share_landscape
            } else {
                R.drawable.download_landscape
            }
        )
        // Delete button visibility follows the requested orientation, matching what setFullScreen
        // sets.
        requireView().findViewById<ImageView>(R.id.viewDelete).visibility = if(isFullScreen()) ViewGroup.GONE else ViewGroup.VISIBLE
        requireView().findViewById<ImageView>(R.id.viewDeleteLand).visibility = if(isFullScreen()) ViewGroup.VISIBLE else ViewGroup.GONE

    }

    private fun share() {
        val type =  if (currentPath.endsWith(".MP4",true)
            ||currentPath.endsWith(".ts",true)
            ||currentPath.endsWith(".mov",true)
        )
            "video/*" else "image/*"
        val builder = ShareCompat.IntentBuilder.from(requireActivity()).setType(type)
        // If no content URI can be made for the path, the method returns without sharing.
        val uri = MediaIntentHelper.getUri(requireContext(), currentPath) ?: return
        builder.addStream(uri)
        startActivity(builder.intent)
    }

    /**
     * Maps pageId to a storage directory and builds the local path of the file there.
     */
    fun getLocalPath(pageId:Int, fileName:String):String {
        val type = when(pageId) {
            R.string.cam_snap -> MediaStorage.DIRECTORY_TYPE_SNAP
            R.string.cam_emergency -> MediaStorage.DIRECTORY_TYPE_EMERGENCY
            R.string.cam_parking -> MediaStorage.DIRECTORY_TYPE_PARK
            R.string.cam_playback -> MediaStorage.DIRECTORY_TYPE_PLAYBACK
            else -> -1
        }
        return MediaStorage.getPath(type, fileName)
    }

    /**
     * In landscape, Back requests portrait and consumes the key. Otherwise it returns false, so
     * the dialog handles Back itself. The down and up events both match here.
     */
    override fun onKey(dialog: DialogInterface?, keyCode: Int, event: KeyEvent?): Boolean {
        var handled = false
        if (keyCode == KeyEvent.KEYCODE_BACK
            &&requireActivity().requestedOrientation == ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE) {
            onClickFullScreenListener(false)
            handled = true
        }

        return handled
    }

    /**
     * Runs after a requested rotation takes effect. The layout is switched first, so a pending
     * delete or share/download starts from the portrait layout.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)

        setFullScreen(newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE)

        when(screenChangeDone) {
            SCREEN_CHANGE_DELETE -> onDelete()
            SCREEN_CHANGE_SHARE_DOWNLOAD -> onShareOrDownload()
        }
    }

    /**
     * Switches window flags, player size and which set of buttons (portrait or landscape) is
     * visible.
     */
    private fun setFullScreen(isFullScreen:Boolean) {
        val layoutParams = requireView().findViewById<StyledPlayerView>(R.id.viewPlayer).layoutParams
        val dm = DisplayMetrics()
        requireActivity().windowManager.defaultDisplay.getMetrics(dm)
        if (isFullScreen) {
            val attr = dialog?.window?.attributes
            // The attributes are changed on a copy and then assigned back, so the window applies
            // the new flags.
            attr?.let { it.flags = it.flags or WindowManager.LayoutParams.FLAG_FULLSCREEN }
            dialog?.window?.attributes = attr
            dialog?.window?.addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS)
            val decorView = dialog?.window?.decorView
            // Hides the navigation bar in immersive mode; a swipe from the edge brings it back.
            val uiOptions = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_IMMERSIVE
            decorView?.systemUiVisibility = uiOptions
            layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT
            layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT
        } else {
            val attr = dialog?.window?.attributes;
            attr?.let { it.flags = it.flags and WindowManager.LayoutParams.FLAG_FULLSCREEN.inv() }
            dialog?.window?.attributes = attr;
            dialog?.window?.clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS)
            val decorView = dialog?.window?.decorView
            val uiOptions = View.SYSTEM_UI_FLAG_VISIBLE
            decorView?.systemUiVisibility = uiOptions;
            // A height of 0 together with "H,16:9" lets ConstraintLayout compute the height from
            // the width; for example, 1080 px wide gives about 608 px tall.
            layoutParams.height = 0
            layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT
            (layoutParams as ConstraintLayout.LayoutParams).dimensionRatio =  "H,16:9"

        }

        // Assigning the params back makes the player view lay itself out again.
        requireView().findViewById<StyledPlayerView>(R.id.viewPlayer).layoutParams = layoutParams

        requireView().findViewById<ImageView>(R.id.viewClose).visibility = if (isFullScreen) ViewGroup.GONE else ViewGroup.VISIBLE

        requireView().findViewById<TextView>(R.id.viewTextTitle).visibility = if (isFullScreen) ViewGroup.GONE else ViewGroup.VISIBLE
        requireView().findViewById<ImageView>(R.id.viewDelete).visibility = if (isFullScreen) ViewGroup.GONE else ViewGroup.VISIBLE
        requireView().findViewById<ImageView>(R.id.viewDeleteLand).visibility = if (isFullScreen) ViewGroup.VISIBLE else ViewGroup.GONE

        requireView().findViewById<LinearLayout>(R.id.viewButtonDownloadShare).visibility = if (isFullScreen) ViewGroup.GONE else ViewGroup.VISIBLE
        requireView().findViewById<ImageView>(R.id.viewShotLand).visibility = if (isFullScreen) ViewGroup.VISIBLE else ViewGroup.GONE
        requireView().findViewById<ImageView>(R.id.viewDownloadShareLand).visibility = if (isFullScreen) ViewGroup.VISIBLE else ViewGroup.GONE

        viewFullscreenButton.isSelected = isFullScreen
    }

    /**
     * Reads the requested orientation, so it reports the new target right after
     * onClickFullScreenListener, before the configuration change arrives.
     */
    private fun isFullScreen():Boolean {
        return requireActivity().requestedOrientation == ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
    }

    /**
     * Only requests the orientation and swaps the icon and resize mode: FILL in landscape,
     * FIXED_WIDTH in portrait. The rest of the layout waits for onConfigurationChanged.
     */
    private fun onClickFullScreenListener(isFullscreen: Boolean) {
        requireActivity().requestedOrientation = if (isFullscreen) ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE else ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT
        viewFullscreenButton.setImageResource(if (isFullscreen) R.drawable.exo_controls_fullscreen_exit else R.drawable.ic_fullscreen_white_24dp)
        requireView().findViewById<StyledPlayerView>(R.id.viewPlayer).setResizeMode(if (isFullscreen) AspectRatioFrameLayout.RESIZE_MODE_FILL else AspectRatioFrameLayout.RESIZE_MODE_FIXED_WIDTH)


    }

    /**
     * Only onPlayStatus acts: it keeps the custom play button icon in step with the player's
     * state.
     */
    private val playerEvent = object : ExoSimplePlayer.Event {
        override fun onPrepareComplete(error: Boolean) {
        }

        override fun onPrepare() {
        }

        override fun onPlayStatus(play: Boolean, end: Boolean) {

            if (play) {
                requireView().findViewById<ImageView>(R.id.playerPlayView)
                    .setImageResource(R.drawable.player_pause)
            } else {
                requireView().findViewById<ImageView>(R.id.playerPlayView)
                    .setImageResource(R.drawable.player_play)
            }
        }
    }

    /**
     * Wires the custom play/pause, previous and next buttons, which work on pathList indexes.
     */
    private fun initPlayerViewListener() {
        requireView().findViewById<ImageView>(R.id.playerPlayView).setOnClickListener {
            // The icon is set here as well, so it changes at once without waiting for
            // onPlayStatus.
            if (exoSimplePlayer.isPlaying()) {
                exoSimplePlayer.pause()
                requireView().findViewById<ImageView>(R.id.playerPlayView)
                    .setImageResource(R.drawable.player_play)
            } else {
                exoSimplePlayer.play()
                requireView().findViewById<ImageView>(R.id.playerPlayView)
                    .setImageResource(R.drawable.player_pause)
            }
        }

        requireView().findViewById<ImageView>(R.id.playerPreviousView).setOnClickListener {
            val index = getMediaPathIndex(currentPath)
            // This check covers both the first item (0) and an item that was not found (-1).
            if (index <= 0) {
                Toast.makeText(requireContext(),R.string.text_no_previous_video, Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }

            val videoItem = pathList[index-1]
            currentPathUrl = videoItem.mediaItemUrl
            // A copy already saved in the page's directory is preferred over streaming the URL.
            currentPath = if (isDownloaded(pageId, videoItem.mediaItemFileName)) getLocalPath(pageId, videoItem.mediaItemFileName) else videoItem.mediaItemUrl
            currentDate = videoItem.mediaItemTime
            refreshView()
            setPageTitle(currentDate)
        }
        requireView().findViewById<ImageView>(R.id.playerNextView).setOnClickListener {
            val length = pathList.size
            val index = getMediaPathIndex(currentPath)
            // With an empty list, length-1 is -1, so the toast is shown. An unmatched item (-1) in
            // a non-empty list moves to entry 0.
            if (index >= length-1) {
                Toast.makeText(requireContext(),R.string.text_no_next_video, Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }

            val videoItem = pathList[index+1]
            currentPathUrl = videoItem.mediaItemUrl
            currentPath = if (isDownloaded(pageId,videoItem.mediaItemFileName)) getLocalPath(pageId, videoItem.mediaItemFileName) else videoItem.mediaItemUrl
            currentDate = videoItem.mediaItemTime
            refreshView()
            setPageTitle(currentDate)
        }
    }

    /**
     * Checks whether the file already exists in the directory that matches pageId.
     */
    private fun isDownloaded(pageId: Int, fileName:String):Boolean {
        val type = when (pageId) {
            R.string.cam_snap -> MediaStorage.DIRECTORY_TYPE_SNAP
            R.string.cam_emergency -> MediaStorage.DIRECTORY_TYPE_EMERGENCY
            R.string.cam_parking -> MediaStorage.DIRECTORY_TYPE_PARK
            R.string.cam_playback -> MediaStorage.DIRECTORY_TYPE_PLAYBACK
            else -> -1
        }

        return MediaStorage.exists(type, fileName)
    }

    /**
     * Values stored in screenChangeDone and dispatched in onConfigurationChanged.
     */
    companion object {
        const val SCREEN_CHANGE_DELETE = 1
        const val SCREEN_CHANGE_SHARE_DOWNLOAD = 2
    }

}
