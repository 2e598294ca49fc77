/*
 * Screen for the date and time format, which hands itself to a SettingViewModel as the Event
 * listener. A tap on the format row asks the view model for the ListPreference, which is shown
 * here as a single-choice dialog. The pick goes back through setDateFormat, and the view model
 * answers with the new label, a message or a loading state.
 */
package cn.renvofen.zs.ui.setting

import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import cn.renvofen.caeuicore.toast
import cn.renvofen.caeuicore.widget.LoadingDialog
import cn.renvofen.zs.R
import cn.renvofen.zs.ui.BaseActivity
import m.mifan.acase.core.preferences.ListPreference
import m.mifan.ui.widget.SimpleToolbar

/**
 * App settings: the time/date format the albums' date headers use.
 */
class SettingActivity : BaseActivity(), SettingViewModel.Event {

    private lateinit var viewModel: SettingViewModel

    private val loadingDialog by lazy(LazyThreadSafetyMode.NONE) {
        LoadingDialog(this)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_setting)
        findViewById<SimpleToolbar>(R.id.viewToolbar).setNavigationOnClickListener { finish() }
        // init runs before the row's click listener is set, so no tap reaches the view model
        // earlier.
        viewModel = SettingViewModel(this, this)
        viewModel.init(this)
        findViewById<View>(R.id.viewTimeFormat).setOnClickListener { viewModel.loadPreferences() }
    }

    /**
     * One choice per format; picking one stores it through the view model.
     */
    override fun onLoadPreferences(list: ListPreference) {
        AlertDialog.Builder(this)
            .setTitle(list.title)
            .setSingleChoiceItems(
                list.entries.map { it.name }.toTypedArray(),
                list.findIndexOfValue(list.entryValue)
            ) { dialog, which ->
                dialog.dismiss()
                // which is the index in entries, in the same order as the labels. The chosen value
                // is written into the preference before it is handed on.
                list.entryValue = list.entries[which].value
                viewModel.setDateFormat(list)
            }
            .setNegativeButton(R.string.cancel, null)
            .show()
    }

    override fun onUpdateDateFormat(dateTime: String) {
        findViewById<TextView>(R.id.viewTimeFormatValue).text = dateTime
    }

    override fun onShowMessage(msg: Int) {
        toast(msg)
    }

    override fun onLoading(work: Boolean) {
        // hide() needs an earlier show(), and the first call is always show(true).
        loadingDialog(work)
    }
}
