/*
 * Declares callbacks for reporting an integer message and a loading state.
 */
package cn.renvofen.zs.ui.camera

interface CaseViewModelEvent {

    fun onShowMessage(msg: Int)

    fun onLoading(work: Boolean)

}
