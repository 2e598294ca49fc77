// Stand-in for the AMap SDK's CameraUpdate: a change of the map camera, applied by the stand-in AMap
// to its current CameraPosition.
package com.amap.api.maps

import com.amap.api.maps.model.CameraPosition

/**
 * A camera change made by [CameraUpdateFactory]; [transform] turns the current camera into the new one.
 */
class CameraUpdate internal constructor(internal val transform: (CameraPosition) -> CameraPosition)
