/*
 * Non-interactive title row in the camera settings list. It inflates its layout once, and each
 * time the list binds a preference it shows only that preference's title.
 */
package cn.renvofen.zs.ui.camera.preferences.widget

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import cn.renvofen.zs.R
import m.mifan.acase.core.preferences.Preference
import m.mifan.acase.core.preferences.PreferenceView

/**
 * Group title row of the camera settings list (a HeaderPreference); it has no tap and no dialog.
 */
class HeaderView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr), PreferenceView {

    init {
        LayoutInflater.from(context).inflate(R.layout.view_preference_header, this, true)
    }

    override fun getView(): View = this

    override fun showDialog() {}

    override fun updatePreference(preference: Preference) {
        // The title view is looked up on each update rather than kept in a field; the summary and
        // value are not shown.
        findViewById<TextView>(R.id.viewTextTitle).text = preference.title
    }
}
