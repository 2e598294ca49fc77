// Stand-in for the AMap SDK's AMap: a renderer that draws nothing; it keeps the markers and
// polylines on the map, the camera position after moveCamera/animateCamera, the map language, the
// UI settings and the camera-change listener, and tells that listener about every camera change.
package com.amap.api.maps

import android.os.Handler
import android.os.Looper
import com.amap.api.maps.model.CameraPosition
import com.amap.api.maps.model.LatLng
import com.amap.api.maps.model.Marker
import com.amap.api.maps.model.MarkerOptions
import com.amap.api.maps.model.Polyline
import com.amap.api.maps.model.PolylineOptions
import java.util.concurrent.CopyOnWriteArrayList

/**
 * The map of a [TextureMapView]. Camera changes are reported to the [OnCameraChangeListener]
 * (onCameraChange, then onCameraChangeFinish); an animation ends on the main looper after its
 * duration.
 */
class AMap internal constructor() {

    /** Told when the camera moves, by the app or by an animation. */
    interface OnCameraChangeListener {
        fun onCameraChange(position: CameraPosition)

        fun onCameraChangeFinish(position: CameraPosition)
    }

    /** Told when an [animateCamera] ends or is cut short by another camera change. */
    interface CancelableCallback {
        fun onFinish()

        fun onCancel()
    }

    private val handler = Handler(Looper.getMainLooper())
    // The app adds and removes markers and lines from background threads too.
    private val _markers = CopyOnWriteArrayList<Marker>()
    private val _polylines = CopyOnWriteArrayList<Polyline>()
    private var language: String? = null
    private var cameraChangeListener: OnCameraChangeListener? = null
    private var animation: Runnable? = null
    private var animationCallback: CancelableCallback? = null

    /** Markers on the map, in the order they were added. */
    val markers: List<Marker> get() = _markers.toList()

    /** Lines on the map, in the order they were added. */
    val polylines: List<Polyline> get() = _polylines.toList()

    val uiSettings = UiSettings()

    /** The camera now; starts at (0, 0), zoom 10. */
    var cameraPosition = CameraPosition(LatLng(0.0, 0.0), 10f, 0f, 0f)
        private set

    /** The language given to [setMapLanguage], or null. */
    val mapLanguage: String? get() = language

    /** The listener given to [setOnCameraChangeListener], or null. */
    val onCameraChangeListener: OnCameraChangeListener? get() = cameraChangeListener

    /** Sets the language of the map's labels, e.g. "zh_cn" or "en". */
    fun setMapLanguage(language: String) {
        this.language = language
    }

    fun setOnCameraChangeListener(listener: OnCameraChangeListener?) {
        cameraChangeListener = listener
    }

    /** Moves the camera at once; a running animation is cancelled first. */
    fun moveCamera(update: CameraUpdate) {
        cancelAnimation()
        applyCamera(update.transform(cameraPosition))
    }

    /**
     * Moves the camera when [durationMs] has passed on the main looper, then calls
     * [callback]'s onFinish; a later camera change cancels it (onCancel).
     */
    fun animateCamera(update: CameraUpdate, durationMs: Long, callback: CancelableCallback?) {
        cancelAnimation()
        val target = update.transform(cameraPosition)
        val end = Runnable {
            animation = null
            animationCallback = null
            applyCamera(target)
            callback?.onFinish()
        }
        animation = end
        animationCallback = callback
        handler.postDelayed(end, durationMs)
    }

    /** Adds a marker made from the current values of [options]. */
    fun addMarker(options: MarkerOptions): Marker {
        val marker = Marker(options) { _markers.remove(it) }
        _markers.add(marker)
        return marker
    }

    /** Adds a line made from the current values of [options]. */
    fun addPolyline(options: PolylineOptions): Polyline {
        val polyline = Polyline(options) { _polylines.remove(it) }
        _polylines.add(polyline)
        return polyline
    }

    /** Removes every marker and line. */
    fun clear() {
        _markers.toList().forEach { it.remove() }
        _polylines.toList().forEach { it.remove() }
    }

    /** Drops a pending animation without calling its callback; used when the map view is destroyed. */
    internal fun destroy() {
        animation?.let { handler.removeCallbacks(it) }
        animation = null
        animationCallback = null
        clear()
    }

    /** Restores a camera kept by the map view's saved state. */
    internal fun restoreCamera(position: CameraPosition) {
        cameraPosition = position
    }

    private fun applyCamera(position: CameraPosition) {
        cameraPosition = position
        cameraChangeListener?.onCameraChange(position)
        cameraChangeListener?.onCameraChangeFinish(position)
    }

    private fun cancelAnimation() {
        val running = animation ?: return
        handler.removeCallbacks(running)
        val callback = animationCallback
        animation = null
        animationCallback = null
        callback?.onCancel()
    }
}
