// Stand-in for the AMap SDK's UiSettings: keeps the map's on-screen control switches as set.
package com.amap.api.maps

/**
 * The map's on-screen controls; shows nothing, keeps the switches.
 */
class UiSettings internal constructor() {
    /** Whether the +/- zoom buttons are shown; on by default. */
    var isZoomControlsEnabled = true
}
