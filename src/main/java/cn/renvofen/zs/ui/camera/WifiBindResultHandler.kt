/*
 * Receives a WiFi-binding outcome and logs success or failure, but only while the owning activity
 * is neither finishing nor destroyed.
 */
package cn.renvofen.zs.ui.camera

import android.util.Log

internal class WifiBindResultHandler(private val activity: ControlTestActivity) : (Boolean) -> Unit {
    override fun invoke(success: Boolean) {
        // 检查 Activity 是否仍然有效
        if (!activity.isFinishing && !activity.isDestroyed) {
            if (success) {
                Log.d("NetNetNet", "已切换到设备 WiFi，可访问 192.168.1.254")
            } else {
                Log.e("NetNetNet", "绑定设备 WiFi 失败")
            }
        }
    }
}
