package cn.renvofen.zs.ui.camera

import m.mifan.acase.core.WorkMode

/**
 * isCapture selects capture over record; both receive the same arguments.
 */
suspend fun ControlViewModel.shutter(isCapture:Boolean,workMode: WorkMode, storeOnSdCard:Boolean){
    if(!isCapture){
        case.record(workMode,storeOnSdCard)
    }else{
        case.capture(workMode,storeOnSdCard)
    }
}
