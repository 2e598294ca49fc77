/*
 * Static screen whose privacy text comes entirely from its layout; the toolbar's back arrow
 * finishes the activity.
 */
package cn.renvofen.zs.ui.setting

import android.os.Bundle
import cn.renvofen.zs.R
import cn.renvofen.zs.ui.BaseActivity
import m.mifan.ui.widget.SimpleToolbar

/**
 * Shows the app's privacy text.
 */
class PermissionActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_permission)
        findViewById<SimpleToolbar>(R.id.viewToolbar).setNavigationOnClickListener { finish() }
    }
}
