package cn.renvofen.zs.ui.camera

import m.mifan.acase.core.WorkMode

/**
 * isCapture selects capture over record; both receive the same arguments. modePhoto runs first,
 * before the camera is told, so the caller can stop the preview and show the cover.
 */
suspend fun ControlViewModel.shutter(isCapture:Boolean,workMode: WorkMode, storeOnSdCard:Boolean, modePhoto: () -> Unit = {}){
    modePhoto()
    if(!isCapture){
        case.record(workMode,storeOnSdCard)
    }else{
        case.capture(workMode,storeOnSdCard)
    }
}
