package cn.renvofen.zs.ui

/**
 * The app's fragments: the library's BaseFragment, with a guard against double taps.
 */
abstract class BaseFragment : cn.renvofen.caeuicore.base.BaseFragment() {

    private var lastClickTime = 0L

    /**
     * True when called again within a second of the last call that returned false.
     */
    fun isFastClick(): Boolean {
        val now = System.currentTimeMillis()
        if (now - lastClickTime < 1000) return true
        lastClickTime = now
        return false
    }
}
