/*
 * Row view contract that preferences call to open dialogs and refresh.
 */
package m.mifan.acase.core.preferences

import android.view.View

interface PreferenceView {
    fun getView(): View

    fun showDialog()

    fun updatePreference(preference: Preference)
}
