package cn.renvofen.zs.ui.camera

/**
 * Passes true only when camNUm is greater than one.
 */
fun ControlViewModel.refreshCamState(){
    event.onShowCamNum(case.camNUm>1)
}
