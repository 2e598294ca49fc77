/*
 * Hosts an IJK-backed NiceVideoPlayer in a fragment and mirrors its state on a separate center bar
 * with play, previous and next buttons. setVideoPath builds the player and its
 * TxVideoPlayerController, registers the player with NiceVideoPlayerManager and starts playback,
 * and changeUrl later swaps sources on that same controller. The controller calls back here for
 * full-screen clicks, bar visibility and play-state changes. Orientation changes resize the
 * player, and previous/next taps go to the registered PreviousNextListener.
 */
package cn.renvofen.zs.ui.player

import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.os.Bundle
import android.util.DisplayMetrics
import android.view.LayoutInflater
import android.view.View
import android.view.View.GONE
import android.view.View.VISIBLE
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout

import androidx.constraintlayout.widget.ConstraintLayout

import cn.renvofen.zs.R

import com.bumptech.glide.Glide
import com.xiao.nicevideoplayer.NiceVideoPlayer
import com.xiao.nicevideoplayer.NiceVideoPlayerManager
import com.xiao.nicevideoplayer.TxVideoPlayerController

class IJKVideoPlayerContentFragment : BaseVideoContentFragment(),TxVideoPlayerController.OnClickFullScreenListener,TxVideoPlayerController.OnPlayStateChangeListener,
    TxVideoPlayerController.OnTopBottomViewVisibleListener {

    // Views of fragment_ijk_video_player_content
    private val viewPlayer: NiceVideoPlayer get() = requireView().findViewById(R.id.viewPlayer)
    private val playerParentView: ViewGroup get() = requireView().findViewById(R.id.playerParentView)
    private val playerControlCenterView: LinearLayout get() = requireView().findViewById(R.id.playerControlCenterView)
    private val playerPlayView: ImageView get() = requireView().findViewById(R.id.playerPlayView)
    private val playerPreviousView: ImageView get() = requireView().findViewById(R.id.playerPreviousView)
    private val playerNextView: ImageView get() = requireView().findViewById(R.id.playerNextView)

    /**
     * Set by setPreviousNextListener; while it is null, taps on the previous and next buttons do
     * nothing.
     */
    private var previousNextListener: PreviousNextListener? = null
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_ijk_video_player_content, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initPlayerViewListener()
    }


    override fun onPause() {
        super.onPause()
        viewPlayer?.release()
    }

    override fun onStop() {
        super.onStop()
        // Releases whichever player the manager holds as current, which setVideoPath sets to
        // viewPlayer.
        NiceVideoPlayerManager.instance().releaseNiceVideoPlayer() //释放播放器
    }
    override fun setVideoPath(currentPath: String,autoPlay: Boolean) {
        viewPlayer.setPlayerType(NiceVideoPlayer.TYPE_IJK)
        viewPlayer.setContentView(playerParentView)
        NiceVideoPlayerManager.instance().currentNiceVideoPlayer = viewPlayer
        viewPlayer.setUp(currentPath, null)
        val controller = TxVideoPlayerController(requireActivity())
        // The title is the text after the last slash, e.g. "/mnt/mmc/video/a.mp4" gives "a.mp4"; a
        // path ending in a slash gives an empty title.
        controller.setTitle(currentPath.split("/").last())
        controller.setLenght(98000L)
        controller.setOnClickFullScreenListener(this)
        controller.setOnTopBottomViewVisibleListener(this)
        controller.setOnPlayStateChangeListener(this)
        // Paths containing "ZSCameraFile" use the video path itself as the thumbnail source; any
        // other path has each "mnt/mmc" replaced by "thumb/mnt/mmc", so "/mnt/mmc/a.mp4" loads
        // "/thumb/mnt/mmc/a.mp4".
        val thumb = if (currentPath.contains("ZSCameraFile")){
            currentPath
        }else{
            currentPath.replace("mnt/mmc","thumb/mnt/mmc")
        }
        Glide.with(this)
            .load(thumb)
            .into(controller.imageView())
        viewPlayer.setController(controller)
        viewPlayer.start()
    }

    override fun changeUrl(newPath: String, newTitle:String,  holdImage: String) {
        //释放当前播放，开始新的
        playerControlCenterView.visibility = GONE
        // Reuses the controller attached in setVideoPath, so that method must have run first; the
        // old stream is stopped before the new source is set up and started.
        viewPlayer.releaseStop()
        viewPlayer.playerController.setTitle(newTitle)
        // holdImage replaces the thumbnail that setVideoPath loaded into the controller's image
        // view.
        Glide.with(this)
            .load(holdImage)
            .into(viewPlayer.playerController.imageView())
        viewPlayer.setUp(newPath, null)
        viewPlayer.start()
    }

    override fun changeFullScreen(full: Boolean) {
        requireActivity().requestedOrientation = if (full) {
            // Full-screen mode is always paired with the sensor-landscape request and normal mode
            // with sensor-portrait. onClickFullScreenListener keeps the same mapping.
            viewPlayer.setCurrentMode(NiceVideoPlayer.MODE_FULL_SCREEN)
            viewPlayer.playerController.onPlayModeChanged(NiceVideoPlayer.MODE_FULL_SCREEN)
            ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
        } else {
            viewPlayer.setCurrentMode(NiceVideoPlayer.MODE_NORMAL)
            viewPlayer.playerController.onPlayModeChanged(NiceVideoPlayer.MODE_NORMAL)
            ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT
        }
    }

    override fun release() {
        viewPlayer.release()
    }

    /**
     * Screenshot, duration and position go straight to the player and are read live on each call.
     */
    override fun shotImage(path: String)  =viewPlayer.shotImage(path)
    override val duration: Long get() = viewPlayer.duration
    override val position: Long get() = viewPlayer.currentPosition

    override fun setPreviousNextListener(listener: PreviousNextListener) {
        previousNextListener = listener
    }


    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // Landscape means full-screen layout, and any other orientation means the normal layout.
        setFullScreen(newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE)

    }

    private fun setFullScreen(full: Boolean){
        val metrics = DisplayMetrics()
        requireActivity().windowManager.defaultDisplay.getMetrics(metrics)
        val layoutParams = viewPlayer.layoutParams as ConstraintLayout.LayoutParams
        // Full screen fills the parent height with no ratio; normal mode sets height 0 with
        // "H,16:9" so height follows width, e.g. a 1080 px wide player becomes about 607 px tall.
        if (full){
            //全屏
            layoutParams.height = ConstraintLayout.LayoutParams.MATCH_PARENT
            layoutParams.dimensionRatio = ""
        }else{
            //非全屏
            layoutParams.height = 0
            layoutParams.dimensionRatio ="H,16:9"
        }
        viewPlayer.layoutParams = layoutParams
    }

    /**
     * Reads the requested orientation, not the current configuration, so it reports full screen as
     * soon as landscape is requested, before the rotation has happened.
     */
    override fun isFullScreen(): Boolean =
        requireActivity().requestedOrientation == ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
            || requireActivity().requestedOrientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE

    /**
     * Called by the controller's full-screen button and applies the same mode and orientation
     * pairing as changeFullScreen.
     */
    override fun onClickFullScreenListener(full: Boolean) {
        requireActivity().requestedOrientation = if (full) {
            viewPlayer.setCurrentMode(NiceVideoPlayer.MODE_FULL_SCREEN)
            viewPlayer.playerController.onPlayModeChanged(NiceVideoPlayer.MODE_FULL_SCREEN)
            ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
        } else {
            viewPlayer.setCurrentMode(NiceVideoPlayer.MODE_NORMAL)
            viewPlayer.playerController.onPlayModeChanged(NiceVideoPlayer.MODE_NORMAL)
            ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT
        }
    }

    override fun onViewVisible(visible: Boolean) {
        playerControlCenterView.visibility = if (visible)  VISIBLE else GONE
    }

    /**
     * States not listed leave the icon and bar unchanged; the playing and buffering-while-playing
     * states show the pause icon, and both paused states show the play icon.
     */
    override fun onPlayStateChange(playState: Int) {
        when(playState){
            NiceVideoPlayer.STATE_PREPARING -> {
                playerControlCenterView.visibility = GONE
            }
            8 -> {
                playerControlCenterView.visibility = GONE
            }
            NiceVideoPlayer.STATE_PLAYING -> {
                playerPlayView.setImageResource(R.drawable.player_pause)
            }
            NiceVideoPlayer.STATE_PAUSED -> {
                playerPlayView.setImageResource(R.drawable.player_play)
            }
            NiceVideoPlayer.STATE_BUFFERING_PLAYING -> {
                playerPlayView.setImageResource(R.drawable.player_pause)
            }
            NiceVideoPlayer.STATE_BUFFERING_PAUSED -> {
                playerPlayView.setImageResource(R.drawable.player_play)
            }
        }
    }
    
    private fun initPlayerViewListener() {
        playerPlayView.setOnClickListener {
            when {
                // Playing or buffering-while-playing pauses, paused or buffering-while-paused
                // restarts, and any other state ignores the tap.
                viewPlayer.isPlaying || viewPlayer.isBufferingPlaying -> viewPlayer.pause()
                viewPlayer.isPaused || viewPlayer.isBufferingPaused -> viewPlayer.restart()
            
            }
        }
        playerPreviousView.setOnClickListener {
            previousNextListener?.onPreviousChange()
        }
        playerNextView.setOnClickListener {
            previousNextListener?.onNextChange()
        }
    }
}
