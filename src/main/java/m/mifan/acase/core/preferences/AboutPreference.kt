/*
 * Preference carrying read-only login, running-time and firmware strings; a click only notifies
 * the change listener.
 */
package m.mifan.acase.core.preferences

class AboutPreference(val loginInfo: String = "", val loginInfo0: String = "", val loginInfo1: String = "", val loginInfo2: String = "", val runningTime: String = "", val fwVersion: String = "") : Preference(){

    override fun onClick(viewDelegate: PreferenceView) {
        notifyChange()
    }
}
