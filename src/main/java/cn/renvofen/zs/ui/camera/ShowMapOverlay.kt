/*
 * Sets the view with id mapOverlay to VISIBLE in the activity's current layout.
 */
package cn.renvofen.zs.ui.camera

import android.view.View
import cn.renvofen.zs.R

fun ControlActivity.showMapOverlay() {
    findViewById<View>(R.id.mapOverlay).apply {
        visibility = View.VISIBLE
    }
}
