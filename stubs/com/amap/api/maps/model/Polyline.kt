// Stand-in for the AMap SDK's Polyline: draws nothing; it keeps the points, width and color it was
// added with and whether it was removed from the map.
package com.amap.api.maps.model

/**
 * A line on an [com.amap.api.maps.AMap], made by addPolyline from a copy of its [PolylineOptions].
 */
class Polyline internal constructor(options: PolylineOptions, private val onRemove: (Polyline) -> Unit) {
    val points: List<LatLng> = options.points
    val width: Float = options.width
    val color: Int = options.color
    val isGeodesic: Boolean = options.isGeodesic

    /** True once [remove] (or the map's clear) has taken the line off the map. */
    var isRemoved = false
        private set

    /** Takes the line off its map. */
    fun remove() {
        if (isRemoved) return
        isRemoved = true
        onRemove(this)
    }
}
