/*
 * Waits 300 milliseconds, then calls refreshGpsinfo, suspending rather than blocking.
 */
package cn.renvofen.zs.ui.camera

import kotlinx.coroutines.delay

/**
 * 延迟300毫秒后刷新
 */
internal suspend fun ControlTestActivity.viewClickDelayed() {
    delay(300)
    refreshGpsinfo()
}
