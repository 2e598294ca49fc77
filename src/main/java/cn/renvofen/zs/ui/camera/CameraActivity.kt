/*
 * Base activity for camera screens that closes itself when the Wi-Fi observer reports the device
 * lost. It shows a lost-device toast only when the loss is flagged as forgotten.
 */
package cn.renvofen.zs.ui.camera

import android.os.Bundle
import cn.renvofen.caeuicore.toast
import cn.renvofen.caeuicore.widget.LoadingDialog
import cn.renvofen.zs.R
import cn.renvofen.zs.ui.BaseActivity
import m.mifan.acase.core.WifiObserver

open class CameraActivity : BaseActivity() {

    /**
     * Created on first use without synchronization, so it should be touched from one thread only.
     */
    protected val loadingDialog: LoadingDialog by lazy(LazyThreadSafetyMode.NONE) {
        LoadingDialog(this)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val wifiObserver = WifiObserver(this, object : WifiObserver.Event {

            override fun onLost(forget: Boolean) {
                if (forget) this@CameraActivity.toast(
                    R.string.case_ui_core_lost_device
                )
                finish()
            }

            override fun onConnection(net: Boolean) {

            }
        })
    }

}
