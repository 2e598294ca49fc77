// Stand-in for IJKPlayer's widget.controller.VideoView: a frame with a title line that drives an
// IjkMediaPlayer stand-in; renders no video. Released when it leaves the window.
package tv.danmaku.ijk.media.player.widget.controller

import android.app.Activity
import android.content.Context
import android.net.Uri
import android.util.AttributeSet
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.TextView
import tv.danmaku.ijk.media.player.IjkMediaPlayer

/**
 * Video view with a title. start() before prepared starts playback once the source is prepared.
 */
class VideoView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    private val player = IjkMediaPlayer()
    private val titleView = TextView(context)
    private var startRequested = false

    init {
        addView(titleView, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.TOP))
        player.setOnPreparedListener { if (startRequested) player.start() }
    }

    /** Sets and prepares [uri]; a null Uri leaves the view empty. */
    fun setVideoURI(activity: Activity, uri: Uri?) {
        player.reset()
        startRequested = false
        if (uri == null) return
        player.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "start-on-prepared", 0)
        player.setDataSource(activity, uri)
        player.prepareAsync()
    }

    fun setTitle(title: String) {
        titleView.text = title
    }

    fun start() {
        startRequested = true
        player.start()
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        player.release()
    }
}
