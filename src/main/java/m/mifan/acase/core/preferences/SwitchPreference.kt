/*
 * Boolean preference whose setValue reports either onValue or offValue. A click is ignored while
 * setting is true; otherwise it snapshots the state, flips it and notifies. restore brings back
 * the snapshot and calls notifyChange(true).
 */
package m.mifan.acase.core.preferences

class SwitchPreference(
    val onValue: String = "0",
    val offValue: String = "1",
    isChecked: Boolean
) : Preference() {

    var isChecked = isChecked

    override val setValue: String
        get() = if (isChecked) onValue else offValue

    private var copyChecked = isChecked

    override fun restore() {
        super.restore()
        isChecked = copyChecked
        notifyChange(true)
    }

    override fun copy() {
        super.copy()
        copyChecked = isChecked
    }

    override fun onClick(viewDelegate: PreferenceView) {
        if (setting) return
        copy()
        isChecked = !isChecked
        super.onClick(viewDelegate)
        notifyChange()
    }
}
