/*
 * Shows or hides the mapLy panel according to whether GPS data is valid, acting only when its
 * visibility actually changes.
 */
package cn.renvofen.zs.ui.player

import android.view.View
import androidx.constraintlayout.widget.ConstraintLayout
import cn.renvofen.zs.R
import com.renvofen.dashcamplayer.gps.MapManager

/**
 * 更新地图面板显示状态。
 * @param hasGps 是否有有效 GPS 数据
 */
internal fun VideoPlayerParentFragment.updateMapVisibility(hasGps: Boolean) {
    if (hasGps) {
        // This check keeps repeated true calls from setting up the map delegate again.
        if (requireView().findViewById<ConstraintLayout>(R.id.mapLy).visibility != View.VISIBLE) {
            requireView().findViewById<ConstraintLayout>(R.id.mapLy).visibility = View.VISIBLE
            setUpMapDelegate(MapManager.getMapDelegate())
        }
    } else {
        // clearMap runs only when the panel was visible before.
        if (requireView().findViewById<ConstraintLayout>(R.id.mapLy).visibility == View.VISIBLE) {
            requireView().findViewById<ConstraintLayout>(R.id.mapLy).visibility = View.GONE
            clearMap()
        }
    }
}
