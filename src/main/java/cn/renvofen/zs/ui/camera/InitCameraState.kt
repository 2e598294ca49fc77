/*
 * Runs the camera screen's startup sequence on the connected case. It sends UI flags, reads the
 * device work state and reports whether recording is already active, pausing between steps.
 */
package cn.renvofen.zs.ui.camera

import cn.renvofen.zs.R
import kotlinx.coroutines.delay
import m.mifan.acase.core.Case

/**
 * Shows the camera-count control only when camNum is above one.
 */
suspend fun ControlViewModel.initCameraState(event: ControlViewModel.Event){
    event.onShowCamNum(case.camNum>1)
    delay(500)
    event.haveMapIcon(case.speedUnit.isNotEmpty())
    val state=case.getDeviceWorkState()
    // A null work state counts as a sync failure, so the second onInitFinish flag is true.
    if(state==null){
        event.onShowMessage(R.string.case_ui_core_sync_state_error)
        event.onInitFinish(false,true)
    }else{
        event.onResolutionChange(state.res)
        if(state.recording){
            event.onShutterResult(
                Case.ShutterResult(
                1,
                true,
                case.currentWorkMode.key,
                true
            ))
        }

        event.onInitFinish(state.recording,false)
    }

    delay(1000)
}
