/*
 * Turns a raw location fix into a GpsInfo, converting coordinates when needed and formatting speed
 * in the chosen unit. It then appends the result to gpsList and refreshes the map and signal icon
 * on the main thread.
 */
package cn.renvofen.zs.ui.camera

import android.util.Log
import cn.renvofen.zs.BuildConfig
import cn.renvofen.zs.ex.LocationData
import com.solnevo.camera.gpsparser.CoordinateConverter
import com.solnevo.camera.gpsparser.GpsInfo
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun ControlTestActivity.processLocationUpdate(data: LocationData) {
    val logText = "Lat:${data.latitude}, Lon:${data.longitude}, Speed:${data.speed * 3.6} km/h, Bearing:${data.bearing}, Accuracy:${data.accuracy}, Satellites:${data.satelliteCount}"
    Log.d("GPS", logText)
    val lonLatGcj = CoordinateConverter.wgs84ToGcj02(data.longitude, data.latitude)
    var longitude = data.longitude
    var latitude = data.latitude
    // When IS_TECENT is set, the GCJ-02 pair replaces the WGS-84 values; the result is read as
    // [longitude, latitude].
    if(BuildConfig.IS_TECENT){
        longitude = lonLatGcj[0]
        latitude = lonLatGcj[1]
    }

    // Speed arrives in m/s, and multiplying by 3.6 gives km/h. For example, 10 m/s becomes "36.0"
    // km/h or "22.4" mph, and anything under 1 km/h becomes "0".
    val kmh = data.speed * 3.6
    // 固定用点作小数分隔符，保证后面能解析成 Float
    val speed = if(kmh < 1.0) "0" else String.format(Locale.US, "%.1f", kmh.toFloat())
    val speedMph = if(kmh < 1.0) "0" else String.format(Locale.US, "%.1f", (kmh / 1.609344).toFloat())
    val selectedSpeed = if(viewModel.speedUnit == "KMH") speed else speedMph
    val speedUnit = if(viewModel.speedUnit == "KMH") "km/h" else "mph"
    val gpsInfo = GpsInfo("")
    gpsInfo.longitude = longitude
    gpsInfo.latitude = latitude
    gpsInfo.angle = data.bearing
    gpsInfo.speed = selectedSpeed.toFloat()
    gpsInfo.speedUnit = speedUnit
    // 添加到列表
    gpsList.add(gpsInfo)
    withContext(Dispatchers.Main) {
        updateGpsPreview(gpsInfo, data)
    }
    println("ASFASFASFAF 信号强度: ${data.gpsSignals} 格")
}
