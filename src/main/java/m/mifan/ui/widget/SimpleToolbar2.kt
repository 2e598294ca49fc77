/*
 * Custom ViewGroup that places children by their string tag. Return views go at the left margin,
 * titles are centered horizontally, and actions go at the right margin; all are centered
 * vertically. onMeasure measures every child with the parent's own specs before onLayout positions
 * them. The private add helpers create icon, title and action views with these tags and with sizes
 * converted from dp.
 */
package m.mifan.ui.widget

import android.content.Context
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import kotlin.math.min

class SimpleToolbar2 @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) :
    ViewGroup(context, attrs, defStyleAttr) {

    private fun addReturnView(icon: Drawable) {
        PressImageView(context).apply {
            setImageDrawable(icon)
            setPadding(iconPadding, iconPadding, iconPadding, iconPadding)
            val layoutParams = ViewGroup.LayoutParams(iconSize, iconSize)
            tag = VIEW_TYPE_RETURN
            this@SimpleToolbar2.addView(this, layoutParams)
        }
    }

    private fun addTitleView(title: String) {
        TextView(context).apply {
            text = title
            gravity = Gravity.CENTER
            val layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT
            )
            tag = VIEW_TYPE_TITLE
            // TextView has no addView, so this call goes to the toolbar.
            addView(this, layoutParams)
        }
    }

    private fun addActionView(title: String) {
        PressTextView(context).apply {
            text = title
            gravity = Gravity.CENTER
            val layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT
            )
            tag = VIEW_TYPE_ACTION
            this@SimpleToolbar2.addView(this, layoutParams)
        }
    }

    private fun addActionView(icon: Drawable) {
        PressImageView(context).apply {
            setImageDrawable(icon)
            val layoutParams = ViewGroup.LayoutParams(iconSize, iconSize)
            setPadding(iconPadding, iconPadding, iconPadding, iconPadding)
            tag = VIEW_TYPE_ACTION
            addView(this, layoutParams)
        }
    }

    /**
     * Converted to pixels at construction; 40dp at density 2.0 gives 80 px.
     */
    private val lrMargin = dp(5)
    private val iconSize = dp(40)
    private val iconPadding = dp(5)

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        val maxWidth = r - l
        val maxHeight = b - t
        for (i in 0 until childCount) {
            val childView = getChildAt(i)
            val childWidth = childView.measuredWidth
            val childHeight = childView.measuredHeight
            // Integer centering: a 56 px parent and a 40 px child give top 8.
            val top = (maxHeight - childHeight) / 2
            var left = 0
            // A child whose tag matches none of the three types keeps left 0.
            when (childView.tag.toString()) {
                VIEW_TYPE_RETURN -> {
                    left = lrMargin
                }

                VIEW_TYPE_TITLE -> {
                    // Centered on the full width whatever the side children are; width 400 and a
                    // 100 px title give left 150.
                    left = (maxWidth - childWidth) / 2
                }

                VIEW_TYPE_ACTION -> {
                    // Every action view gets the same right-aligned spot, so several actions stack
                    // on top of each other.
                    left = maxWidth - childWidth - lrMargin
                }
            }
            childView.layout(left, top, left + childWidth, top + childHeight)
        }
    }

    private val maxPadding
        get() = when (childCount) {
            3 -> min(getChildAt(0).measuredWidth, getChildAt(2).measuredWidth)
            2 -> getChildAt(0).measuredWidth
            else -> 0
        }

    /**
     * super sets this view's size from the specs, then each child is measured against the full
     * specs, not against the space other children leave.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        measureChildren(widthMeasureSpec, heightMeasureSpec)
    }

    /**
     * The result is truncated toward zero.
     */
    fun View.dp(value: Int): Int {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value.toFloat(), resources.displayMetrics)
            .toInt()
    }
}
