// Stand-in for ExoPlayer 2's StyledPlayerView: a FrameLayout that holds the player it shows and a
// resize mode; draws no video and has no controls of its own.
package com.google.android.exoplayer2.ui

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout
import com.google.android.exoplayer2.Player

/**
 * View of a [Player]. The resize mode is one of AspectRatioFrameLayout's RESIZE_MODE_* values.
 */
class StyledPlayerView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    /** The player shown here, or null. */
    var player: Player? = null

    /** Kotlin callers assign it; Java-style callers use [setResizeMode]. */
    var resizeMode: Int = AspectRatioFrameLayout.RESIZE_MODE_FIT
        @JvmName("assignResizeMode") set

    fun setResizeMode(resizeMode: Int) {
        this.resizeMode = resizeMode
    }
}
