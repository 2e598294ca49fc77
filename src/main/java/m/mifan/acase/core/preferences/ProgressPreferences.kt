/*
 * Holds a string value that also serves as summary and setValue. A click snapshots the value and
 * opens the dialog; restore puts the snapshot back and then calls notifyChange(true).
 */
package m.mifan.acase.core.preferences

open class ProgressPreferences(title: String, value: String) : Preference(title, "") {
    var value: String = value

    override var summary: String = ""
        get() = value

    override val setValue: String
        get() = value

    private var copyEntryValue: String = value

    override fun onClick(viewDelegate: PreferenceView) {
        copy()
        viewDelegate.showDialog()
    }

    override fun restore() {
        super.restore()
        value = copyEntryValue
        notifyChange(true)
    }

    override fun copy() {
        super.copy()
        copyEntryValue = value
    }
}
