/*
 * Receives the result of binding to the device's Wi-Fi and only logs it. Nothing is logged once
 * the activity is finishing or destroyed.
 */
package cn.renvofen.zs.ui.camera

import android.util.Log

class WifiBindCallback(private val activity: ControlActivity) : Function1<Boolean, Unit> {
    override fun invoke(success: Boolean) {
        if (activity.isFinishing || activity.isDestroyed) return

        if (success) {
            Log.d("NetNetNet", "已切换到设备 WiFi，可访问 192.168.1.254")
        } else {
            Log.e("NetNetNet", "绑定设备 WiFi 失败")
        }
    }
}
