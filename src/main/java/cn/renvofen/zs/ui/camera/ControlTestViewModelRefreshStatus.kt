package cn.renvofen.zs.ui.camera

import m.mifan.acase.hisi.HisiCase

internal suspend fun ControlTestViewModel.refreshStatus(isRecording: Boolean) {
    // Every branch passes isRecording unchanged to onRecordStateChange, whatever the case type or
    // camera count.
    if (case is HisiCase) {
        onRecordStateChange(isRecording)
    } else {
        if (case.camNum>1) {
            onRecordStateChange(isRecording)
        } else {
            if (isRecording) {
                onRecordStateChange(isRecording)
            } else {
                onRecordStateChange(isRecording)
            }
        }
    }
}
