/*
 * Calls case.record when isCapture is false, otherwise case.capture, passing workMode and state
 * unchanged.
 */
package cn.renvofen.zs.ui.camera

import m.mifan.acase.core.WorkMode

internal suspend fun ControlTestViewModel.shutter(
    isCapture: Boolean,
    workMode: WorkMode,
    state: Boolean
) {
    if (!isCapture) case.record(workMode, state) // 录像
    else case.capture(workMode, state) // 拍照
}
