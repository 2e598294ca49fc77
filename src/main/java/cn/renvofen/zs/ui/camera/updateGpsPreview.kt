/*
 * Sends the newest fix and the whole gpsList track to the map delegate, if one exists, then sets
 * the signal icon's image level.
 */
package cn.renvofen.zs.ui.camera

import android.widget.ImageView
import cn.renvofen.zs.R
import cn.renvofen.zs.ex.LocationData
import com.solnevo.camera.gpsparser.GpsInfo

internal fun ControlTestActivity.updateGpsPreview(gpsInfo: GpsInfo, data: LocationData) {
    // 更新地图预览
    mapDelegate?.updateLocationPreview(gpsInfo, gpsList)

    // 更新GPS信号强度
    findViewById<ImageView>(R.id.gps_signal).setImageLevel(data.gpsSignals)
}
