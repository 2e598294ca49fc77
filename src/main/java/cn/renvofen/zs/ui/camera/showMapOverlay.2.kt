package cn.renvofen.zs.ui.camera

import android.view.View
import cn.renvofen.zs.R

/**
 * Shows the map overlay. This function never hides it.
 */
internal fun ControlTestActivity.showMapOverlay() {
    findViewById<View>(R.id.mapOverlay).visibility = View.VISIBLE
}
