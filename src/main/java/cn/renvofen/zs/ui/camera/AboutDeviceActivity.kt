/*
 * Displays device details (firmware version, running time and three login lines) whose menu ids
 * arrive as intent extras. onCreate passes those ids to AboutDeviceViewModel, which looks them up
 * and calls back through the Event methods here. Each callback writes its text and hides its view
 * when the value is empty. Version and running-time labels are built as prefix + ": " + value.
 */
package cn.renvofen.zs.ui.camera

import android.content.Context
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.lifecycle.LifecycleOwner
import cn.renvofen.zs.R
import cn.renvofen.zs.ui.BaseActivity
import m.mifan.ui.widget.SimpleToolbar

class AboutDeviceActivity : BaseActivity(),
    AboutDeviceViewModel.Event {

    private lateinit var viewModel: AboutDeviceViewModel

    /**
     * Last values delivered by the view model; these stay empty until the matching callback runs.
     */
    var loginInfoStr: String = ""
    var runningTimeStr: String = ""
    var fwVersionStr: String = ""

    /**
     * Label prefixes from string resources, set in onCreate after the view model has been started.
     */
    var version = ""
    private var runningTime = ""

    private var thisLogin = ""
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_about_device)
        val title = intent?.getStringExtra("title") ?: ""
        val viewToolbar = findViewById<SimpleToolbar>(R.id.viewToolbar)
        viewToolbar.setTitle(title)

        val loginInfo0 = intent?.getStringExtra("loginInfo0") ?: ""
        val loginInfo1 = intent?.getStringExtra("loginInfo1") ?: ""
        val loginInfo2 = intent?.getStringExtra("loginInfo2") ?: ""


        val runningTimeId = intent?.getStringExtra("runningTime") ?: ""
        val versionId = intent?.getStringExtra("fwVersion") ?: ""


        // Built by reflection through the (LifecycleOwner, Context) constructor, with the activity
        // passed as both arguments.
        viewModel = AboutDeviceViewModel::class.java.getConstructor(
            LifecycleOwner::class.java,
            Context::class.java
        )
            .newInstance(this, this)

        // The activity is also the Event receiver; when loginInfo0 and loginInfo1 are both empty,
        // the view model clears the login and running-time views and reports fwVersion as it was
        // given.
        viewModel.init(this, versionId, runningTimeId, loginInfo0, loginInfo1, loginInfo2)


        version = getString(R.string.text_version)
        runningTime = getString(R.string.text_device_runntime_duration)
        thisLogin = getString(R.string.text_this_login)

        // Writes the labels again with their prefixes, using any value a callback has already
        // stored; before that the value part is empty, so the text reads version + ": ".
        findViewById<TextView>(R.id.viewTextSummary).text = version + ": " + fwVersionStr

        findViewById<TextView>(R.id.viewTextRunningTime).text = runningTime + ": " + runningTimeStr

    }

    /**
     * Message and loading callbacks do nothing on this screen.
     */
    override fun onShowMessage(msg: Int) {

    }

    override fun onShowLoading(work: Boolean) {

    }

    override fun onVersion(fwVersion: String) {
        fwVersionStr = fwVersion
        val version = version + ": " + fwVersionStr
        findViewById<TextView>(R.id.viewTextSummary).text = version
    }

    override fun onRunningTime(runningTimeValue: String) {
        runningTimeStr = runningTimeValue
        findViewById<TextView>(R.id.viewTextRunningTime).text =
            runningTime + ": " + runningTimeStr
        if(runningTimeValue.isEmpty()){
            findViewById<TextView>(R.id.viewTextRunningTime).visibility = View.GONE
        }
    }

    override fun onLoginInfo(loginInfo: String) {
        loginInfoStr = loginInfo
        findViewById<TextView>(R.id.viewTextLoginInfo0).text = loginInfoStr
        if(loginInfoStr.isEmpty()){
            findViewById<TextView>(R.id.viewTextLoginInfo0).visibility = View.GONE
        }
    }

    override fun onLoginInfo1(loginInfo: String) {
        findViewById<TextView>(R.id.viewTextLoginInfo1).text = loginInfo
        if(loginInfo.isEmpty()){
            // An empty second login line also hides viewLinear along with its own text.
            findViewById<LinearLayout>(R.id.viewLinear).visibility = View.GONE
            findViewById<TextView>(R.id.viewTextLoginInfo1).visibility = View.GONE
        }
    }

    override fun onLoginInfo2(loginInfo: String) {
        findViewById<TextView>(R.id.viewTextLoginInfo2).text = loginInfo
        if(loginInfo.isEmpty()){
            findViewById<TextView>(R.id.viewTextLoginInfo2).visibility = View.GONE
        }
    }
}
