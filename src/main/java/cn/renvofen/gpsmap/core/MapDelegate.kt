/*
 * Abstract base for each map provider. It shows the map in a Fragment, starts a location lookup
 * that reports to a MapLocationListener, and draws paths of GpsInfo points. Path color, width and
 * zoom are set in the constructor, and only mapZoom can change afterwards.
 */
package cn.renvofen.gpsmap.core

import android.content.Context
import android.graphics.Color
import androidx.fragment.app.Fragment
import com.solnevo.camera.gpsparser.GpsInfo

abstract class MapDelegate(
    val pathColor: Int = Color.RED,
    val pathWidth: Float = 15f,
    var mapZoom: Float = 15f
) {
    abstract fun initialize(context: Context, icon: Int, iconBg: Int)
    abstract fun startLocation(context: Context, listener: MapLocationListener)
    abstract val mapType: MapType
    abstract val mapFragment: Fragment?
    abstract fun onDestroy()

    /**
     * @param history 历史坐标
     */
    abstract fun reset(history: List<GpsInfo>)

    /**
     * @param coordinateInfo 当前最新的坐标
     * @param history 历史坐标
     */
    abstract fun updateLocation(coordinateInfo: GpsInfo, history: List<GpsInfo>)

    /**
     * @param coordinateInfo 当前最新的坐标
     * @param history 历史坐标
     */
    abstract fun updateLocationPreview(coordinateInfo: GpsInfo, history: List<GpsInfo>)
}
