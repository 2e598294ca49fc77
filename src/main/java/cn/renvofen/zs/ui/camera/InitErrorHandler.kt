/*
 * Error callback that only hides the loading indicator.
 */
package cn.renvofen.zs.ui.camera

class InitErrorHandler(private val event: ControlViewModel.Event):(Throwable?)->Unit {
    override fun invoke(error: Throwable?) {
        event.onShowLoading(false)
    }

}
