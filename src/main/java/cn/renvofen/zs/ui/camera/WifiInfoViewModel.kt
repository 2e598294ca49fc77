/*
 * Loads the camera's current Wi-Fi name and checks and submits a new name or password through the
 * active case, reporting each step to an Event listener. init must run before either setter,
 * because it assigns the lateinit event they use. Each setter checks input synchronously and
 * returns early with a tip string when it fails. Otherwise it shows loading, awaits setWifiInfo in
 * a coroutine, hides loading, and reports success or a message chosen by whether the case is a
 * HisiCase.
 */
package cn.renvofen.zs.ui.camera

import android.content.Context

import androidx.lifecycle.LifecycleOwner

import kotlinx.coroutines.launch

import cn.renvofen.zs.R

import m.mifan.acase.core.WifiInfo
import m.mifan.acase.core.viewmodel.CaseViewModel
import m.mifan.acase.hisi.HisiCase

class WifiInfoViewModel(lifecycleOwner: LifecycleOwner, context: Context) :
    CaseViewModel(lifecycleOwner, context) {
    private lateinit var event: Event
    private var wifiInfo: WifiInfo? = null
    /**
     * Both limits are inclusive minimums: a 2-character name passes and a 1-character name is
     * rejected.
     */
    val nameMinLength = 2
    val passwordMinLength = 8

    fun init(event: Event) {
        this.event = event
        scope.launch {
            // When getWifiInfo returns null the let block is skipped, so neither onReceiveWifiName
            // nor onUIEnable is called.
            case.getWifiInfo()?.let {
                wifiInfo = it
                event.onReceiveWifiName(it.name)
                event.onUIEnable()
            }
        }
    }

    fun setWifiName(cmd: String, name: String) {
        if (name.length < nameMinLength) {
            event.onInputNotMatch(R.string.tips_wifi_name_nomatch)
            return
        }
        event.onShowLoading(true)
        scope.launch {
            val result = case.setWifiInfo(cmd, name)
            event.onShowLoading(false)
            if (result.success) {
                event.setSuccess()
            } else {
                if (case is HisiCase) {
                    event.onShowMessage(R.string.text_setwifi_success)
                } else {
                    event.onShowMessage(R.string.case_ui_core_operation_failed)
                }
            }
        }
    }

    fun setWifiPassword(cmd: String, password: String, password2: String) {
        if (password.length < passwordMinLength) {
            event.onInputNotMatch(R.string.tips_wifi_password_nomatch)
            return
        }
        // The match check runs only after the length check, so a 5-character entry gets the length
        // tip even if the two entries differ.
        if (password != password2) {
            event.onInputNotMatch(R.string.tips_wifi_password_different)
            return
        }
        event.onShowLoading(true)
        scope.launch {
            val result = case.setWifiInfo(cmd, password)
            event.onShowLoading(false)
            if (result.success) {
                event.setSuccess()
            } else {
                if (case is HisiCase) {
                    event.onShowMessage(R.string.text_setwifi_success)
                } else {
                    event.onShowMessage(R.string.case_ui_core_operation_failed)
                }
            }
        }
    }

    interface Event : CaseViewModel.Event {
        fun onReceiveWifiName(name: String)
        fun onUIEnable()
        fun setSuccess()
        fun onInputNotMatch(msg: Int)
    }
}
