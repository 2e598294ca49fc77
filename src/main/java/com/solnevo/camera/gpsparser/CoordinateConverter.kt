/*
 * Converts a WGS84 longitude and latitude into GCJ02 by adding a computed offset. Points outside a
 * fixed rectangle come back unchanged. Inside it, two polynomial and sine series give raw offsets,
 * which the curvature terms then scale into degrees.
 */
package com.solnevo.camera.gpsparser

import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * 坐标转换工具类
 * WGS84（GPS原始坐标） → GCJ02（高德坐标）
 */
object CoordinateConverter {
    private const val EARTH_R = 6378137.0 // 地球半径
    private const val MAGIC_NUM = 0.00669342162296594323 // 偏移量系数

    /** WGS84 → GCJ02（高德/Google） */
    fun wgs84ToGcj02(lng: Double, lat: Double): DoubleArray {
        // The rectangle is a coarse box, not a border test. For example, (0.0, 0.0) fails lng >=
        // 72.004 and is returned as given.
        if (outOfChina(lng, lat))
            return doubleArrayOf(lng, lat)
        // Both series take their inputs relative to the point (105.0, 35.0), so x and y are degree
        // differences from it.
        var dlat = transformLat(lng - 105.0, lat - 35.0)
        var dlng = transformLng(lng - 105.0, lat - 35.0)
        val radlat = lat / 180.0 * Math.PI
        var magic = sin(radlat)
        magic = 1 - MAGIC_NUM * magic * magic
        val sqrtMagic = sqrt(magic)
        // magic is 1 - e²·sin²(lat), built from MAGIC_NUM. The latitude offset is divided by the
        // meridian radius term, and the longitude offset below by the parallel radius, which
        // includes cos(lat). This converts the series values to degrees.
        dlat = (dlat * 180.0) / ((EARTH_R * (1 - MAGIC_NUM)) / (magic * sqrtMagic) * Math.PI)
        dlng = (dlng * 180.0) / (EARTH_R / sqrtMagic * cos(radlat) * Math.PI)
        return doubleArrayOf(lng + dlng, lat + dlat)
    }

    private fun transformLat(x: Double, y: Double): Double {
        var ret = -100.0 + 2.0 * x + 3.0 * y + 0.2 * y * y + 0.1 * x * y + 0.2 * sqrt(abs(x))
        ret += (20.0 * sin(6.0 * x * Math.PI) + 20.0 * sin(2.0 * x * Math.PI)) * 2.0 / 3.0
        ret += (20.0 * sin(y * Math.PI) + 40.0 * sin(y / 3.0 * Math.PI)) * 2.0 / 3.0
        ret += (160.0 * sin(y / 12.0 * Math.PI) + 320 * sin(y * Math.PI / 30.0)) * 2.0 / 3.0
        return ret
    }

    private fun transformLng(x: Double, y: Double): Double {
        var ret = 300.0 + x + 2.0 * y + 0.1 * x * x + 0.1 * x * y + 0.1 * sqrt(abs(x))
        ret += (20.0 * sin(6.0 * x * Math.PI) + 20.0 * sin(2.0 * x * Math.PI)) * 2.0 / 3.0
        ret += (20.0 * sin(x * Math.PI) + 40.0 * sin(x / 3.0 * Math.PI)) * 2.0 / 3.0
        ret += (150.0 * sin(x / 12.0 * Math.PI) + 300.0 * sin(x / 30.0 * Math.PI)) * 2.0 / 3.0
        return ret
    }

    /**
     * The bound checks are strict, so points exactly on an edge count as inside.
     */
    private fun outOfChina(lng: Double, lat: Double): Boolean {
        return lng < 72.004 || lng > 137.8347 || lat < 0.8293 || lat > 55.8271
    }
}
