package cn.renvofen.zs.ui

import android.os.Bundle
import cn.renvofen.zs.R

/**
 * Launcher: hosts the navigation graph (device list, home, guide).
 */
class MainActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
    }
}
