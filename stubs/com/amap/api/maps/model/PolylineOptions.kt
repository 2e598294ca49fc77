// Stand-in for the AMap SDK's PolylineOptions: the points, width, color and geodesic flag of a line
// to add; the stand-in AMap copies them into a Polyline.
package com.amap.api.maps.model

/**
 * Settings for [com.amap.api.maps.AMap.addPolyline].
 */
class PolylineOptions {
    private val _points = mutableListOf<LatLng>()
    val points: List<LatLng> get() = _points.toList()
    var width = 10f
        private set
    var color = 0xFF000000.toInt()
        private set
    var isGeodesic = false
        private set

    fun addAll(points: Iterable<LatLng>): PolylineOptions = apply { _points.addAll(points) }

    /** Line width in pixels. */
    fun width(width: Float): PolylineOptions = apply { this.width = width }

    /** Line color as ARGB. */
    fun color(color: Int): PolylineOptions = apply { this.color = color }

    fun geodesic(geodesic: Boolean): PolylineOptions = apply { isGeodesic = geodesic }
}
