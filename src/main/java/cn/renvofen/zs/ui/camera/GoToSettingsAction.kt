/*
 * Forwards a no-argument call to viewModel.goToSettings() on the given activity.
 */
package cn.renvofen.zs.ui.camera

class GoToSettingsAction(private val activity: ControlActivity) : Function0<Unit> {
    override fun invoke() {
        activity.viewModel.goToSettings()
    }
}
