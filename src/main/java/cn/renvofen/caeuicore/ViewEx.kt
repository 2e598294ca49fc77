/*
 * Extension helpers for views and contexts: dp-to-pixel conversion, short toasts, visibility and
 * enabled toggles that also set alpha, image loading through Glide or Fresco, and a guard against
 * fast repeated clicks. The click guard keeps its timestamps in the file-level fastClickArray map,
 * keyed by view id and shared by every view that calls it.
 */
package cn.renvofen.caeuicore

import android.content.Context
import android.content.res.Resources
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.Toast
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.facebook.drawee.backends.pipeline.Fresco
import com.facebook.drawee.controller.BaseControllerListener
import com.facebook.drawee.view.SimpleDraweeView
import com.facebook.imagepipeline.image.ImageInfo

/**
 * The pixel value is truncated by toInt, so 1 dp at density 1.5 gives 1, not 2.
 */
fun Context.dp(value: Int): Int {
    return TypedValue.applyDimension(
        TypedValue.COMPLEX_UNIT_DIP,
        value.toFloat(), resources.displayMetrics
    ).toInt()
}

fun View.dp(value: Int): Int {
    return dp(value.toFloat()).toInt()
}

fun View.dp(value: Float): Float {
    return TypedValue.applyDimension(
        TypedValue.COMPLEX_UNIT_DIP,
        value,
        this.resources.displayMetrics
    )
}

fun Context.toast(msg: String) {
    Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
}

fun Context.toast(msg: Int) {
    Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
}

fun View.toast(msg: Int) = context.toast(msg)

/**
 * isVisible hides with GONE, which frees the layout space, while setVisible hides with INVISIBLE,
 * which keeps it.
 */
var View.isVisible
    get() = this.visibility == View.VISIBLE
    set(value) {
        this.visibility = if (value) View.VISIBLE else View.GONE
    }
var View.setVisible
    get() = this.visibility == View.VISIBLE
    set(value) {
        this.visibility = if (value) View.VISIBLE else View.INVISIBLE
    }

var View.enable
    get() = this.isEnabled
    set(value) {
        this.isEnabled = value
        this.alpha = if(value) 1.0f else 0.5f
    }

/**
 * Assigning layoutParams back is what makes the view apply the changes made in block.
 */
inline fun View.updateLayoutParams(block: ViewGroup.LayoutParams.() -> Unit) {
    val p = layoutParams
    block(p)
    layoutParams = p
}

fun View.animationVisible(visible: Boolean) {
    this.visibility = if (visible) View.VISIBLE else View.GONE
    val alpha = if (visible) 1f else 0f
    this@animationVisible.animate().alpha(alpha)
        .setDuration(300)
        .start()
}


fun ImageView.loadImage(path: String) {
    GlideApp
        .with(this)
        .load(path)
        .centerCrop()
        .into(this)
}

/**
 * Callers must pass a SimpleDraweeView, because any other ImageView fails the cast at the end.
 */
fun ImageView.loadImageHttp(path: String) {
    val controller = Fresco.newDraweeControllerBuilder()
        .setUri(path)
        .setAutoPlayAnimations(true)
        .setControllerListener(object : BaseControllerListener<ImageInfo>() {
            override fun onFailure(id: String?, throwable: Throwable?) {
            }
        })
        .build()
    (this as SimpleDraweeView).controller = controller
}


/**
 * Rounds the corners with a radius of 10 dp, converted with the system display density.
 */
fun ImageView.loadImageWithRound(path: String) {
    GlideApp
        .with(this)
        .load(path)
        .centerCrop()
        .skipMemoryCache(true) //禁止内存存储
        .transform(GlideRoundTransform(10 * Resources.getSystem().displayMetrics.density))
        .into(this)
}

/**
 * Caches only the decoded resource on disk and, unlike loadImage, applies no center crop.
 */
fun ImageView.loadImagePreview(path: String) {
    GlideApp
        .with(this)
        .load(path)
        .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
        .into(this)
}




val fastClickArray = HashMap<Int,Long>()
/**
 * Call this inside a click handler: block runs only if more than intervalTime ms have passed since
 * it last ran for this view id. With 1000 ms, calls at 5000 and 6100 run, but a call at 5800 or at
 * exactly 6000 is dropped. Skipped calls do not update the stored time.
 */
fun View.unFastClick(intervalTime: Long = 1000, block: () -> Unit) {
    if (fastClickArray.containsKey(this.id)) {
        val lastTime: Long = fastClickArray[this.id] ?: 0L
        if (System.currentTimeMillis() - lastTime > intervalTime) {
            fastClickArray[this.id] = System.currentTimeMillis()
            block()
        }
    } else {
        fastClickArray[this.id] = System.currentTimeMillis()
        block()
    }
}
