// Stand-in for the AMap SDK's AMapLocationListener: receives each result of AMapLocationClient.
package com.amap.api.location

/**
 * Gets every location result (or error) of an [AMapLocationClient], on the main thread.
 */
fun interface AMapLocationListener {
    fun onLocationChanged(location: AMapLocation)
}
