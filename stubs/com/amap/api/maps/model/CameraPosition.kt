// Stand-in for the AMap SDK's CameraPosition: the map camera's target, zoom, tilt and bearing, built
// through its Builder; a plain value that the stand-in AMap keeps as its current camera.
package com.amap.api.maps.model

/**
 * Where the map camera looks: [target], [zoom] level, [tilt] and [bearing] in degrees.
 */
data class CameraPosition(
    val target: LatLng,
    val zoom: Float,
    val tilt: Float,
    val bearing: Float
) {
    /**
     * Builds a [CameraPosition]; the target must be set, the other values default to 0.
     */
    class Builder {
        private var target: LatLng? = null
        private var zoom = 0f
        private var tilt = 0f
        private var bearing = 0f

        fun target(target: LatLng): Builder = apply { this.target = target }

        fun zoom(zoom: Float): Builder = apply { this.zoom = zoom }

        fun tilt(tilt: Float): Builder = apply { this.tilt = tilt }

        fun bearing(bearing: Float): Builder = apply { this.bearing = bearing }

        fun build(): CameraPosition =
            CameraPosition(checkNotNull(target) { "CameraPosition needs a target" }, zoom, tilt, bearing)
    }
}
