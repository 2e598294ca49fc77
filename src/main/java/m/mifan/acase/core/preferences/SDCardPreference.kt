/*
 * Preference whose click does nothing except open its view's dialog.
 */
package m.mifan.acase.core.preferences

@Suppress("UNUSED")
class SDCardPreference(title: String, msg: String, key: String) : Preference() {
    override fun onClick(viewDelegate: PreferenceView) {
        viewDelegate.showDialog()
    }
}
