// Stand-in for the AMap SDK's TextureMapView: an empty FrameLayout that draws no map; it holds the
// AMap, follows the host's lifecycle calls and keeps the camera across saved instance state.
package com.amap.api.maps

import android.content.Context
import android.os.Bundle
import android.widget.FrameLayout
import com.amap.api.maps.model.CameraPosition
import com.amap.api.maps.model.LatLng

/**
 * The map view; the host forwards onCreate/onResume/onPause/onDestroy/onSaveInstanceState to it.
 */
class TextureMapView(context: Context) : FrameLayout(context) {

    /** The map shown by this view. */
    val map = AMap()

    /** True between [onResume] and [onPause]. */
    var isResumed = false
        private set

    /** True after [onDestroy]. */
    var isDestroyed = false
        private set

    /** Restores the camera saved by [onSaveInstanceState], if [savedInstanceState] has one. */
    fun onCreate(savedInstanceState: Bundle?) {
        val saved = savedInstanceState?.getDoubleArray(KEY_CAMERA) ?: return
        map.restoreCamera(
            CameraPosition(LatLng(saved[0], saved[1]), saved[2].toFloat(), saved[3].toFloat(), saved[4].toFloat())
        )
    }

    fun onResume() {
        isResumed = true
    }

    fun onPause() {
        isResumed = false
    }

    /** Nothing is cached, so there is nothing to free. */
    fun onLowMemory() {
    }

    /** Clears the map and drops a pending camera animation. */
    fun onDestroy() {
        isResumed = false
        isDestroyed = true
        map.destroy()
    }

    /** Saves the camera (target, zoom, tilt, bearing). */
    fun onSaveInstanceState(outState: Bundle) {
        val camera = map.cameraPosition
        outState.putDoubleArray(
            KEY_CAMERA,
            doubleArrayOf(
                camera.target.latitude,
                camera.target.longitude,
                camera.zoom.toDouble(),
                camera.tilt.toDouble(),
                camera.bearing.toDouble()
            )
        )
    }

    private companion object {
        const val KEY_CAMERA = "com.amap.api.maps.TextureMapView.camera"
    }
}
