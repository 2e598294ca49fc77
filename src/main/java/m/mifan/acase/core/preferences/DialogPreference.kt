/*
 * Preference that asks for confirmation in an OK/Cancel dialog and notifies its listener only when
 * OK is pressed.
 */
package m.mifan.acase.core.preferences

import androidx.appcompat.app.AlertDialog

open class DialogPreference(private val msg:String, title:String, key:String) : Preference(title,key){
    override fun onClick(viewDelegate: PreferenceView) {
        // Clicks are ignored between beginSetting and completeSetting.
        if(setting)
            return
        AlertDialog.Builder(viewDelegate.getView().context)
            .setTitle(title)
            .setMessage(msg)
            .setNegativeButton(android.R.string.cancel,null)
            .setPositiveButton(android.R.string.ok){_,_ ->
                notifyChange()
            }
            .show()
    }

    /**
     * Always empty, since the dialog only confirms an action.
     */
    override val setValue: String get() {
        return ""
    }
}
