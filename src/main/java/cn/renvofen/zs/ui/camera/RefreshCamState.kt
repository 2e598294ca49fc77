package cn.renvofen.zs.ui.camera

/**
 * Passes true only when camNum is greater than one.
 */
fun ControlViewModel.refreshCamState(){
    event.onShowCamNum(case.camNum>1)
}
