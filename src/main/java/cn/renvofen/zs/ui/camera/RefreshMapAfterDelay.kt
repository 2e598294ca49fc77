/*
 * Suspends for 1000 ms, then calls the same refreshGpsinfo() as the 300 ms variant.
 */
package cn.renvofen.zs.ui.camera

import kotlinx.coroutines.delay

suspend fun ControlActivity.refreshMapAfterDelay() {
    delay(1000)
    refreshGpsinfo()
}
