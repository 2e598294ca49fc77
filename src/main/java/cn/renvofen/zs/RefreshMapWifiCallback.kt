/*
 * Callback that logs whether binding to the device Wi-Fi succeeded, but only while its fragment is
 * attached.
 */
package cn.renvofen.zs

import android.util.Log

internal class RefreshMapWifiCallback(
    private val fragment: HISIVideoPlayerFragment,
) : (Boolean) -> Unit {
    override fun invoke(success: Boolean) {
        // Results that arrive after the fragment has detached are ignored.
        if (!fragment.isAdded) return
        if (success) {
            Log.d("NetNetNet", "已切换到设备 WiFi，可访问 192.168.1.254")
        } else {
            Log.e("NetNetNet", "绑定设备 WiFi 失败")
        }
    }
}
