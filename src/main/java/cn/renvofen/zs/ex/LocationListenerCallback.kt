/*
 * Receives each LocationData record that GpsHelper builds from a GPS fix.
 */
package cn.renvofen.zs.ex

interface LocationListenerCallback {
    fun onLocationUpdate(data: LocationData)
}
