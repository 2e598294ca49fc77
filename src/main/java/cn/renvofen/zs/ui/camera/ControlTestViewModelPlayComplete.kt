/*
 * Stops the live preview, waits 600 ms, then replays it in the current work mode only if still
 * visible.
 */
package cn.renvofen.zs.ui.camera

import kotlinx.coroutines.delay

internal suspend fun ControlTestViewModel.playComplete() {
    liveViewPlayer?.stop(true)      // 关闭预览
    delay(600)         // 等待关闭
    if (isVisible) liveViewPlayer?.play(case.currentWorkMode.value, true)  // 打开预览
}
