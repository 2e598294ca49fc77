/*
 * Shows a storage card's used and total space and lets the user format it. Intent extras supply
 * the title, ids, description and type. A reflectively built view model reports sizes, a missing
 * card, loading and messages back through the Event methods this activity implements. A confirmed
 * format is remembered and returned to the caller when leaving with back.
 */
package cn.renvofen.zs.ui.camera

import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.LifecycleOwner
import cn.renvofen.caeuicore.toast
import cn.renvofen.caeuicore.widget.LoadingDialog
import cn.renvofen.zs.R
import cn.renvofen.zs.ui.BaseActivity
import cn.renvofen.zs.ui.camera.preferences.PreferencesActivity
import m.mifan.ui.widget.CircleProgressView
import m.mifan.ui.widget.PressTextView
import m.mifan.ui.widget.SimpleToolbar

class StorageInfoActivity : BaseActivity(),StorageInfoViewModel.Event {
    private lateinit var viewModel: StorageInfoViewModel

    private val loadingDialog by lazy(LazyThreadSafetyMode.NONE) {
        LoadingDialog(this)
    }
    /**
     * Set when the user confirms formatting; read in onBackPressed to decide the result code.
     */
    private var hasFormat=false
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_storage_info)
        val title=intent?.getStringExtra("title")?:""
        val formatId=intent?.getStringExtra("formatId")?:""
        val storageId=intent?.getStringExtra("storageId")?:""
        val description=intent?.getStringExtra("description")?:""
        // type falls back to 1 both when the extra is absent and when intent is null.
        val type=intent?.getIntExtra("type",1)?:1

        findViewById<SimpleToolbar>(R.id.viewToolbar).setTitle(title)
        // Built through the (LifecycleOwner, Context) constructor; this activity fills both roles.
        viewModel=StorageInfoViewModel::class.java.getConstructor(LifecycleOwner::class.java,Context::class.java).newInstance(this,this)
        viewModel.init(this,storageId,type)

        findViewById<PressTextView>(R.id.viewActionFormat).setOnClickListener {
            // The passed description becomes the message; an empty or missing one falls back to
            // the default format warning.
            val dialog=AlertDialog.Builder(this,R.style.PreferenceDialogStyle).setMessage(description.ifEmpty {
                getString(R.string.tips_sure_format)
            })
                .setNegativeButton(android.R.string.cancel,null)
                .setPositiveButton(android.R.string.ok) { dialog, which ->
                    hasFormat=true
                    viewModel.format(formatId,storageId)
                }.show()
            // getButton returns the dialog's buttons only after show(), so the colors are applied
            // here, after the dialog is displayed.
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(Color.BLACK)
            dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(Color.BLACK)
        }
    }

    override fun onUsedSizeChange(formatSize: String, unit: String, size: Int) {
        findViewById<TextView>(R.id.viewTextUsedSize).text = formatSize
        findViewById<TextView>(R.id.viewTextUsedSizeUnit).text = unit
        findViewById<CircleProgressView>(R.id.viewSpaceProgress).progress = size
    }

    override fun onTotalSizeChange(formatSize: String, unit: String, size: Int) {
        // Setting max from the total lets the progress set in onUsedSizeChange render as a share
        // of it, e.g. used 8 of max 32 fills a quarter.
        findViewById<CircleProgressView>(R.id.viewSpaceProgress).max = size
        findViewById<TextView>(R.id.viewTextTotalSize).text = formatSize
        findViewById<TextView>(R.id.viewTextTotalSizeUnit).text = unit
        // Enables the format button and makes it fully opaque once a total size is known.
        findViewById<PressTextView>(R.id.viewActionFormat).apply {
            isEnabled=true
            alpha=1f
        }
    }

    override fun onCardNotFound() {
        findViewById<TextView>(R.id.viewTextState).setText(R.string.case_ui_core_no_scard)
    }

    override fun onShowLoading(work: Boolean) {
        loadingDialog(work)
    }

    override fun onShowMessage(msg: Int) {
        toast(msg)
    }

    override fun onBackPressed() {
        // RESULT_FORMAT_CODE is sent only if a format was confirmed in this screen.
        if(hasFormat)setResult(PreferencesActivity.RESULT_FORMAT_CODE)
        super.onBackPressed()
    }
}
