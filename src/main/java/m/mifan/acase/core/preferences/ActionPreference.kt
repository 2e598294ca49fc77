/*
 * Valueless preference; a click only forwards a change notification to its listener.
 */
package m.mifan.acase.core.preferences

class ActionPreference : Preference(){

    override fun onClick(viewDelegate: PreferenceView) {
        notifyChange()
    }

}
