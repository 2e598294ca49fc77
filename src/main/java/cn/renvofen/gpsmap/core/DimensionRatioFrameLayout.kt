/*
 * A FrameLayout that keeps a fixed width-to-height ratio, 16:9 unless a subclass overrides
 * getDimensionRatio. When the parent fixes the width, the height is derived from it. Failing that,
 * a fixed height yields the width. If neither is exact, plain FrameLayout measuring applies and
 * the ratio is ignored. In both ratio branches each child is measured against the derived size.
 */
package cn.renvofen.gpsmap.core

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout
import kotlin.math.roundToInt

open class DimensionRatioFrameLayout @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {
    /**
     * 16 / 9f is float division, about 1.778; 16 / 9 would be the integer 1.
     */
    private val dimensionRatio: Float = 16 / 9f

    /**
     * onMeasure reads this on every pass, so an override takes effect at the next layout.
     */
    protected open fun getDimensionRatio(): Float {
        return dimensionRatio
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val widthSpecMode = MeasureSpec.getMode(widthMeasureSpec)
        val heightSpecMode = MeasureSpec.getMode(heightMeasureSpec)

        // Width is checked first, so when both specs are EXACTLY the given height is replaced by
        // the derived one.
        if (widthSpecMode == MeasureSpec.EXACTLY) {
            val width = MeasureSpec.getSize(widthMeasureSpec)
            // Example: an exact width of 1920 gives 1920 / 1.778, which rounds to 1080.
            val height = (width / getDimensionRatio()).roundToInt()

            setMeasuredDimension(width, height)

            // Children are measured within the area left after padding, which measureChildren
            // takes off the layout's own size.
            val childWidthSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY)
            val childHeightSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY)

            measureChildren(
                childWidthSpec,
                childHeightSpec
            )
        } else if (heightSpecMode == MeasureSpec.EXACTLY) {
            val height = MeasureSpec.getSize(heightMeasureSpec)
            // Example: an exact height of 720 gives 720 × 1.778, which rounds to 1280.
            val width = (height * getDimensionRatio()).roundToInt()

            setMeasuredDimension(width, height)

            val childWidthSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY)
            val childHeightSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY)
            measureChildren(
                childWidthSpec,
                childHeightSpec
            )
        } else {
            // Reached when both modes are AT_MOST or UNSPECIFIED.
            super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        }
    }
}
