package cn.renvofen.zs.ui.camera

import m.mifan.acase.hisi.HisiCase

/**
 * v is the recording state; every branch forwards it unchanged to onRecordStateChange.
 */
fun ControlViewModel.refreshStatus(v:Boolean){
    if(case is HisiCase){
        onRecordStateChange(v)
    }else{
        when{
            case.camNUm<=1->if(v)onRecordStateChange(v) else onRecordStateChange(v)
            else->onRecordStateChange(v)
        }
    }
}
