/*
 * Gives view models the active case shared through CaseManager, and resolves the Wi-Fi route
 * address to a chip.
 */
package m.mifan.acase.core.viewmodel

import android.content.Context
import androidx.lifecycle.LifecycleOwner
import m.mifan.acase.core.Case
import m.mifan.acase.core.CaseManager
import m.mifan.acase.core.Chip
import m.mifan.acase.core.getWifiRouteAddress

open class CaseViewModel(lifecycleOwner: LifecycleOwner, context: Context) :
    ScopeViewModel(lifecycleOwner, context) {

    val case: Case
        get() = CaseManager.activeCase

    protected fun setActiveCase(chip: Chip) {
        CaseManager.setCaseInstance(chip)
    }

    protected fun getTargetWifiChip(): Chip {
        // Falls back to Chip.None when no route address is found or the lookup gives null.
        return getWifiRouteAddress(context)?.let { CaseManager.getChip(it) } ?: Chip.None
    }

    interface Event {
        fun onShowMessage(msg: Int)
        fun onShowLoading(work: Boolean)
    }
}
