// Stand-in for the AMap SDK's LatLng: a plain latitude/longitude pair (degrees) with value equality.
package com.amap.api.maps.model

/**
 * A point on the map, latitude and longitude in degrees.
 */
data class LatLng(val latitude: Double, val longitude: Double)
