// Stand-in for the AMap SDK's MarkerOptions: the settings of a marker to add (position, icon, flat,
// anchor, z-index, draggable); the stand-in AMap copies them into a Marker.
package com.amap.api.maps.model

/**
 * Settings for [com.amap.api.maps.AMap.addMarker]; one instance may be reused for several markers.
 */
class MarkerOptions {
    var position: LatLng? = null
        private set
    var icon: BitmapDescriptor? = null
        private set
    var anchorU = 0.5f
        private set
    var anchorV = 1f
        private set
    var zIndex = 0f
        private set
    var isDraggable = false
        private set

    /** Whether the marker lies flat on the map (turns with it) instead of facing the screen. */
    var isFlat = false

    fun position(position: LatLng): MarkerOptions = apply { this.position = position }

    fun icon(icon: BitmapDescriptor?): MarkerOptions = apply { this.icon = icon }

    /** Anchor point of the icon as fractions of its width and height. */
    fun anchor(u: Float, v: Float): MarkerOptions = apply {
        anchorU = u
        anchorV = v
    }

    fun zIndex(zIndex: Float): MarkerOptions = apply { this.zIndex = zIndex }

    fun draggable(draggable: Boolean): MarkerOptions = apply { isDraggable = draggable }
}
