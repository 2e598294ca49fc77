// Stand-in for the AMap SDK's CameraUpdateFactory: makes the camera changes that AMap.moveCamera and
// animateCamera apply (a new zoom level, or a whole new camera position).
package com.amap.api.maps

import com.amap.api.maps.model.CameraPosition

/**
 * Makes [CameraUpdate]s.
 */
object CameraUpdateFactory {

    /** Changes the zoom level only; target, tilt and bearing stay. */
    @JvmStatic
    fun zoomTo(zoom: Float): CameraUpdate = CameraUpdate { it.copy(zoom = zoom) }

    /** Replaces the whole camera with [position]. */
    @JvmStatic
    fun newCameraPosition(position: CameraPosition): CameraUpdate = CameraUpdate { position }
}
