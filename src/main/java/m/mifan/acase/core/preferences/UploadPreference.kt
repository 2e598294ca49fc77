/*
 * Preference built from msg whose click opens its view's dialog.
 */
package m.mifan.acase.core.preferences

@Suppress("UNUSED")
class UploadPreference(title: String, val msg: String, key: String) : Preference(msg) {
    override fun onClick(viewDelegate: PreferenceView) {
        viewDelegate.showDialog()
    }
}
