/*
 * Shows one album video in a full-window dialog and plays it with NiceVideoPlayer and a
 * TxVideoPlayerController. It lets the user delete, download or share the video, capture a frame,
 * step to the neighbouring item in pathList and, on multi-camera cases, switch to the other
 * camera's file. The mutable currentPath, currentPathUrl and currentDate hold the item on screen;
 * every action reads them, and the navigation and download handlers rewrite them. Landscape
 * buttons first rotate the activity and store the wanted action in screenChangeDone, and
 * onConfigurationChanged runs it after the layout switch. Once playback is prepared, GPS records
 * are read from the local file and a one-second coroutine loop moves the map marker along with the
 * playback position.
 */
package cn.renvofen.zs

import android.app.Dialog
import android.content.DialogInterface
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.os.Build
import android.os.Bundle
import android.os.Handler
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
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope

import cn.renvofen.caeuicore.TIME_FORMAT_DEFAULT
import cn.renvofen.caeuicore.TIME_FORMAT_FIVE
import cn.renvofen.caeuicore.TIME_FORMAT_FOUR
import cn.renvofen.caeuicore.TIME_FORMAT_ONE
import cn.renvofen.caeuicore.TIME_FORMAT_THREE
import cn.renvofen.caeuicore.TIME_FORMAT_TWO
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
import m.mifan.ui.widget.PressImageView

import com.bumptech.glide.Glide
import com.solnevo.camera.gpsparser.GPSParser
import com.solnevo.camera.gpsparser.GpsInfo
import com.renvofen.dashcamplayer.gps.MapManager
import com.xiao.nicevideoplayer.NiceVideoPlayer
import com.xiao.nicevideoplayer.NiceVideoPlayerManager
import com.xiao.nicevideoplayer.TxVideoPlayerController

import java.io.File
import java.io.IOException
import java.io.RandomAccessFile
import java.text.SimpleDateFormat

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import m.mifan.acase.core.CaseManager
import m.mifan.acase.core.downloader.DownloaderDialog
import m.mifan.acase.hisi.API_HOST_IP_HISI
import m.mifan.acase.mstare.API_HOST_IP_MS

/**
 * The delegate performs deletes and the callback receives delete and download results, while
 * pathList drives previous and next. path and pathUrl seed currentPath and currentPathUrl. pageId
 * is a string resource id of the album page and picks the storage directory for downloads. The
 * fragment passes itself to the delegate as the delete callback, so onDeleteCallback forwards the
 * results and closes the dialog.
 */
class HISIVideoPlayerFragment(
  private val delegate: AlbumPageDelegate,
  private var path: String,
  private var pathUrl: String,
  private val pageId: Int,
  private val date: Long,
  private val callback: AlbumPageDelegate.Callback,
  private val pathList: List<MediaItem>,
  private val isLocalAlbum: Boolean = false
) :
  DialogFragment(),
  AlbumPageDelegate.Callback,
  DialogInterface.OnKeyListener,
  TxVideoPlayerController.OnClickFullScreenListener,
  TxVideoPlayerController.OnPlayStateChangeListener,
  TxVideoPlayerController.OnTopBottomViewVisibleListener {
  //-1 未操作，1 删除,2 全屏下载
  private var isLocalMedia = false
  /**
   * Holds SCREEN_CHANGE_DELETE, SCREEN_CHANGE_SHARE_DOWNLOAD or -1. The landscape buttons set it
   * before rotating, and onConfigurationChanged reads it afterwards. onDelete and
   * onShareOrDownload reset it to -1, so a later rotation does not repeat the action.
   */
  private var screenChangeDone = -1
  /**
   * The item on screen, either a local file path or an http URL; refreshView derives isLocalMedia
   * from it.
   */
  private var currentPath = path
  private var currentFileName = ""
  /**
   * URL of the item on screen as listed in pathList. It is kept apart because currentPath becomes
   * a local path after a download, and getMediaPathIndex still matches by this URL.
   */
  private var currentPathUrl = pathUrl
  private var currentDate = date
  var isIjk = true
  /**
   * Handle of the GPS polling coroutine started by startGpsInfoParse. It is cancelled before a new
   * loop starts, by stopGpsInfoParse, and in onDestroy.
   */
  private var lastExecuteJob: Job? = null
  private var mapDelegate: MapDelegate? = null
  /**
   * Set by startGpsInfoParse to true when at least one non-empty record lies before the current
   * playback position.
   */
  private var processGpsInfoReady = false
  /**
   * GPS records of the current video, in file order. Record i is matched to the playback fraction
   * i/size of the duration. loadVideoGps or fileParserGps fills the list, and fileParserGps
   * empties it when every record has a zero coordinate.
   */
  internal val gpsModels = mutableListOf<GpsInfo>()
  /**
   * Scans the whole list and returns the last index whose mediaItemUrl equals the given path or
   * currentPathUrl, or -1 when none does. Because currentPathUrl is also compared, an item whose
   * currentPath is now a local download is still found by its URL.
   */
  private fun getMediaPathIndex(path: String): Int {
    var index = -1
    for (i in pathList.indices){
      if (pathList[i].mediaItemUrl == path || pathList[i].mediaItemUrl == currentPathUrl){
        index = i
      }
    }
    return index
  }
  /**
   * Builds a plain Dialog styled with R.style.AppTheme2 in place of DialogFragment's default
   * dialog theme.
   */
  override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
    return Dialog(requireContext(), R.style.AppTheme2)
  }
  override fun onCreateView(
    inflater: LayoutInflater, container: ViewGroup?,
    savedInstanceState: Bundle?
  ): View? {
    // Registers the fragment as the key listener, so Back reaches onKey, which leaves fullscreen
    // before the dialog can close.
    dialog?.apply {
      setOnKeyListener(this@HISIVideoPlayerFragment)
    }
    return inflater.inflate(R.layout.activity_hisi_video_player, container, false)
  }
  override fun onLoadAlbumCallback(list: List<MediaItem>, page: Int) {
    TODO("Not yet implemented")
  }
  /**
   * The delegate calls this after a delete; the results go on to the page callback, and the player
   * closes whatever the outcome.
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
    Log.d("123->", "path=$path")
    if (currentPath.isNotEmpty()) {
      requireView().findViewById<NiceVideoPlayer>(R.id.viewPlayer).setPlayerType(NiceVideoPlayer.TYPE_IJK)
      requireView().findViewById<NiceVideoPlayer>(R.id.viewPlayer)
        .setContentView(requireView().findViewById(R.id.playerParentView))
      // Registers this player with the manager, so the releaseNiceVideoPlayer call in onStop
      // releases it.
      NiceVideoPlayerManager.instance().setCurrentNiceVideoPlayer(requireView().findViewById(R.id.viewPlayer))
      requireView().findViewById<NiceVideoPlayer>(R.id.viewPlayer).setUp(currentPath, null)
      val controller = TxVideoPlayerController(requireActivity())
      // The title is the last path segment, e.g. .../mnt/mmc/a/CLIP01.MP4 gives CLIP01.MP4.
      controller.setTitle(currentPath.split("/").last())
      controller.setLenght(98000)
      controller.setOnClickFullScreenListener(this)
      controller.setOnTopBottomViewVisibleListener(this)
      controller.setOnPlayStateChangeListener(this)
      // A local ZSCameraFile path serves as its own cover. Any other path gets a thumb prefix
      // inserted, e.g. .../mnt/mmc/x.MP4 becomes .../thumb/mnt/mmc/x.MP4.
      val thumb = if (currentPath.contains("ZSCameraFile")) currentPath else
        currentPath.replace("mnt/mmc", "thumb/mnt/mmc")
      // Glide bound to the fragment ties the thumbnail load to the fragment's lifecycle.
      Glide.with(this@HISIVideoPlayerFragment).load(thumb).into(controller.imageView())
      requireView().findViewById<NiceVideoPlayer>(R.id.viewPlayer).setController(controller)
      requireView().findViewById<NiceVideoPlayer>(R.id.viewPlayer).start()
    }
    // The switch button appears only for cases with more than one camera and paths on the
    // API_HOST_IP_MS host; refreshView below recomputes this for the orientation.
    if (CaseManager.activeCase.camNum > 1 && currentPath.contains(API_HOST_IP_MS, true)) {
      requireView().findViewById<PressImageView>(R.id.viewSwitchShot)
        .apply { visibility = View.VISIBLE }
    }
    // Sets isLocalMedia, which the download and share handlers below read, and sets the button
    // icons and visibilities for the current orientation.
    refreshView()
    setPageTitle(currentDate)
    //切换摄像头
    requireView().findViewById<PressImageView>(R.id.viewSwitchShot).setOnClickListener {
      if (currentPath.contains(API_HOST_IP_MS, true)){
        // Maps the path to the other camera's file. ch0 with F. becomes ch1 with R. and back, e.g.
        // .../ch0/CLIP_F.MP4 becomes .../ch1/CLIP_R.MP4. Otherwise /reardir is removed if present,
        // or inserted after the host if absent.
        val otherCameraPath: String = if (currentPath.contains("ch0", true) && currentPath.contains("F.", true)){
          currentPath.replace("ch0","ch1").replace("F.", "R.")
        }else if (currentPath.contains("ch1", true) && currentPath.contains("R.",true)){
          currentPath.replace("ch1","ch0").replace("R.","F.")
        }else if (currentPath.contains("reardir", true)){
          currentPath.replace("/reardir", "")
        }else{
          currentPath.replace(API_HOST_IP_MS,"$API_HOST_IP_MS/reardir")
        }
        // Stops and releases the old stream before setUp points the player at the other file.
        requireView().findViewById<NiceVideoPlayer>(R.id.viewPlayer)
          .releaseStop()
        requireView().findViewById<NiceVideoPlayer>(R.id.viewPlayer)
          .playerController.setTitle(currentPath.split("/").last())
        val thumb = if (currentPath.contains("ZSCameraFile")) currentPath else
          currentPath.replace(API_HOST_IP_MS, "$API_HOST_IP_MS/thumb")
        Glide.with(this@HISIVideoPlayerFragment).load(thumb).into(requireView().findViewById<NiceVideoPlayer>(R.id.viewPlayer).playerController.imageView())
        requireView().findViewById<NiceVideoPlayer>(R.id.viewPlayer).setUp(otherCameraPath, null)
        requireView().findViewById<NiceVideoPlayer>(R.id.viewPlayer).start()
        // Only now does currentPath name the other camera's file, so a second tap maps it back.
        currentPath = otherCameraPath
      }
    }
    //切换镜头
    requireView().findViewById<PressImageView>(R.id.viewSwitchShotLand).setOnClickListener {
      // Same camera mapping as the portrait switch button, for the fullscreen layout.
      if (currentPath.contains(API_HOST_IP_MS, true)){
        val otherCameraPath: String = if (currentPath.contains("ch0", true) && currentPath.contains("F.", true)){
          currentPath.replace("ch0","ch1").replace("F.", "R.")
        }else if (currentPath.contains("ch1", true) && currentPath.contains("R.",true)){
          currentPath.replace("ch1","ch0").replace("R.","F.")
        }else if (currentPath.contains("reardir", true)){
          currentPath.replace("/reardir", "")
        }else{
          currentPath.replace(API_HOST_IP_MS,"$API_HOST_IP_MS/reardir")
        }
        requireView().findViewById<NiceVideoPlayer>(R.id.viewPlayer)
          .releaseStop()
        requireView().findViewById<NiceVideoPlayer>(R.id.viewPlayer)
          .playerController.setTitle(currentPath.split("/").last())
        val thumb = if (currentPath.contains("ZSCameraFile")) currentPath else
          currentPath.replace("mnt/mmc", "thumb/mnt/mmc")
        Glide.with(this@HISIVideoPlayerFragment).load(thumb)
          .into(requireView().findViewById<NiceVideoPlayer>(R.id.viewPlayer).playerController.imageView())
        requireView().findViewById<NiceVideoPlayer>(R.id.viewPlayer).setUp(otherCameraPath, null)
        requireView().findViewById<NiceVideoPlayer>(R.id.viewPlayer).start()
        currentPath = otherCameraPath
      }
    }
    //删除按钮
    requireView().findViewById<PressImageView>(R.id.viewDelete).setOnClickListener {
      onDelete()
    }
    //删除按钮
    requireView().findViewById<ImageView>(R.id.viewDeleteLand).setOnClickListener {
      // Landscape delete does not delete at once. It records the action and toggles the
      // orientation, and onConfigurationChanged calls onDelete after the layout has switched.
      screenChangeDone = SCREEN_CHANGE_DELETE
      onClickFullScreenListener(!requireView().findViewById<NiceVideoPlayer>(R.id.viewPlayer).isFullScreen())
    }
    //下载/分享按钮
    requireView().findViewById<PressImageView>(R.id.viewButtonDownloadShare).setOnClickListener {
      onShareOrDownload()
    }
    //下载/分享按钮
    requireView().findViewById<PressImageView>(R.id.viewDownloadShareLand).setOnClickListener {
      // A local file needs no download, so only a toast appears and no rotation happens.
      if (isLocalMedia) {
        requireContext().toast(R.string.downloaded_text)
        return@setOnClickListener
      }
      // Like landscape delete: the action is deferred until onConfigurationChanged runs after the
      // rotation.
      screenChangeDone = SCREEN_CHANGE_SHARE_DOWNLOAD
      onClickFullScreenListener(!requireView().findViewById<NiceVideoPlayer>(R.id.viewPlayer).isFullScreen())
    }
    requireView().findViewById<PressImageView>(R.id.bt_shot).setOnClickListener {
      onShotImage()
    }
    requireView().findViewById<PressImageView>(R.id.viewShotLand).setOnClickListener {
      onShotImage()
    }
    // Reloads the map over mobile data; see refreshMap.
    requireView().findViewById<TextView>(R.id.viewDownloadOfflineMap).setOnClickListener {
      refreshMap()
    }
    initPlayerViewListener()
    requireView().findViewById<ImageView>(R.id.viewIconMap).setOnClickListener {
      // The map layer can be opened by hand here; onGpsEnable also shows it when a file has GPS.
      requireView().findViewById<ConstraintLayout>(R.id.mapLy).visibility = View.VISIBLE
    }
    requireView().findViewById<ImageView>(R.id.viewMapClose).setOnClickListener {
      requireView().findViewById<ConstraintLayout>(R.id.mapLy).visibility = View.GONE
    }
  }
  private fun setPageTitle(time: Long) {
    // Zero means no time is known, and the title keeps its laid-out text.
    if (time != 0L) {
      // 时间格式编号对应的日期格式
      val format = when (App.sInstance.currentTimeFormat) {
        TIME_FORMAT_DEFAULT -> SimpleDateFormat(App.sInstance.getSystemDefaultDateFormat())
        TIME_FORMAT_ONE -> SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
        TIME_FORMAT_TWO -> SimpleDateFormat("yyyy/MM/dd HH:mm:ss")
        TIME_FORMAT_THREE -> SimpleDateFormat("MM/dd/yyyy HH:mm:ss")
        TIME_FORMAT_FOUR -> SimpleDateFormat("dd.MM.yyyy HH:mm:ss")
        TIME_FORMAT_FIVE -> SimpleDateFormat("dd/MM/yyyy HH:mm:ss")
        else -> null
      }
      requireView().findViewById<TextView>(R.id.viewTextTitle).text = format?.format(time).toString()
    }
  }
  override fun onPause() {
    super.onPause()
    // Releasing on pause stops playback when the dialog goes to the background; playing again
    // needs a new setUp and start.
    if (requireView().findViewById<NiceVideoPlayer>(R.id.viewPlayer) != null) {
      requireView().findViewById<NiceVideoPlayer>(R.id.viewPlayer).release()
    }
  }
  private fun onDelete() {
    // Cleared first, so that when onConfigurationChanged calls this, a later rotation does not
    // raise a second delete prompt. Playback is released before the user is asked.
    screenChangeDone = -1
    requireView().findViewById<NiceVideoPlayer>(R.id.viewPlayer).release()
    AlertDialog.Builder(requireContext())
      .setMessage(R.string.case_ui_core_delete_file_tips)
      .setNegativeButton(android.R.string.cancel, null)
      .setPositiveButton(android.R.string.ok) { _, _ ->
        if (currentPath.contains("ZSCameraFile")) {
          // The item is a local ZSCameraFile copy. A remote album page deletes the camera's file
          // by its URL with the host prefix cut off; other pages delete the local file.
          if (callback is RemoteAlbumPageDelegate.Callback) {
            if (currentPathUrl.isNotEmpty() && !currentPathUrl.contains("ZSCameraFile")) {
              delegate.delete(
                listOf(currentPathUrl.replace("http://$API_HOST_IP_HISI/", "")),
                this@HISIVideoPlayerFragment
              )
            }
          } else {
            // From Android 11 (API 30) the file is deleted through its MediaStore uri from
            // pathList, and the activity is passed along. Older versions delete by path. A null
            // uri makes the confirm button do nothing.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R){
              val itemIndex = getMediaPathIndex(currentPath) //根据路径获取当前视频播放下标
              val uri = pathList[itemIndex].mediaItemUri
              if (uri != null) {
                delegate.deleteByUri(requireActivity(), listOf(uri),listOf(currentPath), this@HISIVideoPlayerFragment)
              }
            }else{
              delegate.delete(listOf(currentPath), this@HISIVideoPlayerFragment)
            }
          }

        } else {
          delegate.delete(
            listOf(currentPath.replace("http://$API_HOST_IP_HISI/", "")),
            this@HISIVideoPlayerFragment
          )
        }
      }
      .show()
  }
  private fun onShotImage() {
    val shotProgress = requireView().findViewById<ProgressBar>(R.id.loadProgress)
    shotProgress.visibility = View.VISIBLE
    // The 500 ms delay keeps the progress bar visible after the shot call returns. Shots are
    // stored in the snapshot directory. The player is looked up here, on the main thread, and the
    // work ends with the view.
    val player = requireView().findViewById<NiceVideoPlayer>(R.id.viewPlayer)
    // shotImage and the wait run on the IO dispatcher; the code switches back to Main for
    // showShotImageSavedNotice.
    viewLifecycleOwner.lifecycleScope.launch(Dispatchers.IO) {
      player.shotImage(MediaStorage.getMediaDirectory(MediaStorage.DIRECTORY_TYPE_SNAP).absolutePath)
      delay(500)
      withContext(Dispatchers.Main) {
        showShotImageSavedNotice()
      }
    }
  }
  private fun onShareOrDownload() {
    screenChangeDone = -1
    // Local media can only be shared, and only in the local album; a local file shown from a
    // remote page does nothing here.
    if (isLocalMedia) {
      if (!isLocalAlbum) {
        return
      }
      share()
    } else {
      requireView().findViewById<NiceVideoPlayer>(R.id.viewPlayer).release()
      // pageId picks the storage directory. Any other page gives -1, which is passed on to
      // MediaStorage unchanged.
      val type = when {
        pageId == R.string.cam_snap -> { MediaStorage.DIRECTORY_TYPE_SNAP }
        pageId == R.string.cam_emergency -> { MediaStorage.DIRECTORY_TYPE_EMERGENCY }
        pageId == R.string.cam_parking -> { MediaStorage.DIRECTORY_TYPE_PARK }
        pageId == R.string.cam_playback -> { MediaStorage.DIRECTORY_TYPE_PLAYBACK }
        else -> -1
      }
      DownloaderDialog(requireActivity(), MediaStorage.getMediaDirectory(type)).apply {
        // Downloads currentPath under its last path segment, e.g. .../CLIP01.MP4 is saved as
        // CLIP01.MP4.
        val downloadInfo = DownloadInfo(currentPath, currentPath.split("/").last())
        Log.d("123-->","下载Type:$type path=${downloadInfo.url} fileName=${downloadInfo.fileName}")
        show(listOf(downloadInfo), object : DownloaderDialog.Event {
          override fun onDownloadSuccess(paths: List<String>) {
            // After the download the player uses the local copy: currentPath becomes the saved
            // file, and refreshView recomputes isLocalMedia and the icons.
            currentPath = getLocalPath(pageId, downloadInfo.fileName)
            if (callback is RemoteAlbumPageDelegate.Callback) {
              callback.onDownloadCallback(paths, paths)
            }
            refreshView()
          }
          override fun onComplete() {
          }
        })
      }
    }
  }
  private fun refreshView() {
    isLocalMedia = !currentPath.contains("http://")
    requireView().findViewById<NiceVideoPlayer>(R.id.viewPlayer).setUp(currentPath, null)
    requireView().findViewById<PressImageView>(R.id.viewButtonDownloadShare).setImageResource(
      if (isLocalMedia && isLocalAlbum) R.drawable.share_blue else R.drawable.download_blue
    )
    requireView().findViewById<PressImageView>(R.id.viewDownloadShareLand).setImageResource(
      if (isLocalMedia && isLocalAlbum) R.drawable.share_landscape else R.drawable.download_landscape
    )
    // Each portrait and landscape button pair is chosen by isFullScreen, which reads the requested
    // orientation rather than the current one.
    requireView().findViewById<PressImageView>(R.id.viewDelete)
      .apply { visibility = if (!isFullScreen()) View.VISIBLE else View.GONE }
    requireView().findViewById<ImageView>(R.id.viewDeleteLand).apply {
      visibility = if (isFullScreen()) View.VISIBLE else View.GONE
    }

    if (CaseManager.activeCase.camNum > 1 && currentPath.contains(API_HOST_IP_MS, true)) {
      requireView().findViewById<PressImageView>(R.id.viewSwitchShot)
        .apply { visibility = if (!isFullScreen()) View.VISIBLE else View.GONE }
      requireView().findViewById<PressImageView>(R.id.viewSwitchShotLand)
        .apply { visibility = if (!isFullScreen()) View.GONE else View.VISIBLE }
    } else {
      requireView().findViewById<PressImageView>(R.id.viewSwitchShot)
        .apply { visibility = View.GONE }
      requireView().findViewById<PressImageView>(R.id.viewSwitchShotLand)
        .apply { visibility = View.GONE }
    }
  }
  private fun share() {
    val type = if (currentPath.endsWith(".MP4", true) || currentPath.endsWith(
        ".ts",
        true
      )
      || currentPath.endsWith(".mov", true)
    ) {
      "video/*"
    } else {
      "image/*"
    } // 设置分享内容的类型
    val builder = ShareCompat.IntentBuilder
      .from(requireActivity())
      .setType(type) // 设置分享内容的类型
    // If MediaIntentHelper returns no content uri, nothing is started.
    val uri = MediaIntentHelper.getUri(requireContext(), currentPath) ?: return
    builder.addStream(uri)
    startActivity(builder.intent)
  }
  /**
   * Path that a downloaded file of this page has in local storage. pageId maps to a directory the
   * same way in onShareOrDownload and isDownloaded, so the three must agree.
   */
  fun getLocalPath(pageId: Int, fileName: String): String {
    val type = when {
      pageId == R.string.cam_snap -> { MediaStorage.DIRECTORY_TYPE_SNAP }
      pageId == R.string.cam_emergency -> { MediaStorage.DIRECTORY_TYPE_EMERGENCY }
      pageId == R.string.cam_parking -> { MediaStorage.DIRECTORY_TYPE_PARK }
      pageId == R.string.cam_playback -> { MediaStorage.DIRECTORY_TYPE_PLAYBACK }
      else -> -1
    }
    return MediaStorage.getPath(type, fileName)
  }
  override fun onStop() {
    super.onStop()
    // Releases whichever player the manager holds, which is this one after onViewCreated
    // registered it.
    NiceVideoPlayerManager.instance().releaseNiceVideoPlayer()
  }
  override fun onKey(dialog: DialogInterface?, keyCode: Int, event: KeyEvent?): Boolean {
    // In fullscreen, Back leaves fullscreen and the key is consumed. Otherwise it falls through to
    // the dialog.
    if (keyCode == KeyEvent.KEYCODE_BACK && requireActivity().requestedOrientation == ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE) {
      onClickFullScreenListener(false)
      return true
    }
    return false
  }
  override fun onConfigurationChanged(newConfig: Configuration) {
    super.onConfigurationChanged(newConfig)
    // Lays out for the new orientation first, then runs any action a landscape button deferred in
    // screenChangeDone.
    setFullScreen(newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE)
    when (screenChangeDone) {
      SCREEN_CHANGE_DELETE -> {
        onDelete()
      }
      SCREEN_CHANGE_SHARE_DOWNLOAD -> {
        onShareOrDownload()
      }
    }
  }
  /**
   * Landscape adds FLAG_FULLSCREEN and FLAG_LAYOUT_NO_LIMITS and hides the navigation bar in
   * immersive mode; portrait undoes each of these, then both cases resize the player and swap the
   * button sets.
   */
  private fun setFullScreen(isFullScreen: Boolean) {
    val container = requireView().findViewById<NiceVideoPlayer>(R.id.viewPlayer)
    val containerParams = container.layoutParams
    val metrics = DisplayMetrics()
    requireActivity().windowManager.defaultDisplay.getMetrics(metrics)
    if (isFullScreen) {
      // apply edits the window's attributes object, and assigning it back hands the changed flags
      // to the window.
      dialog?.window?.apply {
        val lp = attributes
        lp.flags = lp.flags or WindowManager.LayoutParams.FLAG_FULLSCREEN
      }?.attributes = dialog?.window?.attributes
      dialog?.window?.addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS)

      dialog?.window?.decorView?.apply {
        systemUiVisibility = View.SYSTEM_UI_FLAG_IMMERSIVE or
            View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
      }
    } else {
      dialog?.window?.apply {
        val lp = attributes
        lp.flags = lp.flags.and(WindowManager.LayoutParams.FLAG_FULLSCREEN.inv())
      }?.attributes = dialog?.window?.attributes
      dialog?.window?.clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS)
      dialog?.window?.decorView?.apply {
        systemUiVisibility = View.SYSTEM_UI_FLAG_VISIBLE
      }
    }
    val player = requireView().findViewById<NiceVideoPlayer>(R.id.viewPlayer)
    val params = player.layoutParams as ConstraintLayout.LayoutParams
    // Fullscreen fills the parent. Otherwise height 0 with ratio H,16:9 derives the height from
    // the width, e.g. 1080 px wide gives about 608 px tall.
    if (isFullScreen) {
      //全屏
      params.height = ConstraintLayout.LayoutParams.MATCH_PARENT
      params.dimensionRatio = ""
    } else {
      //非全屏
      params.height = 0
      params.dimensionRatio = "H,16:9"
    }
    requireView().findViewById<NiceVideoPlayer>(R.id.viewPlayer).layoutParams = params
    requireView().findViewById<ImageView>(R.id.viewClose)
      .apply { visibility = if (!isFullScreen) View.VISIBLE else View.GONE }
    requireView().findViewById<TextView>(R.id.viewTextTitle)
      .apply { visibility = if (!isFullScreen) View.VISIBLE else View.GONE }
    requireView().findViewById<PressImageView>(R.id.viewDelete)
      .apply { visibility = if (!isFullScreen) View.VISIBLE else View.GONE }
    requireView().findViewById<ImageView>(R.id.viewDeleteLand)
      .apply { visibility = if (isFullScreen) View.VISIBLE else View.GONE }
    requireView().findViewById<PressImageView>(R.id.viewButtonDownloadShare)
      .apply { visibility = if (!isFullScreen) View.VISIBLE else View.GONE }
    requireView().findViewById<PressImageView>(R.id.viewShotLand)
      .apply { visibility = if (isFullScreen) View.VISIBLE else View.GONE }
    requireView().findViewById<PressImageView>(R.id.viewDownloadShareLand)
      .apply { visibility = if (isFullScreen) View.VISIBLE else View.GONE }
    // Without a second camera, the switch buttons keep the visibility refreshView gave them.
    if (CaseManager.activeCase.camNum > 1 && currentPath.contains(API_HOST_IP_MS, true)) {
      requireView().findViewById<PressImageView>(R.id.viewSwitchShot)
        .apply { visibility = if (!isFullScreen) View.VISIBLE else View.GONE }
      requireView().findViewById<PressImageView>(R.id.viewSwitchShotLand)
        .apply { visibility = if (!isFullScreen) View.GONE else View.VISIBLE }
    }
  }
  private fun isFullScreen(): Boolean {
    // Fullscreen means the activity requested sensor landscape, which here only
    // onClickFullScreenListener sets.
    return requireActivity().requestedOrientation == ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
  }
  override fun onClickFullScreenListener(full: Boolean) {
    // Sets the player and controller mode, then requests the orientation; setFullScreen changes
    // the layout once onConfigurationChanged reports the new orientation.
    requireActivity().requestedOrientation = if (full) {
      requireView().findViewById<NiceVideoPlayer>(R.id.viewPlayer).setCurrentMode(NiceVideoPlayer.MODE_FULL_SCREEN)
      requireView().findViewById<NiceVideoPlayer>(R.id.viewPlayer)
        .playerController.onPlayModeChanged(NiceVideoPlayer.MODE_FULL_SCREEN)
      ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
    } else {
      requireView().findViewById<NiceVideoPlayer>(R.id.viewPlayer).setCurrentMode(NiceVideoPlayer.MODE_NORMAL)
      requireView().findViewById<NiceVideoPlayer>(R.id.viewPlayer)
        .playerController.onPlayModeChanged(NiceVideoPlayer.MODE_NORMAL)
      ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT
    }
  }
  override fun onViewVisible(visible: Boolean) {
    // The center controls follow the controller's top and bottom bars.
    requireView().findViewById<LinearLayout>(R.id.playerControlCenterView).apply {
      visibility = if (visible) View.VISIBLE else View.GONE
    }
  }
  override fun onPlayStateChange(playState: Int) {
    when (playState) {
      // Preparing hides the center controls. Once prepared, the file name is stored and GPS
      // loading starts for the path.
      NiceVideoPlayer.STATE_PREPARING -> {
        requireView().findViewById<LinearLayout>(R.id.playerControlCenterView)
          .apply { visibility = View.GONE }
      }
      NiceVideoPlayer.STATE_PREPARED -> {
        println("ajsgduasgasf " + currentPath)
        // Keeps the name up to the first dot, e.g. .../CLIP01_F.MP4 gives CLIP01_F.
        currentFileName = currentPath.substringAfterLast("/").substringBefore(".")
        loadVideoGps(currentPath)
      }
      NiceVideoPlayer.STATE_PLAYING -> {
        // The play button shows what a tap will do: the pause icon while playing or
        // buffering-playing, the play icon while paused.
        requireView().findViewById<ImageView>(R.id.playerPlayView)
          .setImageResource(R.drawable.player_pause)
      }
      NiceVideoPlayer.STATE_PAUSED -> {

        requireView().findViewById<ImageView>(R.id.playerPlayView)
          .setImageResource(R.drawable.player_play)
      }
      NiceVideoPlayer.STATE_BUFFERING_PLAYING -> {
        requireView().findViewById<ImageView>(R.id.playerPlayView)
          .setImageResource(R.drawable.player_pause)
      }
      NiceVideoPlayer.STATE_BUFFERING_PAUSED -> {
        requireView().findViewById<ImageView>(R.id.playerPlayView)
          .setImageResource(R.drawable.player_play)

      }
      8 -> requireView().findViewById<LinearLayout>(R.id.playerControlCenterView)
        .apply { visibility = View.GONE }
    }
  }
  /**
   * 初始化Player上下切换
   */
  private fun initPlayerViewListener() {
    // 播放、暂停
    requireView().findViewById<ImageView>(R.id.playerPlayView)
      .setOnClickListener {
        // Playing or buffering-playing pauses; paused or buffering-paused restarts; any other
        // state does nothing.
        if (!requireView().findViewById<NiceVideoPlayer>(R.id.viewPlayer)
            .isPlaying && !requireView().findViewById<NiceVideoPlayer>(R.id.viewPlayer).isBufferingPlaying
        ) {
          if (requireView().findViewById<NiceVideoPlayer>(R.id.viewPlayer)
              .isPaused || requireView().findViewById<NiceVideoPlayer>(R.id.viewPlayer).isBufferingPaused
          ) {
            requireView().findViewById<NiceVideoPlayer>(R.id.viewPlayer).restart()
          }
        } else {
          requireView().findViewById<NiceVideoPlayer>(R.id.viewPlayer).pause()
        }
      }
    // 上一个视频播放
    requireView().findViewById<ImageView>(R.id.playerPreviousView).setOnClickListener {
      // The index is looked up by currentPath or currentPathUrl. At index 0, or at -1 when not
      // found, a toast says there is no previous item.
      val itemIndex = getMediaPathIndex(currentPath) //根据路径获取当前视频播放下标
      if (itemIndex - 1 < 0){ //判断是否有上一个
        Toast.makeText(requireContext(), R.string.text_no_previous_video, Toast.LENGTH_SHORT).show()
        return@setOnClickListener
      }
      val item = pathList[itemIndex - 1]
      currentPathUrl = item.mediaItemUrl
      // Plays the local copy when the file is already in this page's directory, otherwise the URL;
      // currentPathUrl keeps the URL so the next lookup still works.
      currentPath = if (isDownloaded(pageId, item.mediaItemFileName)) {
        getLocalPath(pageId, item.mediaItemFileName)
      } else {
        item.mediaItemUrl
      }
      currentDate = item.mediaItemTime
      requireView().findViewById<LinearLayout>(R.id.playerControlCenterView).visibility = View.GONE
      // The old stream is released before the title, thumbnail and new source are set; refreshView
      // then updates isLocalMedia and the buttons for the new item.
      requireView().findViewById<NiceVideoPlayer>(R.id.viewPlayer).releaseStop()
      requireView().findViewById<NiceVideoPlayer>(R.id.viewPlayer).playerController.setTitle(currentPath.split("/").last())
      val thumb = if (currentPath.contains("ZSCameraFile")) currentPath else
        currentPath.replace("mnt/mmc", "thumb/mnt/mmc")
      Glide.with(this@HISIVideoPlayerFragment).load(thumb)
        .into(requireView().findViewById<NiceVideoPlayer>(R.id.viewPlayer).playerController.imageView())
      requireView().findViewById<NiceVideoPlayer>(R.id.viewPlayer).setUp(currentPath, null)
      requireView().findViewById<NiceVideoPlayer>(R.id.viewPlayer).start()
      refreshView()
      setPageTitle(currentDate)
    }
    // 下一个视频播放
    requireView().findViewById<ImageView>(R.id.playerNextView).setOnClickListener {
      // The last item, at index size-1, gives a toast, e.g. with 5 items index 4 has no next. A
      // not-found index of -1 moves to index 0.
      var itemIndex = pathList.size //获取列表数量
      val currentItemIndex = getMediaPathIndex(currentPath) //根据路径获取当前视频播放下标
      if (currentItemIndex >= itemIndex - 1){ //判断是否有下一个
        Toast.makeText(requireContext(), R.string.text_no_next_video, Toast.LENGTH_SHORT).show()
        return@setOnClickListener
      }
      val item = pathList[currentItemIndex + 1] //获取列表下一个
      currentPathUrl = item.mediaItemUrl
      currentPath = if (isDownloaded(pageId, item.mediaItemFileName)) {
        getLocalPath(pageId, item.mediaItemFileName)
      } else {
        item.mediaItemUrl
      }
      currentDate = item.mediaItemTime
      requireView().findViewById<LinearLayout>(R.id.playerControlCenterView).visibility = View.GONE
      requireView().findViewById<NiceVideoPlayer>(R.id.viewPlayer).releaseStop()
      requireView().findViewById<NiceVideoPlayer>(R.id.viewPlayer).playerController.setTitle(currentPath.split("/").last())
      val thumb = if (currentPath.contains("ZSCameraFile")) currentPath else
        currentPath.replace("mnt/mmc", "thumb/mnt/mmc")
      Glide.with(this@HISIVideoPlayerFragment).load(thumb)
        .into(requireView().findViewById<NiceVideoPlayer>(R.id.viewPlayer).playerController.imageView())
      requireView().findViewById<NiceVideoPlayer>(R.id.viewPlayer).setUp(currentPath, null)
      requireView().findViewById<NiceVideoPlayer>(R.id.viewPlayer).start()
      refreshView()
      setPageTitle(currentDate)
    }
  }
  /**
   * True when a file with this name already exists in the page's storage directory.
   */
  private fun isDownloaded(pageId: Int, fileName: String): Boolean {
    val type = when {
      pageId == R.string.cam_snap -> { MediaStorage.DIRECTORY_TYPE_SNAP }
      pageId == R.string.cam_emergency -> { MediaStorage.DIRECTORY_TYPE_EMERGENCY }
      pageId == R.string.cam_parking -> { MediaStorage.DIRECTORY_TYPE_PARK }
      pageId == R.string.cam_playback -> { MediaStorage.DIRECTORY_TYPE_PLAYBACK }
      else -> -1
    }
    return MediaStorage.exists(type, fileName)
  }
  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
  }
  override fun onDestroy() {
    super.onDestroy()
    // Destroys the map and cancels the GPS polling loop when a map exists.
    if (mapDelegate != null) {
      mapDelegate?.onDestroy()
      lastExecuteJob?.cancel()
    }
  }
  fun loadVideoGps(videoPath: String) {
    // Remote URLs are not parsed here; only local files are, first with GPSParser.
    if (videoPath.startsWith("http", true)) return
    gpsModels.clear()
    gpsModels.addAll(GPSParser.parse(videoPath))
    println("=============  loadVideoGps  gpsModels "+gpsModels.size)
    if (gpsModels.isNotEmpty()) {
      val model = gpsModels.first()
      // A first record at 0,0 ends here, with no map shown and no fallback to the block at the end
      // of the file.
      if (model.longitude == 0.0 && model.latitude == 0.0) return
      // Posted 500 ms later. isAdded stops it if the dialog has gone meanwhile, and gpsModels is
      // checked again because it can be cleared in between.
      Handler().postDelayed({
        if (!isAdded) return@postDelayed
        if (gpsModels.isNotEmpty()) {
          onGpsEnable(true)
        } else {
          onGpsEnable(false)
          stopGpsInfoParse()
        }
        startGpsInfoParse()
      }, 500)
    } else {
      // GPSParser found nothing, so the tagged block at the end of the file is tried off the main
      // thread.
      downloadGpsDataFromFile(currentPath)
    }
  }
  /**
   * Draws the track up to the current position once, resetting the map to an empty track if there
   * is none, then starts the polling loop.
   */
  fun startGpsInfoParse() {
    if (gpsModels.isEmpty()) return
    val historyGps = getHistoryGps()
    processGpsInfoReady = historyGps.isNotEmpty()
    if (!processGpsInfoReady) {
      onCoordinatePathReset(emptyList())
    } else {
      // The marker goes to the last valid history point; a zero coordinate there leaves the map as
      // it is until the first poll.
      val model = historyGps.last()
      if (model.longitude != 0.0 && model.latitude != 0.0) {
        onCoordinatePathChange(model, historyGps)
      }
    }
    // The previous polling job is cancelled first, so only one loop updates the map at a time. The
    // loop then polls the player once per second, on the main thread, until it is cancelled or the
    // fragment is destroyed.
    lastExecuteJob?.cancel()
    lastExecuteJob = lifecycleScope.launch {
      while (true) {
        processGpsInfo()
        delay(1000)
      }
    }
  }
  /**
   * Maps the playback position to a record index proportionally, e.g. 30 s into a 60 s clip with
   * 120 records gives index 60. The marker goes to record 60 and the trail is records 0 to 59; at
   * index 0 the trail is the first record alone.
   */
  private fun processGpsInfo() {
    if (gpsModels.isEmpty()) return
    if (!isAdded || (activity == null && requireView().findViewById<NiceVideoPlayer>(R.id.viewPlayer) == null)) return
    val recordIndex = requireView().findViewById<NiceVideoPlayer>(R.id.viewPlayer).run { currentPosition * 1f / duration * gpsModels.size }.toInt()
    // getOrNull returns null past the end, e.g. when the position equals the duration the index
    // equals the size, and that tick is skipped.
    val info = gpsModels.getOrNull(recordIndex) ?: return
    println("===info:${info}")
    // A record with a zero coordinate is skipped, and the marker stays where it was.
    if (info.longitude == 0.0 || info.latitude == 0.0) return
    if (recordIndex == 0) {
      onCoordinatePathChange(info, gpsModels.subList(0, 1))
    } else {
      onCoordinatePathChange(info, gpsModels.subList(0, recordIndex))
    }
  }
  // 历史轨迹，包含从0开始到当前时刻
  private fun getHistoryGps(): MutableList<GpsInfo> {
    // Uses the same index as processGpsInfo but drops records whose isEmpty is true, e.g. index 3
    // with record 1 empty gives records 0 and 2.
    return mutableListOf<GpsInfo>().apply {
      val recordIndex = requireView().findViewById<NiceVideoPlayer>(R.id.viewPlayer).run { currentPosition * 1f / duration * gpsModels.size }.toInt()
      for (i in 0 until recordIndex) {
        val model = gpsModels[i]
        if (!model.isEmpty()) add(model)
      }
    }
  }
  /**
   * Shows the map icon and, the first time, the map layer with a new map delegate; disabling hides
   * the layer and destroys the map. The visibility check keeps repeated calls from creating a
   * second map.
   */
  fun onGpsEnable(hasGps: Boolean) {
    if (!isAdded) return
    requireView().findViewById<ImageView>(R.id.viewIconMap)
      .apply { visibility = if (hasGps) View.VISIBLE else View.GONE }
    if (hasGps){
      if (requireView().findViewById<ConstraintLayout>(R.id.mapLy).visibility != View.VISIBLE){
        requireView().findViewById<ConstraintLayout>(R.id.mapLy).visibility = View.VISIBLE
        requireView().findViewById<TextView>(R.id.viewDownloadOfflineMap).visibility = View.VISIBLE
        setUpMapDelegate(MapManager.getMapDelegate())
      }
    }else{
      if (requireView().findViewById<ConstraintLayout>(R.id.mapLy).visibility == View.VISIBLE){
        requireView().findViewById<ConstraintLayout>(R.id.mapLy).visibility = View.GONE
        requireView().findViewById<TextView>(R.id.viewDownloadOfflineMap).visibility = View.GONE
        clearMap()
      }
    }
  }

  /**
   * The delegate's map fragment goes into the child container, and the delegate is kept so that
   * updates and onDestroy reach it; mapFragment must be set, or !! throws.
   */
  private fun setUpMapDelegate(delegate: MapDelegate) {
    childFragmentManager.beginTransaction()
      .replace(R.id.viewMapContainer, delegate.mapFragment!!)
      .commit()
    mapDelegate = delegate
    delegate.initialize(requireActivity() ,R.mipmap.ic_map_angle, R.mipmap.ic_map_angle_bg)
  }
  /**
   * A blank Fragment replaces the map. commitAllowingStateLoss lets this run even after state has
   * been saved, e.g. from a network callback.
   */
  private fun clearMap() {
    mapDelegate?.onDestroy()
    childFragmentManager.beginTransaction()
      .replace(R.id.viewMapContainer, Fragment())
      .commitAllowingStateLoss()
    mapDelegate = null
  }
  /**
   * refreshMap calls false then true, so the map is rebuilt as a fresh instance.
   */
  fun refMap(isOpen : Boolean) {
    if (isOpen){
      setUpMapDelegate(MapManager.getMapDelegate())
    }else{
      clearMap()
    }
  }
  fun onCoordinatePathReset(history: List<GpsInfo>) {
    mapDelegate?.reset(history)
  }
  fun onCoordinatePathChange(info: GpsInfo, list: List<GpsInfo>) {
    mapDelegate?.updateLocation(info, list)
  }
  fun stopGpsInfoParse() {
    lastExecuteJob?.cancel()
  }
  /**
   * Switches to mobile data through NetworkSwitcher and rebuilds the map so it loads over that
   * network. 2 s later it binds back to the device Wi-Fi through RefreshMapWifiCallback. Each
   * async step checks isAdded because the dialog may have closed.
   */
  fun refreshMap() {
    if (!isAdded) return
    NetworkSwitcher.bindToCellular(requireContext()) { success ->
      if (!isAdded) return@bindToCellular
      if (success) {
        Log.e("NetNetNet", "切换数据网络成功")
        refMap(false)
        refMap(true)
        view?.postDelayed({
          if (!isAdded) return@postDelayed
          NetworkSwitcher.bindToDeviceWifi(requireContext(), RefreshMapWifiCallback(this@HISIVideoPlayerFragment))
        }, 2000)
      } else {
        if (isAdded)Toast.makeText(
          requireContext(),
          getString(R.string.text_check_mobile_network),
          Toast.LENGTH_SHORT
        ).show()
        Log.e("NetNetNet", "切换数据网络失败")
      }
    }
  }
  fun downloadGpsDataFromFile(filePath: String) {
    // The update loop waits while the records are rewritten off the main thread.
    stopGpsInfoParse()
    viewLifecycleOwner.lifecycleScope.launch(Dispatchers.IO) {
      val file = File(filePath)
      // A missing or zero-length file leaves gpsModels and the map as they are. Only the GPS block
      // that the camera appends is read: the last 8 bytes are its tag ("&&&&" or "####") and the
      // length of block and tag. A file without the tag has no records.
      if (!file.exists() || file.length() == 0L) return@launch
      // tail holds the last 8 bytes. For a 4-byte file, maxOf gives start 0 and only 4 bytes are
      // read, so tagged is false.
      val tail = readFileRange(file, maxOf(0L, file.length() - 8), file.length() - 1)
      val tagged = tail.size == 8 && String(tail, 0, 4).let { it == "&&&&" || it == "####" }
      // The stored length counts block plus tag, so the block runs from length minus that value to
      // the byte before the tag. E.g. a 10000-byte file storing 1000 gives bytes 9000 to 9991. The
      // clamp keeps the start inside the file, and a stored 8 yields an empty block.
      val block = if (!tagged) ByteArray(0) else
        readFileRange(file, file.length() - tail.copyOfRange(4, 8).byteArrayToLong().coerceIn(8L, file.length()), file.length() - 9)
      // Parsing stays on IO; the map updates below switch back to Main.
      fileParserGps(block.toList())
      withContext(Dispatchers.Main) {
        if (gpsModels.isNotEmpty()) {
          onGpsEnable(true)
          startGpsInfoParse()
        } else {
          onGpsEnable(false)
          stopGpsInfoParse()
        }
      }
    }
  }
  @Throws(IOException::class)
  fun fileParserGps(gpsContent: List<Byte>) {
    // subList over the full range plus toByteArray gives a byte array to search.
    val content = gpsContent.subList(0,gpsContent.size).toByteArray()
    val lastIndex = content.size.minus(1)
    var startIndex = -1 // 使用-1表示未找到
    for (i in 0 until lastIndex) {
      // 查找连续字节 0x32 0x30（即 "20"）的位置
      if (content[i] == 0x32.toByte() && content[i + 1] == 0x30.toByte()) {
        startIndex = i
        break
      }
    }
    // Each record is found by searching for the first byte pair 0x32 0x30 and stepping back 4
    // bytes, so the 4 bytes before that pair are taken as the first record's index field.
    // Without the pair (or too near the start) there are no records.
    val gpsInfoList = if (startIndex < 4) emptyList() else gpsContent.subList(startIndex - 4 , gpsContent.size)
    println("===========  getFileContent "+" gpsInfoList="+gpsInfoList.size+"  "+startIndex)
    // Earlier records are dropped even when this block yields none.
    gpsModels.clear()
    var start = 0
    // Each record is 132 bytes: a 4-byte index and 128 bytes of text for GpsInfo.parserHttpFile.
    // Only whole records are read, e.g. 300 bytes give two records (0 to 131 and 132 to 263) and
    // the last 36 bytes are ignored.
    for (end in 132 ..gpsInfoList.size step 132) {
      val record = gpsInfoList.subList(start, end)
      val indexContent = record.subList(0,4).toByteArray()
      val infoContent = record.subList(4, 132);
      // recordIndex is only logged; records are stored in the order they appear.
      val recordIndex = indexContent.byteArrayToLong()
      val infoContentString = String(infoContent.toByteArray())
      // 打印原始字节数据（可选）
      val rawHexString = record.toByteArray().joinToString { "%02X".format(it) }
      println("Raw data (hex): $rawHexString")
      // 打印前4个字节的原始字节值（可选）
      println("Raw bytes: ${indexContent.joinToString { "%02X".format(it) }}")
      println("===========  getFileContent infoIndex=$recordIndex  infoContent=$infoContentString")
      val model = GpsInfo.parserHttpFile(infoContentString)
      gpsModels.add(model)
      start = end
    }
    // 检查所有解析出来的经纬度，如果都是0，则清空gpsModels
    var allZero = true
    // One record with both coordinates non-zero keeps the list. Otherwise it is cleared, and
    // downloadGpsDataFromFile then hides the map.
    for (model in gpsModels) {
      if (model.latitude != 0.0 && model.longitude != 0.0) {
        allZero = false
        break
      }
    }

    if (allZero) {
      // 如果所有经纬度都是0，则清空gpsModels
      gpsModels.clear()
    }
  }
  /**
   * Reads startByte to endByte inclusive, e.g. 0 to 7 gives 8 bytes, and endByte one below
   * startByte gives an empty array. readFully throws if the range passes the end of the file, and
   * use closes the file either way.
   */
  @Throws(IOException::class)
  fun readFileRange(file: File, startByte: Long, endByte: Long): ByteArray {
    RandomAccessFile(file, "r").use { raf ->
      val length = (endByte - startByte + 1).toInt()
      val buffer = ByteArray(length)
      raf.seek(startByte)
      raf.readFully(buffer)
      return buffer
    }
  }

  /**
   * Values of screenChangeDone; -1 means no action is pending.
   */
  companion object {
    const val SCREEN_CHANGE_DELETE = 1
    const val SCREEN_CHANGE_SHARE_DOWNLOAD = 2
  }
}
