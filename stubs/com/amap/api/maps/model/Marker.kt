// Stand-in for the AMap SDK's Marker: draws nothing; it keeps the values it was added with, its
// rotation and whether it was removed from the map.
package com.amap.api.maps.model

/**
 * A marker on an [com.amap.api.maps.AMap], made by addMarker from a copy of its [MarkerOptions].
 */
class Marker internal constructor(options: MarkerOptions, private val onRemove: (Marker) -> Unit) {
    val position: LatLng? = options.position
    val icon: BitmapDescriptor? = options.icon
    val isFlat: Boolean = options.isFlat
    val anchorU: Float = options.anchorU
    val anchorV: Float = options.anchorV
    val zIndex: Float = options.zIndex
    val isDraggable: Boolean = options.isDraggable

    /** Rotation of the icon in degrees, counter-clockwise. */
    var rotateAngle = 0f

    /** True once [remove] (or the map's clear) has taken the marker off the map. */
    var isRemoved = false
        private set

    /** Takes the marker off its map. */
    fun remove() {
        if (isRemoved) return
        isRemoved = true
        onRemove(this)
    }
}
