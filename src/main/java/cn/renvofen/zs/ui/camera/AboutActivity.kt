/*
 * Shows the about screen: the app version and the active case's firmware version, each prefixed
 * with "V", a privacy link that opens PermissionActivity, and an ICP line that is hidden when the
 * app reports isGoogle().
 */
package cn.renvofen.zs.ui.camera

import android.os.Bundle
import android.view.View
import android.widget.TextView
import cn.renvofen.caeuicore.pushActivity
import cn.renvofen.zs.App
import cn.renvofen.zs.R
import cn.renvofen.zs.ui.BaseActivity
import cn.renvofen.zs.ui.setting.PermissionActivity
import m.mifan.acase.core.CaseManager
import m.mifan.acase.core.getAppVersionName

class AboutActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_about)

        val viewTextAppVersionCode = findViewById<TextView>(R.id.viewTextAppVersionCode)
        val viewTextDeviceVersionCode = findViewById<TextView>(R.id.viewTextDeviceVersionCode)

        viewTextAppVersionCode.text = "V" + getAppVersionName()
        viewTextDeviceVersionCode.text = "V" + CaseManager.activeCase.fwVersion
        findViewById<TextView>(R.id.viewPrivacyPolicy).setOnClickListener {
            pushActivity(PermissionActivity::class.java)
        }

        val viewICP = findViewById<TextView>(R.id.viewICP)
        // INVISIBLE rather than GONE keeps the space the ICP line takes, so the other views do not
        // move.
        viewICP.visibility = if (App.sInstance.isGoogle()) View.INVISIBLE else View.VISIBLE
    }
}
