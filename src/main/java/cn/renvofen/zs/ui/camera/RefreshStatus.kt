package cn.renvofen.zs.ui.camera

import m.mifan.acase.hisi.HisiCase

/**
 * Every branch forwards v unchanged to onSdCardStatusChange.
 */
fun ControlViewModel.refreshStatus(v:Boolean){
    if(case is HisiCase){
        onSdCardStatusChange(v)
    }else{
        when{
            case.camNUm<=1->if(v)onSdCardStatusChange(v) else onSdCardStatusChange(v)
            else->onSdCardStatusChange(v)
        }
    }
}
