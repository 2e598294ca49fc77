/*
 * Preference that carries a formatId and only notifies a change when clicked.
 */
package m.mifan.acase.core.preferences

class StoragePreference(val formatId: String, override var description: String) : Preference(description) {

    override fun onClick(viewDelegate: PreferenceView) {
        notifyChange()
    }

}
