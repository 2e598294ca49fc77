/*
 * Holds the integer progress of a slider preference. A slider change returns early while setting
 * is true; otherwise it snapshots the old progress, stores the new one and notifies. restore rolls
 * progress back to that snapshot.
 */
package m.mifan.acase.core.preferences

import m.mifan.acase.core.CaseManager
import m.mifan.acase.mstare.MsCase

class SeekBarPreference(title: String, val max: Int, progress: Int) : Preference() {

    var progress: Int = progress

    /**
     * A progress of 3 becomes "LEVEL3" when the active case is an MsCase, and "3" otherwise.
     */
    override val setValue: String
        get() = if (CaseManager.activeCase is MsCase) "LEVEL$progress" else progress.toString()

    private var copyValue: Int = -1

    override fun restore() {
        super.restore()
        progress = copyValue
        notifyChange(true)
    }

    override fun copy() {
        super.copy()
        copyValue = progress
    }

    override fun onClick(viewDelegate: PreferenceView, value: Int) {
        if (setting) return
        copy()
        progress = value
        super.onClick(viewDelegate)
        notifyChange()
    }
}
