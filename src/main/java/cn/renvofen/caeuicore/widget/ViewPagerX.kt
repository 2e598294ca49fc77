/*
 * ViewPager whose swiping is switched by isUserInputEnabled. While it is false, the pager neither
 * intercepts nor handles touches.
 */
package cn.renvofen.caeuicore.widget

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import androidx.viewpager.widget.ViewPager

/**
 * ViewPager whose swiping can be turned off, as in selection mode.
 */
class ViewPagerX @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    ViewPager(context, attrs) {

    var isUserInputEnabled = true

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        // The flag is checked first, so the pager's drag logic never runs while input is off.
        return isUserInputEnabled && super.onInterceptTouchEvent(ev)
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(ev: MotionEvent): Boolean {
        return isUserInputEnabled && super.onTouchEvent(ev)
    }
}
