/*
 * Passes onShowCamNum whether camNum exceeds one; for example, two cameras give true.
 */
package cn.renvofen.zs.ui.camera

internal suspend fun ControlTestViewModel.refreshCamState() {
    event.onShowCamNum(case.camNum>1)
}
