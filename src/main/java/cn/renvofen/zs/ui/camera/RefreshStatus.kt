package cn.renvofen.zs.ui.camera

import m.mifan.acase.hisi.HisiCase

/**
 * isRecording is the recording state; every branch forwards it unchanged to onRecordStateChange.
 */
fun ControlViewModel.refreshStatus(isRecording:Boolean){
    if(case is HisiCase){
        onRecordStateChange(isRecording)
    }else{
        when{
            case.camNum<=1->if(isRecording)onRecordStateChange(isRecording) else onRecordStateChange(isRecording)
            else->onRecordStateChange(isRecording)
        }
    }
}
