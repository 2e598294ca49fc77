package cn.renvofen.zs.ui.camera

/**
 * A no-argument callback that forwards to the view model's settings navigation.
 */
private class GoToSettingsAction(private val activity: ControlTestActivity) : () -> Unit {
    override fun invoke() {
        activity.viewModel.goToSettings()
    }
}
