package cn.renvofen.zs.ui.camera.preferences.widget

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.SeekBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.FragmentActivity
import cn.renvofen.zs.R
import m.mifan.acase.core.preferences.ListPreference
import m.mifan.acase.core.preferences.Preference
import m.mifan.acase.core.preferences.PreferenceView
import m.mifan.acase.core.preferences.ProgressPreferences
import m.mifan.acase.core.preferences.ResetPreference
import m.mifan.acase.core.preferences.SDCardPreference
import m.mifan.acase.core.preferences.SeekBarPreference
import m.mifan.acase.core.preferences.SwitchPreference
import m.mifan.acase.core.preferences.UploadPreference
import m.mifan.ui.widget.SwitchImageView

/**
 * One row of the camera settings list: title, value or summary, and a switch or a seek bar when
 * the preference is one. A tap goes to the preference's onClick, which toggles, notifies, or
 * calls back showDialog here for the dialog of its kind.
 */
class NormalPreferenceView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr), PreferenceView {

    private lateinit var preference: Preference

    private val viewTextTitle: TextView get() = findViewById(R.id.viewTextTitle)
    private val viewTextSummary: TextView get() = findViewById(R.id.viewTextSummary)
    private val viewSwitch: SwitchImageView get() = findViewById(R.id.viewSwitch)
    private val viewSeekBar: SeekBar get() = findViewById(R.id.viewSeekBar)

    init {
        LayoutInflater.from(context).inflate(R.layout.view_preference_item, this, true)
        setOnClickListener {
            // A seek bar row changes only by dragging the bar.
            if (::preference.isInitialized && preference !is SeekBarPreference)
                preference.onClick(this)
        }
        viewSeekBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {}

            override fun onStartTrackingTouch(seekBar: SeekBar) {}

            // The value is sent once, when the finger lifts.
            override fun onStopTrackingTouch(seekBar: SeekBar) {
                (preference as? SeekBarPreference)?.onClick(this@NormalPreferenceView, seekBar.progress)
            }
        })
    }

    override fun getView(): View = this

    override fun updatePreference(preference: Preference) {
        this.preference = preference
        viewTextTitle.text = preference.title
        val summary = preference.summary
        viewTextSummary.text = summary
        viewTextSummary.visibility = if (summary.isNotEmpty()) View.VISIBLE else View.GONE
        viewSwitch.visibility = if (preference is SwitchPreference) View.VISIBLE else View.GONE
        if (preference is SwitchPreference) viewSwitch.setChecked(preference.isChecked)
        viewSeekBar.visibility = if (preference is SeekBarPreference) View.VISIBLE else View.GONE
        if (preference is SeekBarPreference) {
            viewSeekBar.max = preference.max
            viewSeekBar.progress = preference.progress
        }
        isEnabled = preference.enable
        alpha = if (preference.enable) 1f else 0.5f
    }

    /**
     * The dialog of the bound preference's kind: the option list, a confirmation before format,
     * reset or firmware update, or a value bar; each reports the choice through notifyChange.
     */
    override fun showDialog() {
        when (val p = preference) {
            is ListPreference -> ListDialog(p, this)
                .show((context as FragmentActivity).supportFragmentManager, "ListDialog")
            is SDCardPreference -> confirm(p, R.string.tips_sure_format)
            is ResetPreference -> confirm(p, R.string.pref_sure_reset)
            is UploadPreference -> confirm(p, R.string.tips_sure_update)
            is ProgressPreferences -> showProgressDialog(p)
        }
    }

    /**
     * Asks before a one-shot action; the builders' description is the message when they gave one.
     */
    private fun confirm(p: Preference, defaultMsg: Int) {
        AlertDialog.Builder(context, R.style.PreferenceDialogStyle)
            .setTitle(p.title)
            .setMessage(p.description.ifEmpty { context.getString(defaultMsg) })
            .setNegativeButton(android.R.string.cancel, null)
            .setPositiveButton(android.R.string.ok) { _, _ ->
                p.notifyChange()
            }
            .show()
    }

    /**
     * A bar of 0..100 for the value; OK stores it, redraws the row and notifies.
     */
    private fun showProgressDialog(p: ProgressPreferences) {
        val bar = SeekBar(context)
        bar.max = 100
        bar.progress = p.value.toIntOrNull() ?: 0
        AlertDialog.Builder(context, R.style.PreferenceDialogStyle)
            .setTitle(p.title)
            .setView(bar)
            .setNegativeButton(android.R.string.cancel, null)
            .setPositiveButton(android.R.string.ok) { _, _ ->
                p.value = bar.progress.toString()
                updatePreference(p)
                p.notifyChange()
            }
            .show()
    }
}
