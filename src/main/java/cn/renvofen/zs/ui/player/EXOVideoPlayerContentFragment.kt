/*
 * Plays video through an ExoSimplePlayer wrapper attached to a StyledPlayerView, with play/pause,
 * previous/next and fullscreen buttons. The wrapper is built by the first setVideoPath. Fullscreen
 * is done by requesting a landscape or portrait orientation. The resulting configuration change
 * then resizes the player view in setFullScreen. Wrapper events flow through playerEvent to the
 * base class's playErrorListener and to the play button icon.
 */
package cn.renvofen.zs.ui.player

import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.constraintlayout.widget.ConstraintLayout
import cn.renvofen.zs.R
import com.google.android.exoplayer2.ui.AspectRatioFrameLayout
import com.google.android.exoplayer2.ui.StyledPlayerView
import com.xiao.nicevideoplayer.NiceTextureView
import m.mifan.exoplayer.ExoSimplePlayer

class EXOVideoPlayerContentFragment : BaseVideoContentFragment() {

    /**
     * Set by setPreviousNextListener; while null, taps on previous and next do nothing.
     */
    private var previousNextListener: PreviousNextListener? = null

    /**
     * Every use goes through a safe call, so calls made before the first setVideoPath are skipped.
     */
    private var exoSimplePlayer: ExoSimplePlayer? = null

    private lateinit var viewFullscreenButton: ImageView

    private lateinit var playPauseButton: ImageView

    private var isFullscreen = false

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_exo_video_player_content, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        //全屏设置
        viewFullscreenButton = view.findViewById(R.id.exo_fullscreen)
        viewFullscreenButton.visibility = View.VISIBLE
        playPauseButton = view.findViewById(R.id.exo_play_pause);
        playPauseButton.setImageResource(R.drawable.selector_exo_play_pause);

        // The target state comes from isFullScreen, which reads the requested orientation rather
        // than the current display, so from SENSOR_PORTRAIT a tap asks for landscape.
        viewFullscreenButton.setOnClickListener {
            //点击全屏按钮
              this.onClickFullScreenListener (!this.isFullScreen())
        }

        initPlayerViewListener()
    }

    /**
     * Requests the orientation, swaps the button icon and sets the resize mode: FILL stretches the
     * picture over the whole view, while FIXED_WIDTH keeps the width and derives the height from
     * the aspect ratio. The view's own size changes later, in setFullScreen.
     */
    private fun onClickFullScreenListener(full:Boolean) {
        requireActivity().requestedOrientation = if(full) {
            ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
        } else{
            ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT
        }

        val resId = if(full) {
            R.drawable.exo_controls_fullscreen_exit
        }else{
            R.drawable.ic_fullscreen_white_24dp
        }
        viewFullscreenButton.setImageResource(resId)
        val mode = if(full) AspectRatioFrameLayout.RESIZE_MODE_FILL else AspectRatioFrameLayout.RESIZE_MODE_FIXED_WIDTH

        requireView().findViewById<StyledPlayerView>(R.id.viewPlayer).resizeMode = mode
    }


    private fun initPlayerViewListener() {

        // The icon is set right away from the branch taken instead of waiting for onPlayStatus.
        requireView().findViewById<ImageView>(R.id.playerPlayView).setOnClickListener{
            var resId = R.drawable.player_pause;

            if(exoSimplePlayer?.isPlaying() == true) {
                //停止
                exoSimplePlayer?.pause()
                resId = R.drawable.player_play;
            }else{
                exoSimplePlayer?.play()
                //播放
                resId = R.drawable.player_pause;
            }

            requireView().findViewById<ImageView>(R.id.playerPlayView).setImageResource(resId)
        }

        requireView().findViewById<ImageView>(R.id.playerPreviousView).setOnClickListener{
            previousNextListener?.onPreviousChange()
        }

        requireView().findViewById<ImageView>(R.id.playerNextView).setOnClickListener{
            previousNextListener?.onNextChange()
        }
    }

    /**
     * The first call builds the wrapper with playerEvent so its callbacks reach this fragment;
     * later calls pause the current source before replacing it. autoPlay takes its default of true
     * from the base declaration, and false leaves the new source set but not started.
     */
    override fun setVideoPath(currentPath: String,autoPlay:Boolean) {
        if(exoSimplePlayer == null) {
            val aspectRatioFrameLayout = requireView().findViewById<AspectRatioFrameLayout>(R.id.exo_content_frame)
            // 16:9 is about 1.78, so with FIXED_WIDTH a 1080-pixel-wide frame gets about 607
            // pixels of height.
            aspectRatioFrameLayout?.setAspectRatio(16f/9)

            val surfaceTextureView = NiceTextureView(requireContext())

            val playerView = requireView().findViewById<StyledPlayerView>(R.id.viewPlayer)
            exoSimplePlayer = ExoSimplePlayer(playerView,playerEvent,surfaceTextureView)
        } else {
            exoSimplePlayer?.pause()
        }

        exoSimplePlayer?.setSource(currentPath)

        if(autoPlay) {
            exoSimplePlayer?.play()
        }
    }

    /**
     * Both this and position read 0 until the first setVideoPath creates the player.
     */
    override val duration: Long get() {
        return this.exoSimplePlayer?.duration ?: 0
    }

    override val position: Long get() {
        return this.exoSimplePlayer?.position ?: 0
    }

    /**
     * Unlike setVideoPath, this never creates the player and always starts playback after swapping
     * the source.
     */
    override fun changeUrl(newPath: String, newTitle: String, holdImage: String) {
        this.exoSimplePlayer?.pause()
        this.exoSimplePlayer?.setSource(newPath)
        this.exoSimplePlayer?.play()
    }

    override fun changeFullScreen(full: Boolean) {
        this.onClickFullScreenListener(full);
    }

    /**
     * Only the two landscape constants count; after changeFullScreen(true) the value is
     * SENSOR_LANDSCAPE, so this returns true.
     */
    override fun isFullScreen(): Boolean {
        return requireActivity().requestedOrientation == ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE ||
                requireActivity().requestedOrientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
    }

    /**
     * Stops playback but keeps the wrapper, so a later setVideoPath reuses it instead of building
     * a new one.
     */
    override fun release() {
        exoSimplePlayer?.stop()
    }

    override fun onPause() {
        super.onPause()
        exoSimplePlayer?.pause()
    }

    override fun onDestroy() {
        super.onDestroy()
        exoSimplePlayer?.release()
    }

    override fun shotImage(path: String) {
        exoSimplePlayer?.shotImage(path)
    }

    override fun setPreviousNextListener(listener: PreviousNextListener) {
        this.previousNextListener = listener;
    }

    /**
     * Any orientation other than landscape, including square or undefined, restores the 16:9
     * layout.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        //横屏
        val isLandscape = newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE


        //全屏设置
        setFullScreen(isLandscape);
    }

    /**
     * Fullscreen makes the view match its parent both ways. Otherwise the width matches the parent
     * and the 0dp height follows the H,16:9 ratio, so a 1080-pixel-wide view becomes 1080 × 9 / 16
     * = 607 pixels tall. The cast in that branch requires a ConstraintLayout parent.
     */
    private fun setFullScreen(isFull: Boolean) {
        val layoutParams = requireView().findViewById<StyledPlayerView>(R.id.viewPlayer).layoutParams
        if (isFull) {
            layoutParams.height =  ConstraintLayout.LayoutParams.MATCH_PARENT
            layoutParams.width =  ConstraintLayout.LayoutParams.MATCH_PARENT
        } else {
            //横向、取消全屏
            layoutParams.height = ConstraintLayout.LayoutParams.MATCH_CONSTRAINT
            layoutParams.width = ConstraintLayout.LayoutParams.MATCH_PARENT
            (layoutParams as ConstraintLayout.LayoutParams).dimensionRatio = "H,16:9"
        }

        // Reassigning the params makes the view request a new layout; changing the fields alone
        // would not.
        requireView().findViewById<StyledPlayerView>(R.id.viewPlayer).layoutParams = layoutParams;
        viewFullscreenButton.isSelected = isFull // 修改全屏按钮展示
    }

    private val playerEvent: ExoSimplePlayer.Event = object : ExoSimplePlayer.Event {

        override fun onPrepare() {
            playErrorListener?.onPrepared()
        }

        // Only the error case is forwarded; a successful prepare produces no further listener
        // call.
        override fun onPrepareComplete(error: Boolean) {
            //准备出错
            if(error) {
                playErrorListener?.onPlayError()
            }
        }

        // A false play shows the play icon only when isPlaying() returns false; a null player
        // leaves the icon unchanged.
        override fun onPlayStatus(play: Boolean, end: Boolean) {
            if(play) {
                requireView().findViewById<ImageView>(R.id.playerPlayView).setImageResource(R.drawable.player_pause)
            } else{
                if(exoSimplePlayer?.isPlaying() == false) {
                    requireView().findViewById<ImageView>(R.id.playerPlayView).setImageResource(R.drawable.player_play)
                }
            }

        }
    }
}
