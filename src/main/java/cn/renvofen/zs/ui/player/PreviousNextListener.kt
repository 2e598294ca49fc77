/*
 * Callback for stepping to the previous or next video.
 */
package cn.renvofen.zs.ui.player

interface PreviousNextListener {

    fun onPreviousChange()

    fun onNextChange()
}
