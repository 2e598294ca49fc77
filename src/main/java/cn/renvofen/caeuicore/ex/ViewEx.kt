/*
 * Android UI helper extensions: toasts, transparent system bars, press and enable dimming, menu
 * icon toggling, click throttling, lifecycle-bound delayed posts, dp/px/sp conversion, tinting and
 * color lookup. The three unFastClick overloads share the top-level fastClickArray map, keyed by
 * view id, so throttling state is global across views. Views with the same id, including views
 * without an id, share one entry.
 */
package cn.renvofen.caeuicore.ex

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.os.Build
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.annotation.ColorRes
import androidx.annotation.DrawableRes
import androidx.annotation.RequiresApi
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.DrawableCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

// Last click time per view id
val fastClickArray = hashMapOf<Int, Long>()

/**
 * Setting this also dims a disabled view to half alpha and restores full alpha when it is enabled
 * again.
 */
var View.enable: Boolean
    get() = isEnabled
    set(value) {
        // An unchanged value returns early, so alpha set elsewhere is left alone.
        if (isEnabled == value) return
        isEnabled = value
        alpha = if (value) 1F else 0.5F
    }

fun Context.toast(msg: String) {
    Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
}

fun Context.toast(msg: Int) {
    Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
}

fun Fragment.toast(msg: String) {
    Toast.makeText(requireContext(), msg, Toast.LENGTH_SHORT).show()
}

@RequiresApi(Build.VERSION_CODES.LOLLIPOP)
fun Activity.statusBar() {
    // The layout flags let content draw under the status and navigation bars, and the transparent
    // colors make those bars see-through over it.
    window.decorView.systemUiVisibility =
        View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
    window.navigationBarColor = Color.TRANSPARENT
    window.statusBarColor = Color.TRANSPARENT
}

@SuppressLint("ClickableViewAccessibility")
fun View.setPressEffect() {
    setOnTouchListener { v, event ->
        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                v.alpha = 0.5F
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                v.alpha = 1F
            }

        }
        // Returning false leaves the event unconsumed, so the view's normal click handling still
        // runs after the alpha change.
        false
    }
}

fun MenuItem.checked(color: Int, check: Int, normal: Int) {
    isChecked = !isChecked
    setIcon(if (isChecked) check else normal)
    // mutate() keeps the tint from spreading to other users of the same drawable resource.
    icon.mutate().let {
        DrawableCompat.setTint(it, color)
    }
}


/**
 * Runs block only if this id's last accepted click is more than intervalTime old. With the last
 * click at 5000 ms and a 1000 ms interval, a click at 5800 is dropped, while one at 6100 runs and
 * becomes the new mark. Dropped clicks do not move the mark.
 */
inline fun View.unFastClick(
    intervalTime: Long = 1000L,
    block: () -> Unit
) {
    if (fastClickArray.containsKey(id)) {
        (fastClickArray[id] ?: 0L).run {
            val currentTime = System.currentTimeMillis()
            // The currentTime < this case lets a click through when the clock has gone backwards,
            // instead of blocking until it catches up.
            if (currentTime - this > intervalTime || currentTime < this) {
                fastClickArray[id] = System.currentTimeMillis()
                block()
            }
        }
    } else {
        fastClickArray[id] = System.currentTimeMillis()
        block()
    }
}

/**
 * A repeat click must also be more than intervalTime after otherId's last accepted click. An
 * otherId with no entry counts as 0. A view's first click skips the otherId check.
 */
inline fun View.unFastClick(
    otherId: Int,
    intervalTime: Long = 1000L,
    block: () -> Unit
) {
    if (fastClickArray.containsKey(id)) {
        (fastClickArray[id] ?: 0L).run {
            val currentTime = System.currentTimeMillis()
            val otherTime = fastClickArray[otherId] ?: 0L
            if (currentTime - this > intervalTime && currentTime - otherTime > intervalTime) {
                fastClickArray[id] = System.currentTimeMillis()
                block()
            }
        }
    } else {
        fastClickArray[id] = System.currentTimeMillis()
        block()
    }
}

/**
 * Makes otherViews unclickable for 400 ms, re-enabling them through this view's queue whether or
 * not block ran.
 */
inline fun View.unFastClick(
    otherViews: ArrayList<View>,
    intervalTime: Long = 1000L,
    block: () -> Unit
) {
    otherViews.forEach {
        it.isClickable = false
    }
    if (fastClickArray.containsKey(id)) {
        (fastClickArray[id] ?: 0L).run {
            val currentTime = System.currentTimeMillis()
            if (currentTime - this > intervalTime) {
                fastClickArray[id] = System.currentTimeMillis()
                block()
            }
        }
        postDelayed({
            otherViews.forEach {
                it.isClickable = true
            }
        }, 400L)
    } else {
        fastClickArray[id] = System.currentTimeMillis()
        block()

        postDelayed({
            otherViews.forEach {
                it.isClickable = true
            }
        }, 400L)
    }
}


/**
 * If the lifecycle reaches ON_DESTROY before block runs, the pending block is removed and the
 * observer unregisters itself.
 */
fun View.postDelayed(delayMillis: Long, lifecycle: Lifecycle, block: Runnable) {
    lifecycle.addObserver(object : LifecycleEventObserver {
        override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
            if (event == Lifecycle.Event.ON_DESTROY) {
                removeCallbacks(block)
                source.lifecycle.removeObserver(this)
            }
        }
    })
    postDelayed(block, delayMillis)
}






/**
 * dip转pix
 *
 * @param context Context
 * @param dpValue dpValue
 * @return pixValue
 */
fun dip2px(context: Context, dpValue: Float): Int {
    val scale = context.resources.displayMetrics.density
    // Adding 0.5 before toInt rounds to the nearest value for positive input: 10 dp at density
    // 2.75 gives 27.5 + 0.5, which is 28 px.
    return (dpValue * scale + 0.5f).toInt()
}

/**
 * pix转dip
 *
 * @param context Context
 * @param pxValue pxValue
 * @return dip
 */
fun px2dip(context: Context, pxValue: Float): Int {
    val scale = context.resources.displayMetrics.density
    return (pxValue / scale + 0.5f).toInt()
}

/**
 * px 转 sp
 *
 * @param context Context
 * @param pxValue pxValue
 * @return sp 值
 */
fun px2sp(context: Context, pxValue: Float): Int {
    // scaledDensity includes the user's font scale, so sp results follow the system text size.
    val fontScale = context.resources.displayMetrics.scaledDensity
    return (pxValue / fontScale + 0.5f).toInt()
}

/**
 * sp 转 px
 *
 * @param context Context
 * @param spValue spValue
 * @return px 值
 */
fun sp2px(context: Context, spValue: Float): Float {
    val fontScale = context.resources.displayMetrics.scaledDensity
    // The result stays a Float, so the 0.5 is added but not truncated: 14 sp at scaledDensity 2
    // gives 28.5.
    return spValue * fontScale + 0.5f
}




fun printNavigationBarColor(activity: Activity) {
    val decorView = activity.window.decorView
    val visibleRect = Rect()
    decorView.getWindowVisibleDisplayFrame(visibleRect)
    val screenHeight = decorView.height
    val visibleHeight = visibleRect.height()
    println("Navigation Bar Color: ${Color.parseColor("#" + "%08x".format(activity.window.navigationBarColor))}")
}

fun ImageView.setTintColor(@ColorRes colorId: Int) {
    val drawable = drawable
    val color = ContextCompat.getColor(context, colorId)
    // The wrapped drawable is set back on the view so that the tinted copy is what it shows.
    val wrappedDrawable: Drawable = DrawableCompat.wrap(drawable)
    DrawableCompat.setTint(wrappedDrawable, color)
    setImageDrawable(wrappedDrawable)
}

fun ImageView.clearTint() {
    DrawableCompat.setTintList(drawable, null)
}

fun Activity.getColorById(@ColorRes colorId: Int): Int {
    return ContextCompat.getColor(this, colorId)
}

fun Fragment.getColorById(@ColorRes colorId: Int): Int {
    return ContextCompat.getColor(requireContext(), colorId)
}

fun View.getColorById(@ColorRes colorId: Int): Int {
    return ContextCompat.getColor(context, colorId)
}

/**
 * Intrinsic bounds size the image to its own dimensions, and the top, right and bottom drawables
 * are cleared.
 */
fun TextView.setDrawableLeft(@DrawableRes id: Int) {
    // 获取图片资源
    val drawable = ContextCompat.getDrawable(context, id)

    // 将图片设置到 TextView 的左侧
    this.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null)
}

fun TextView.clearDrawable() {
    this.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null)
}
