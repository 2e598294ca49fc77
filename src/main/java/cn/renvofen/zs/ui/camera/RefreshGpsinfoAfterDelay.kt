/*
 * Suspends for 300 ms without blocking the thread, then calls refreshGpsinfo().
 */
package cn.renvofen.zs.ui.camera

import kotlinx.coroutines.delay

suspend fun ControlActivity.refreshGpsinfoAfterDelay() {
    delay(300)
    refreshGpsinfo()
}
