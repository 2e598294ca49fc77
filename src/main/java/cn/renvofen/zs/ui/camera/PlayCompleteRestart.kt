/*
 * Stops live view, waits 600 ms, then replays the current work mode if still visible.
 */
package cn.renvofen.zs.ui.camera

import kotlinx.coroutines.delay

suspend fun ControlViewModel.playCompleteRestart(){
    liveViewPlayer?.stop(true)
    delay(600)
    if(isVisible)liveViewPlayer?.play(case.currentWorkMode.value,true)
}
