// Stand-in for the AMap SDK's AMapLocation: a platform Location (lat/lng, accuracy, speed, bearing,
// time) with the SDK's error code (0 = success), error text and city code (empty: no geocoding here).
package com.amap.api.location

import android.location.Location

/**
 * One location result handed to [AMapLocationListener]; [errorCode] 0 means [location] is a fix.
 */
class AMapLocation(
    location: Location,
    val errorCode: Int = 0,
    val errorInfo: String = "success",
    val cityCode: String = ""
) : Location(location)
