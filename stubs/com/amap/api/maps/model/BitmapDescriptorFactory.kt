// Stand-in for the AMap SDK's BitmapDescriptorFactory: wraps a Bitmap, or snapshots a View into a
// Bitmap, as a marker icon.
package com.amap.api.maps.model

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View

/**
 * Makes [BitmapDescriptor]s for marker icons.
 */
object BitmapDescriptorFactory {

    /**
     * Wraps [bitmap]; a null bitmap (e.g. a resource that failed to decode) gives null.
     */
    @JvmStatic
    fun fromBitmap(bitmap: Bitmap?): BitmapDescriptor? = bitmap?.let { BitmapDescriptor(it) }

    /**
     * Measures and lays out [view] at its wanted size and draws it into a new bitmap
     * (at least 1 x 1 pixel).
     */
    @JvmStatic
    fun fromView(view: View): BitmapDescriptor {
        val unspecified = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
        view.measure(unspecified, unspecified)
        val width = view.measuredWidth.coerceAtLeast(1)
        val height = view.measuredHeight.coerceAtLeast(1)
        view.layout(0, 0, width, height)
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        return BitmapDescriptor(bitmap)
    }
}
