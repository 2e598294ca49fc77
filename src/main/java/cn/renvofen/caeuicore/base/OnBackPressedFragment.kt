package cn.renvofen.caeuicore.base

import android.os.Bundle
import androidx.activity.OnBackPressedCallback

/**
 * Takes the activity's back press while the fragment is resumed and hands it to onBackPressed().
 */
abstract class OnBackPressedFragment : BaseFragment() {

    private val backPressedCallback = object : OnBackPressedCallback(true) {
        override fun handleOnBackPressed() {
            onBackPressed()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requireActivity().onBackPressedDispatcher.addCallback(this, backPressedCallback)
    }

    /** Turns the back callback on or off; it is on until a fragment turns it off. */
    fun hookBackPressed(hook: Boolean) {
        backPressedCallback.isEnabled = hook
    }

    open fun onBackPressed() {
    }
}
