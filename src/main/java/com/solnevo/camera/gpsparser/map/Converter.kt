package com.solnevo.camera.gpsparser.map

import com.solnevo.camera.gpsparser.CoordinateConverter
import com.solnevo.camera.gpsparser.GpsmapLibrary

/**
 * Turns a GPS (WGS-84) position into the map's coordinates: GCJ-02 for the flavour whose map needs
 * it (isTecent), unchanged otherwise.
 */
object Converter {

    class LatLng(val latitude: Double, val longitude: Double)

    fun convert(latitude: Double, longitude: Double): LatLng {
        if (!GpsmapLibrary.getIsTecent()) return LatLng(latitude, longitude)
        val lngLat = CoordinateConverter.wgs84ToGcj02(longitude, latitude)
        return LatLng(lngLat[1], lngLat[0])
    }
}
