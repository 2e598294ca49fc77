/*
 * Fused fix record: position, bearing, median accuracy, satellites, 0–5 signal stars.
 */
package cn.renvofen.zs.ex

data class LocationData(
    val latitude: Double,
    val longitude: Double,
    val speed: Float,
    val bearing: Float,
    val accuracy: Float,
    val satelliteCount:Int,
    val gpsSignals:Int
)
