/*
 * Logs the result of binding to the device WiFi, and is passed around as a (Boolean) -> Unit
 * callback.
 */
package cn.renvofen.zs.ui.player

import android.util.Log

/**
 * 处理设备 WiFi 绑定回调。
 */
internal class WifiStatusLogger(private val fragment: VideoPlayerParentFragment) :
    (Boolean) -> Unit {
    override fun invoke(isBound: Boolean) {
        // Results are ignored while the fragment is not added.
        if (!fragment.isAdded) return
        if (isBound) {
            Log.d("NetNetNet", "已切换到设备 WiFi，可访问 192.168.1.254")
        } else {
            Log.e("NetNetNet", "绑定设备 WiFi 失败")
        }
    }
}
