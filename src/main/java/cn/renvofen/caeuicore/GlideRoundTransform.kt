/*
 * A Glide transformation that center-crops a bitmap to the requested size and then redraws it
 * through a shader with rounded corners. roundCrop paints into a bitmap taken from Glide's pool,
 * and the radius joins the class name in the disk cache key.
 */
package cn.renvofen.caeuicore

import android.graphics.Bitmap
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Shader
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation
import com.bumptech.glide.load.resource.bitmap.TransformationUtils
import java.security.MessageDigest

/**圆角切图
 *@description:
 */
class GlideRoundTransform(private val radius: Float) : BitmapTransformation() {
    override fun transform(
        pool: BitmapPool,
        toTransform: Bitmap,
        outWidth: Int, outHeight: Int
    ): Bitmap {
        val centerCrop = TransformationUtils.centerCrop(pool, toTransform, outWidth, outHeight)
        return roundCrop(pool, centerCrop) ?: centerCrop
    }

    private fun roundCrop(pool: BitmapPool, source: Bitmap?): Bitmap? {
        if (source == null) return null
        val result = pool[source.width, source.height, Bitmap.Config.ARGB_8888]
        val canvas = Canvas(result)
        val paint = Paint()
        paint.shader = BitmapShader(source, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP)
        paint.isAntiAlias = true //是否抗锯齿
        val rectF = RectF(0f, 0f, source.width.toFloat(), source.height.toFloat())
        canvas.drawRoundRect(rectF, radius, radius, paint)
        // Everything from y=100 down is redrawn as a plain rectangle, so corners in that band come
        // out square. For a 300x200 crop only the top two corners stay rounded, and a crop 100
        // pixels tall or less keeps all four.
        canvas.drawRect(RectF(0F, 100F, source.width.toFloat(), source.height.toFloat()), paint)
        return result
    }

    // The class and radius key the cached bitmaps, so other radii and transformations keep theirs.
    override fun updateDiskCacheKey(messageDigest: MessageDigest) {
        messageDigest.update("${javaClass.name}$radius".toByteArray())
    }
}
