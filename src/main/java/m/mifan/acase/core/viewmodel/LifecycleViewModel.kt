/*
 * Ties an object to an owner's lifecycle: each event reaches onLifecycleChange, then ON_DESTROY
 * calls release and removes the observer.
 */
package m.mifan.acase.core.viewmodel

import android.content.Context
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

open class LifecycleViewModel(protected val lifecycleOwner: LifecycleOwner, val context: Context) {

    init {
        // addObserver replays events up to the owner's current state at once, so the hooks may run
        // while this constructor is still executing.
        lifecycleOwner.lifecycle.addObserver(object : LifecycleEventObserver {
            override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
                onLifecycleChange(event)
                when (event) {
                    Lifecycle.Event.ON_DESTROY -> {
                        release()
                        source.lifecycle.removeObserver(this)
                    }
                    else -> {}
                }
            }
        })
    }

    protected open fun onLifecycleChange(event: Lifecycle.Event) {

    }

    open fun release() {

    }
}
