/*
 * Waits one second, then refreshes GPS info without blocking the caller.
 */
package cn.renvofen.zs.ui.camera

import kotlinx.coroutines.delay

/**
 * 延迟刷新
 */
internal suspend fun ControlTestActivity.refreshMapDelayed() {
    delay(1000)
    refreshGpsinfo()
}
