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
    val gpsInfo = "Lat:${data.latitude}, Lon:${data.longitude}, Speed:${data.speed * 3.6} km/h, Bearing:${data.bearing}, Accuracy:${data.accuracy}, Satellites:${data.satelliteCount}"
    Log.d("GPS", gpsInfo)
    // The conversion always runs but is used only when IS_TECENT is set. Element 0 is longitude
    // and element 1 is latitude.
    val latLonGcj = CoordinateConverter.wgs84ToGcj02(data.longitude, data.latitude)
    var longitud = data.longitude
    var latitude = data.latitude
    if(BuildConfig.IS_TECENT){
        longitud = latLonGcj[0]
        latitude = latLonGcj[1]
    }

    // Speed is in m/s. For example, 5 m/s gives 18.0 km/h, shown as "11.2" mph.
    val kmh = data.speed * 3.6
    // 固定用点作小数分隔符，保证后面能解析成 Float
    val speed = if(kmh < 1.0) "0" else String.format(Locale.US, "%.1f", kmh.toFloat())
    val speedMph = if(kmh < 1.0) "0" else String.format(Locale.US, "%.1f", (kmh / 1.609344).toFloat())
    val speedUnitTag = if(viewModel.speedUnit == "KMH") speed else speedMph
    val speedUnit = if(viewModel.speedUnit == "KMH") "km/h" else "mph"
    val gpsInfo1 = GpsInfo("")
    gpsInfo1.longitude = longitud
    gpsInfo1.latitude = latitude
    gpsInfo1.angle = data.bearing
    // The value is parsed back from the formatted text, so it keeps one decimal.
    gpsInfo1.speed = speedUnitTag.toFloat()
    gpsInfo1.speedUnit = speedUnit
    // 添加到列表
    gpsList.add(gpsInfo1)
    withContext(Dispatchers.Main) {
        updateGpsPreview(gpsInfo1, data)
    }
    println("ASFASFASFAF 信号强度: ${data.gpsSignals} 格")
}
