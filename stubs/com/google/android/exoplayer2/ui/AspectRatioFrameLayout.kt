// Stand-in for ExoPlayer 2's AspectRatioFrameLayout: a FrameLayout that measures itself to a
// width/height ratio in the given resize mode; draws nothing of its own.
package com.google.android.exoplayer2.ui

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout

/**
 * FrameLayout kept at the ratio set by [setAspectRatio] (none until set).
 */
class AspectRatioFrameLayout @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null
) : FrameLayout(context, attrs) {

    private var aspectRatio = 0f

    /** One of the RESIZE_MODE_* constants. */
    var resizeMode = RESIZE_MODE_FIT
        set(value) {
            if (field != value) {
                field = value
                requestLayout()
            }
        }

    /** Width divided by height, e.g. 16f / 9. */
    fun setAspectRatio(widthHeightRatio: Float) {
        if (aspectRatio != widthHeightRatio) {
            aspectRatio = widthHeightRatio
            requestLayout()
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        if (aspectRatio <= 0f || resizeMode == RESIZE_MODE_FILL) return
        var width = measuredWidth
        var height = measuredHeight
        val wider = height == 0 || width.toFloat() / height > aspectRatio
        when (resizeMode) {
            RESIZE_MODE_FIXED_WIDTH -> height = (width / aspectRatio).toInt()
            RESIZE_MODE_FIXED_HEIGHT -> width = (height * aspectRatio).toInt()
            RESIZE_MODE_ZOOM -> if (wider) height = (width / aspectRatio).toInt() else width = (height * aspectRatio).toInt()
            else -> if (wider) width = (height * aspectRatio).toInt() else height = (width / aspectRatio).toInt()
        }
        super.onMeasure(
            MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
            MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY)
        )
    }

    companion object {
        /** Shrinks width or height to keep the ratio. */
        const val RESIZE_MODE_FIT = 0
        /** Keeps the width, sizes the height. */
        const val RESIZE_MODE_FIXED_WIDTH = 1
        /** Keeps the height, sizes the width. */
        const val RESIZE_MODE_FIXED_HEIGHT = 2
        /** Ignores the ratio. */
        const val RESIZE_MODE_FILL = 3
        /** Grows width or height to keep the ratio. */
        const val RESIZE_MODE_ZOOM = 4
    }
}
