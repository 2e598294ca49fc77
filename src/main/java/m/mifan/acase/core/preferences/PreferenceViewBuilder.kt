/*
 * Creates the header views and ordinary row views for the preference list.
 */
package m.mifan.acase.core.preferences

import android.content.Context

interface PreferenceViewBuilder {

    fun getHeaderView(context: Context): PreferenceView

    fun getItemView(context: Context): PreferenceView
}
