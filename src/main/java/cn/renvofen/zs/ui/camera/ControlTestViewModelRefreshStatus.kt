package cn.renvofen.zs.ui.camera

import m.mifan.acase.hisi.HisiCase

internal suspend fun ControlTestViewModel.RefreshStatus(isRecording: Boolean) {
    // Every branch passes isRecording unchanged, whatever the case type or camera count.
    if (case is HisiCase) {
        onSdCardStatusChange(isRecording)
    } else {
        if (case.camNUm>1) {
            onSdCardStatusChange(isRecording)
        } else {
            if (isRecording) {
                onSdCardStatusChange(isRecording)
            } else {
                onSdCardStatusChange(isRecording)
            }
        }
    }
}
