/*
 * Plays video through an FFVideoPlayer view, which is looked up by id on each call rather than
 * kept in a field. It also reacts to TxVideoPlayerController callbacks for fullscreen taps,
 * play-state changes and control visibility. Paths go straight to the view, and switching releases
 * the current one first. Fullscreen requests an orientation, and the configuration change then
 * resizes the view through its ConstraintLayout params.
 */
package cn.renvofen.zs.ui.player

import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.os.Bundle
import android.util.DisplayMetrics
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.constraintlayout.widget.ConstraintLayout
import cn.renvofen.zs.R
import com.renvofen.ffmpegplayer.media.FFVideoPlayer
import com.xiao.nicevideoplayer.TxVideoPlayerController

class FFMpegVideoPlayerContentFragment : BaseVideoContentFragment(),TxVideoPlayerController.OnClickFullScreenListener
    ,TxVideoPlayerController.OnPlayStateChangeListener,TxVideoPlayerController.OnTopBottomViewVisibleListener{

    // Set by setPreviousNextListener; while null, previous and next taps do nothing.
    private var previousNextListener: PreviousNextListener? = null

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_ffmpeg_video_player_content, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        initPlayerViewListener()
    }

    override fun onPause() {
        super.onPause()

        // Unlike the EXO fragment, which only pauses, this calls stop and then release each time
        // the fragment pauses.
        if(requireView().findViewById<FFVideoPlayer>(R.id.viewPlayer) != null) {
            requireView().findViewById<FFVideoPlayer>(R.id.viewPlayer)?.stop()
            requireView().findViewById<FFVideoPlayer>(R.id.viewPlayer)?.release()
        }
    }

    override fun onDestroy() {
        super.onDestroy()

        //视图可能已销毁
        if(view?.findViewById<FFVideoPlayer>(R.id.viewPlayer) != null) {
            view?.findViewById<FFVideoPlayer>(R.id.viewPlayer)?.release()
        }
    }


    override fun setVideoPath(currentPath: String,autoPlay:Boolean) {
        requireView().findViewById<FFVideoPlayer>(R.id.viewPlayer).setVideoPath(currentPath)
    }

    override fun getDuration(): Long {
        return 0
    }

    override fun getPosition(): Long {
        return 0
    }

    // Releases the current source before setting the new path on the same view.
    override fun changeUrl(newPath: String, newTitle: String, holdImage: String) {
        requireView().findViewById<FFVideoPlayer>(R.id.viewPlayer).release()
        requireView().findViewById<FFVideoPlayer>(R.id.viewPlayer).setVideoPath(newPath)
    }

    // Only the orientation is requested; the layout follows when onConfigurationChanged calls
    // setFullScreen.
    override fun changeFullScreen(full: Boolean) {
        requireActivity().requestedOrientation = if(full) {
            ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
        } else{
            ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT
        }
    }

    override fun release() {
        requireView().findViewById<FFVideoPlayer>(R.id.viewPlayer).release()
    }

    override fun shotImage(path: String) {
    }

    override fun setPreviousNextListener(listener: PreviousNextListener) {
        this.previousNextListener = listener;
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        //横屏
        val isLandscape = newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE


        //全屏设置
        setFullScreen(isLandscape);
    }

    // Fullscreen sets the height to match the parent and clears the ratio. Otherwise the 0dp
    // height is derived from the width by H,16:9, so a 720-pixel-wide view gets 405 pixels. The
    // cast requires the player view to exist and its parent to be a ConstraintLayout.
    private fun setFullScreen(screen: Boolean) {
        val dm = DisplayMetrics()
        requireActivity().windowManager.defaultDisplay.getMetrics(dm)

        val cons = requireView().findViewById<FFVideoPlayer>(R.id.viewPlayer)?.layoutParams as ConstraintLayout.LayoutParams
        if (screen) {
            // 修改布局高度
            cons.height = ConstraintLayout.LayoutParams.MATCH_PARENT
            cons.dimensionRatio = ""
        } else {
            //横向、取消全屏
            cons.dimensionRatio = "H,16:9"
            cons.height = ConstraintLayout.LayoutParams.MATCH_CONSTRAINT
        }
        // Reassigning makes the view request a new layout.
        requireView().findViewById<FFVideoPlayer>(R.id.viewPlayer).layoutParams = cons
    }

    // Same check as the EXO fragment: only the two landscape requested orientations count.
    override fun isFullScreen(): Boolean {
        return requireActivity().requestedOrientation == ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE ||
                requireActivity().requestedOrientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
    }

    // Makes the same orientation request as changeFullScreen, for taps coming from the controller.
    override fun onClickFullScreenListener(isFull: Boolean) {
        requireActivity().requestedOrientation = if(isFull)
            ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE else ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT
    }

    override fun onViewVisible(visible: Boolean) {
        // GONE also removes the bar from layout, not only from sight.
        requireView().findViewById<LinearLayout>(R.id.playerControlCenterView).visibility = if(visible) View.VISIBLE else View.GONE
    }

    // Values 1 and 8 hide the center control bar, 3 and 5 show the pause drawable, and 4 and 6
    // show the play drawable. Any other value changes nothing. The bar is never made visible here,
    // only through onViewVisible.
    override fun onPlayStateChange(playState: Int) {
        // 根据播放状态更新控制视图
        when (playState) {
            1 -> {
                requireView().findViewById<LinearLayout>(R.id.playerControlCenterView).visibility = View.GONE
            }
            3 -> {
                requireView().findViewById<ImageView>(R.id.playerPlayView)
                    .setImageResource(R.drawable.player_pause)

            }
            4 -> {
                requireView().findViewById<ImageView>(R.id.playerPlayView)
                    .setImageResource(R.drawable.player_play)
            }
            5 -> {
                requireView().findViewById<ImageView>(R.id.playerPlayView)
                    .setImageResource(R.drawable.player_pause)
            }

            6 -> {
                requireView().findViewById<ImageView>(R.id.playerPlayView)
                    .setImageResource(R.drawable.player_play)
            }

            8 -> {
                requireView().findViewById<LinearLayout>(R.id.playerControlCenterView).visibility = View.GONE
            }
        }
    }

    // Previous and next taps are forwarded to previousNextListener and do nothing until one is
    // set.
    private fun initPlayerViewListener() {
        requireView().findViewById<ImageView>(R.id.playerPlayView).setOnClickListener{

        }

        requireView().findViewById<ImageView>(R.id.playerPreviousView).setOnClickListener{
            previousNextListener?.onPreviousChange()
        }

        requireView().findViewById<ImageView>(R.id.playerNextView).setOnClickListener{
            previousNextListener?.onNextChange()
        }
    }
}
