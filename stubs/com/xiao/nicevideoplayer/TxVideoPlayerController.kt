// Stand-in for NiceVideoPlayer's TxVideoPlayerController (the app's changed copy; members and
// listener interfaces taken from its callers): an overlay with a cover image, a title and a
// full-screen button. A tap shows or hides the title and button; play states from
// NiceVideoPlayer are passed on to the listener.
package com.xiao.nicevideoplayer

import android.content.Context
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

/**
 * Controller shown over a NiceVideoPlayer. The cover is visible while the player is idle.
 */
class TxVideoPlayerController(context: Context) : FrameLayout(context) {

    /** The full-screen button was tapped; [full] is the mode asked for. */
    interface OnClickFullScreenListener {
        fun onClickFullScreenListener(full: Boolean)
    }

    /** The player's state changed to one of NiceVideoPlayer.STATE_*. */
    interface OnPlayStateChangeListener {
        fun onPlayStateChange(playState: Int)
    }

    /** The title and full-screen button were shown or hidden. */
    interface OnTopBottomViewVisibleListener {
        fun onViewVisible(visible: Boolean)
    }

    private val coverView = ImageView(context)
    private val titleView = TextView(context)
    private val fullScreenView = ImageView(context)
    private var onClickFullScreenListener: OnClickFullScreenListener? = null
    private var onPlayStateChangeListener: OnPlayStateChangeListener? = null
    private var onTopBottomViewVisibleListener: OnTopBottomViewVisibleListener? = null
    private var topBottomVisible = false
    private var playMode = NiceVideoPlayer.MODE_NORMAL
    /** Length of the video in ms, as given by the screen. */
    private var length = 0L

    init {
        coverView.scaleType = ImageView.ScaleType.CENTER_CROP
        addView(coverView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        addView(titleView, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.TOP))
        val buttonSize = (48 * resources.displayMetrics.density).toInt()
        fullScreenView.contentDescription = "Full screen"
        fullScreenView.setOnClickListener {
            onClickFullScreenListener?.onClickFullScreenListener(playMode != NiceVideoPlayer.MODE_FULL_SCREEN)
        }
        addView(fullScreenView, LayoutParams(buttonSize, buttonSize, Gravity.BOTTOM or Gravity.END))
        setTopBottomVisible(false)
        setOnClickListener { setTopBottomVisible(!topBottomVisible) }
    }

    fun setTitle(title: String) {
        titleView.text = title
    }

    fun setLenght(length: Long) {
        this.length = length
    }

    /** The cover image, for the screen to load a thumbnail into. */
    fun imageView(): ImageView = coverView

    /** NiceVideoPlayer.MODE_NORMAL or MODE_FULL_SCREEN, as the screen switched it. */
    fun onPlayModeChanged(playMode: Int) {
        this.playMode = playMode
    }

    fun setOnClickFullScreenListener(listener: OnClickFullScreenListener?) {
        onClickFullScreenListener = listener
    }

    fun setOnPlayStateChangeListener(listener: OnPlayStateChangeListener?) {
        onPlayStateChangeListener = listener
    }

    fun setOnTopBottomViewVisibleListener(listener: OnTopBottomViewVisibleListener?) {
        onTopBottomViewVisibleListener = listener
    }

    /** Called by NiceVideoPlayer on each state change. */
    internal fun onPlayStateChanged(playState: Int) {
        coverView.visibility = if (playState == NiceVideoPlayer.STATE_IDLE) View.VISIBLE else View.GONE
        onPlayStateChangeListener?.onPlayStateChange(playState)
    }

    private fun setTopBottomVisible(visible: Boolean) {
        topBottomVisible = visible
        titleView.visibility = if (visible) View.VISIBLE else View.GONE
        fullScreenView.visibility = if (visible) View.VISIBLE else View.GONE
        onTopBottomViewVisibleListener?.onViewVisible(visible)
    }
}
