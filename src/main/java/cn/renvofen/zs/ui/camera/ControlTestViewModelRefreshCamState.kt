package cn.renvofen.zs.ui.camera

internal suspend fun ControlTestViewModel.RefreshCamState() {
    // The camera count is shown only when there is more than one camera.
    event.onShowCamNum(case.camNUm>1)
}
