/*
 * Shows a screen for editing either the Wi-Fi name or the Wi-Fi password, chosen by the passwordUI
 * extra that open puts in the launching Intent along with an optional title and cmd. onCreate
 * builds the view model, lays out the inputs through loadUI, and calls viewModel.init with this
 * activity as the Event. Tapping the complete button sends the visible input to the view model
 * together with cmd. The view model answers through the Event callbacks, which fill in the name,
 * show errors, toggle loading, show toasts, or close the screen on success.
 */
package cn.renvofen.zs.ui.camera

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView

import androidx.lifecycle.LifecycleOwner

import cn.renvofen.caeuicore.toast
import cn.renvofen.zs.R
import m.mifan.ui.widget.PressTextView
import m.mifan.ui.widget.SimpleToolbar
import m.mifan.ui.widget.TextInputView

class WifiInfoActivity : CameraActivity(), WifiInfoViewModel.Event {

    companion object {
        /**
         * Without a title or cmd extra, the toolbar title and cmd both stay empty.
         */
        fun open(context: Context, passwordUI: Boolean) {
            val intent = Intent(context, WifiInfoActivity::class.java)
            intent.putExtra("passwordUI", passwordUI)
            context.startActivity(intent)
        }

        fun open(context: Context, passwordUI: Boolean, title: String, cmd: String) {
            val intent = Intent(context, WifiInfoActivity::class.java)
            intent.putExtra("passwordUI", passwordUI)
            intent.putExtra("title", title)
            intent.putExtra("cmd", cmd)
            context.startActivity(intent)
        }
    }

    private lateinit var viewModel: WifiInfoViewModel

    private var title = ""
    private var cmd = ""

    /**
     * These are getters, not cached fields: each access calls findViewById again, so they only
     * resolve after setContentView in onCreate.
     */
    private val viewToolbar: SimpleToolbar get() = findViewById(R.id.viewToolbar)
    private val viewTextTips: TextView get() = findViewById(R.id.viewTextTips)
    private val viewTextInputName: TextInputView get() = findViewById(R.id.viewTextInputName)
    private val viewTextInputPassword: TextInputView get() = findViewById(R.id.viewTextInputPassword)
    private val viewTextInputPassword2: TextInputView get() = findViewById(R.id.viewTextInputPassword2)
    private val viewActionComplete: PressTextView get() = findViewById(R.id.viewActionComplete)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_wifi_info)
        // The view model is built by reflection through its (LifecycleOwner, Context) constructor,
        // with this activity passed as both arguments.
        viewModel = WifiInfoViewModel::class.java
            .getConstructor(LifecycleOwner::class.java, Context::class.java)
            .newInstance(this, this)
        intent?.run {
            loadUI(getBooleanExtra("passwordUI", false))
        }
        viewModel.init(this)
        viewActionComplete.run {
            isEnabled = true
            alpha = 1.0F
        }
        viewActionComplete.setOnClickListener {
            set()
        }
    }

    private fun set() {
        // Which action to send depends on the name input's visibility, which loadUI set from
        // passwordUI.
        if (viewTextInputName.visibility == View.VISIBLE)
            viewModel.setWifiName(cmd, viewTextInputName.text)
        else
            viewModel.setWifiPassword(cmd, viewTextInputPassword.text, viewTextInputPassword2.text)
    }


    private fun loadUI(passwordUI: Boolean) {
        intent?.run {
            // The title extra both sets the toolbar text and fills the title field, and a missing
            // extra gives an empty string.
            viewToolbar.setTitle(getStringExtra("title").also {
                title = getStringExtra("title") ?: ""
            } ?: "")
            cmd = getStringExtra("cmd") ?: ""
        }
        viewTextTips.setText(if (passwordUI) R.string.tips_wifi_password else R.string.tips_wifi_name)
        viewTextInputName.visibility = if (passwordUI) View.GONE else View.VISIBLE
        viewTextInputPassword.visibility = if (passwordUI) View.VISIBLE else View.GONE
        viewTextInputPassword2.visibility = if (passwordUI) View.VISIBLE else View.GONE
    }

    override fun onReceiveWifiName(name: String) {
        viewTextInputName.text = name
    }

    override fun onUIEnable() {
        viewActionComplete.run {
            isEnabled = true
            alpha = 1.0F
        }
    }

    override fun onInputNotMatch(msg: Int) {
        // This follows the same visibility rule as set(). In password mode the first field is only
        // marked, while the second field carries the message.
        if (viewTextInputName.visibility == View.VISIBLE)
            viewTextInputName.setErrorText(msg)
        else {
            viewTextInputPassword.error()
            viewTextInputPassword2.setErrorText(msg)
        }
    }

    override fun onShowLoading(work: Boolean) {
        loadingDialog.invoke(work)
    }

    override fun setSuccess() {
        finish()
    }

    override fun onShowMessage(msg: Int) {
        toast(msg)
    }

}
