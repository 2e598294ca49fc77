/*
 * Supplies the map delegate for GPS display: each call builds a new GaoDe delegate constructed
 * with Color.RED.
 */
package com.renvofen.dashcamplayer.gps

import android.graphics.Color
import cn.renvofen.gpsmap.core.MapDelegate
import cn.renvofen.gpsmap.delegate.AchieveMapDelegateGaoDe

object MapManager {

    /**
     * Returns a GaoDe map delegate.
     */
    fun getMapDelegate(): MapDelegate {
        //高德地图
        return AchieveMapDelegateGaoDe(Color.RED)
    }
}
