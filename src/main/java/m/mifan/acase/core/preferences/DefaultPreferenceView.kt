/*
 * Row view that holds the preference bound to it and can show a single-choice dialog for a
 * ListPreference. Picking an item stores that entry's value, rebinds the preference and notifies
 * its listener before closing the dialog.
 */
package m.mifan.acase.core.preferences

import android.content.Context
import android.view.View
import androidx.appcompat.app.AlertDialog

class DefaultPreferenceView(context: Context) : View(context), PreferenceView{

    private lateinit var preference: Preference

    override fun updatePreference(preference: Preference) {
        this.preference = preference
    }

    override fun getView(): View = this

    override fun showDialog() {
        TODO("Not yet implemented")
    }

    fun showDialog(items:Array<String>,index:Int){
        // Throws ClassCastException unless the bound preference is a ListPreference, and fails if
        // updatePreference has not run yet; an index of -1 preselects no row.
        val p = preference as ListPreference
        AlertDialog.Builder(context)
            .setTitle(preference.title)
            .setNegativeButton(android.R.string.cancel,null)
            .setSingleChoiceItems(items,index){di, i ->
                p.entryValue = p.entries[i].value
                updatePreference(p)
                p.notifyChange()
                di.cancel()
            }
        .show()
    }
}
