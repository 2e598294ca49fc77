/*
 * Preference choosing one of a fixed set of entries. It stores the chosen entry's value and shows
 * that entry's name as its summary. copy snapshots entryValue, and restore rolls back to that
 * snapshot and asks the adapter to redraw all rows.
 */
package m.mifan.acase.core.preferences

class ListPreference(title: String,val entries:Array<Entry>, var entryValue:String) : Preference(title,"") {
    /**
     * Each string becomes an entry whose value is its index, e.g. ["Low","High"] gives values "0"
     * and "1".
     */
    constructor(title: String,_entries:Array<String>, entryValue:String):this(title,Array(_entries.size){Entry(_entries[it],it.toString())},entryValue)
    private var copyEntryValue = entryValue
    private var summaryText = ""
    override var summary: String
        get() {
            val index = findIndexOfValue(entryValue)
            // An entryValue that matches no entry gives an empty summary.
            return if(index>=0) entries[index].name else ""
        }
        set(value) {
            summaryText = value
        }

    override fun restore() {
        super.restore()
        entryValue = copyEntryValue
        // restore=true makes the adapter redraw the list instead of forwarding the event.
        notifyChange(true)
    }

    override fun copy() {
        super.copy()
        copyEntryValue = entryValue
    }

    override val setValue: String get() {
        return entryValue
    }

    /**
     * Returns the first matching index, or -1 when none matches.
     */
    fun findIndexOfValue(value:String):Int = entries.indexOfFirst { it.value == value }

    override fun onClick(viewDelegate: PreferenceView) {
        if(setting)
            return
        viewDelegate.showDialog()
    }
}
