/*
 * Hosts the connect screen: it builds a ConnectionViewModel bound to this fragment, registers
 * itself for the model's events, and starts a connection attempt when the button is tapped. The
 * model reports back through the Event methods. Loading on and off toggles one shared loading
 * dialog, and success opens the control activity. Failure shows an alert, and a wrong Wi-Fi
 * network shows the not-connected dialog.
 */
package cn.renvofen.zs.ui.home

import android.content.Context
import android.content.Intent
import android.widget.Button
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.LifecycleOwner
import cn.renvofen.caeuicore.showNotConnectedTargetWifiDialog
import cn.renvofen.caeuicore.widget.LoadingDialog
import cn.renvofen.zs.R
import cn.renvofen.zs.ui.BaseFragment
import cn.renvofen.zs.ui.camera.ControlActivity
import cn.renvofen.zs.ui.home.viewmodel.ConnectionViewModel
import m.mifan.acase.core.DeviceInfo

class ConnectionFragment : BaseFragment(), ConnectionViewModel.Event {

    private lateinit var viewModel : ConnectionViewModel
    /**
     * The loading dialog is created on first use and needs an attached context. The NONE mode
     * assumes it is only touched from the main thread.
     */
    private val loadingDialog : LoadingDialog by lazy(LazyThreadSafetyMode.NONE) {
        LoadingDialog(requireContext())
    }

    override fun layout(): Int = R.layout.frg_connection
    override fun onViewInit() {
        super.onViewInit()
        // The model is created by reflection, so ConnectionViewModel must have a constructor
        // taking exactly (LifecycleOwner, Context), otherwise getConstructor throws
        // NoSuchMethodException.
        viewModel = ConnectionViewModel::class.java
            .getConstructor(LifecycleOwner::class.java, Context::class.java)
            .newInstance(this,requireContext())
        // This fragment is registered as the event receiver before the button is wired, so results
        // of a tap can reach it.
        viewModel.init(this)
        requireView().findViewById<Button>(R.id.viewButtonConnection)
            .setOnClickListener { viewModel.connection() }
    }

    override fun onNotConnectionTargetWifi() {
        showNotConnectedTargetWifiDialog(requireContext())
    }

    override fun onConnectionSuccess(info: DeviceInfo) {
        startActivity(Intent(requireContext(),ControlActivity::class.java))
    }

    override fun onToSetting(info: DeviceInfo) {
        TODO("Not yet implemented")
    }

    override fun onConnectionFailed() {
        AlertDialog.Builder(requireContext())
            .setMessage(R.string.case_ui_core_connection_failed)
            .show()
    }

    override fun onToGuidePage() {
        TODO("Not yet implemented")
    }

    override fun onShowLoading(loading: Boolean) {
        if (loading) {
            loadingDialog.show()
        } else {
            // hide only hides the dialog without dismissing it, so the same lazy instance is shown
            // again next time.
            loadingDialog.hide()
        }
    }
}
