/*
 * Turns one location fix into a GpsInfo for the map preview, converting coordinates to GCJ-02 when
 * BuildConfig.IS_TECENT is set and speed from m/s to km/h or mph according to viewModel.speedUnit.
 * Each fix is appended to gpsList. Then, on the main thread, the fix and the whole list go to
 * mapDelegate, and the signal icon is updated. It must run inside a coroutine, because the UI
 * steps switch to Dispatchers.Main.
 */
package cn.renvofen.zs.ui.camera

import android.util.Log
import android.widget.ImageView
import cn.renvofen.zs.BuildConfig
import cn.renvofen.zs.R
import cn.renvofen.zs.ex.LocationData
import com.solnevo.camera.gpsparser.CoordinateConverter
import com.solnevo.camera.gpsparser.GpsInfo
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.util.Locale

suspend fun ControlActivity.handleLocationUpdate(data: LocationData) {
    Log.d(
        "GPS",
        "Lat:${data.latitude}, Lon:${data.longitude}, Speed:${data.speed * 3.6} km/h, Bearing:${data.bearing}, Accuracy:${data.accuracy}, Satellites:${data.satelliteCount}"
    )

    // The result is read as [longitude, latitude], but it is only used when IS_TECENT is set;
    // otherwise the raw WGS-84 values stay.
    val gcjResult: DoubleArray =
        CoordinateConverter.wgs84ToGcj02(data.longitude, data.latitude)

    var longitude = data.longitude
    var latitude = data.latitude

    if (BuildConfig.IS_TECENT) {
        longitude = gcjResult[0]
        latitude = gcjResult[1]
    }

    // Example: 10 m/s gives 36.0 km/h, or 22.4 mph after dividing by 1.609344; anything under 1
    // km/h shows as "0".
    val speedKmh = data.speed * 3.6
    // Locale.US keeps the decimal point so the value can be parsed back with toFloat()
    var speed = if (speedKmh < 1.0) "0" else String.format(Locale.US, "%.1f", speedKmh.toFloat())
    var speedMiles = if (speedKmh < 1.0) "0" else String.format(Locale.US, "%.1f", (speedKmh / 1.609344).toFloat())


    // Any unit other than "KMH" gets the mph string.
    if (viewModel.speedUnit != "KMH") {
        speed=speedMiles
    }

    var speedUnit=if (viewModel.speedUnit == "KMH") "km/h" else "mph"
    val gpsInfo = GpsInfo("")
    gpsInfo.longitude = longitude
    gpsInfo.latitude = latitude
    gpsInfo.angle = data.bearing
    gpsInfo.speed = speed.toFloat()
    gpsInfo.speedUnit = speedUnit

    // The list grows by one on every fix and is passed in full to the map.
    gpsList.add(gpsInfo)
    withContext(Dispatchers.Main) {
        // 安全调用MapDelegate
        mapDelegate?.updateLocationPreview(gpsInfo, gpsList)
        var imgGpsSignal = findViewById<ImageView>(R.id.gps_signal)
        // The gps_signal drawable must define image levels that match the gpsSignals values.
        imgGpsSignal.setImageLevel(data.gpsSignals)
    }
    println(
        "ASFASFASFAF " + "信号强度: ${data.gpsSignals} 格"
    )
}
