/*
 * Runs a single attempt to connect to a device over the current Wi-Fi and reports each outcome
 * through an Event listener, which must be set with init before connection is called. connection
 * first checks an app-level condition that sends the user to the guide page. It then finds the
 * chip for the current Wi-Fi, activates the matching case and runs the connect work in a coroutine
 * on scope. A successful connect stores the current Wi-Fi name, route address and MAC address in
 * the Hawk "deviceList" list, unless an identical entry is already there.
 */
package cn.renvofen.zs.ui.home.viewmodel

import android.content.Context

import androidx.lifecycle.LifecycleOwner

import cn.renvofen.zs.App
import cn.renvofen.zs.ui.home.DeviceBean

import com.orhanobut.hawk.Hawk

import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

import m.mifan.acase.core.CaseManager
import m.mifan.acase.core.Chip
import m.mifan.acase.core.DeviceInfo
import m.mifan.acase.core.getWifiMacAddress
import m.mifan.acase.core.getWifiName
import m.mifan.acase.core.getWifiRouteAddress
import m.mifan.acase.core.viewmodel.CaseViewModel
import m.mifan.acase.hisi.HisiCase

class ConnectionViewModel(
    lifecycleOwner: LifecycleOwner, context: Context
) : CaseViewModel(lifecycleOwner, context) {
    /**
     * Stays null until init is called; every callback uses a safe call, so events raised before
     * init are dropped.
     */
    private var event: Event? = null

    fun init(event: Event) {
        this.event = event
    }

    fun connection() {
        // When this holds, no chip lookup or connect happens and only onToGuidePage is reported.
        if (App.sInstance.hasStartAppFirst() && !App.sInstance.isGoogle()) {
            event?.onToGuidePage()
            return
        }

        val chip = getTargetWifiChip()
        if (chip == Chip.None) {
            event?.onNotConnectionTargetWifi()
            return
        }

        // Loading is shown before the coroutine starts, and every exit inside it turns loading off
        // before reporting a result.
        event?.onShowLoading(true)
        setActiveCase(chip)

        scope.launch {

            // Hisi devices must report the expected vendor before connecting
            if (CaseManager.activeCase is HisiCase) {
                val deviceAttr = case.getDeviceAttr()
                // A null attribute result also fails this comparison, so it is treated as the
                // wrong network.
                if (deviceAttr?.sp != "XYW") {
                    event?.onShowLoading(false)
                    event?.onNotConnectionTargetWifi()
                    return@launch
                }
            }

            val deviceInfo = case.connectTo()
            // The pause comes after connectTo returns, so the loading indicator stays up at least
            // one second after the attempt, whatever the result.
            delay(1000)
            event?.onShowLoading(false)
            if (deviceInfo != null) {
                saveConnectedWifi(deviceInfo)
                event?.onConnectionSuccess(deviceInfo)
            } else {

                event?.onConnectionFailed()
            }
        }
    }

    private fun saveConnectedWifi(deviceInfo: DeviceInfo) {
        val deviceList = Hawk.get("deviceList", mutableListOf<DeviceBean>())
        // Becomes true only when one stored entry matches all three current Wi-Fi values; for
        // example, the same MAC and name with a different route address still adds a second entry.
        var saved = false
        if (deviceList.isNotEmpty()) {
            for (bean in deviceList) {
                if (bean.macAddress == getWifiMacAddress(context)) {
                    if (getWifiRouteAddress(context) == bean.address) {
                        if (getWifiName(context) == bean.deviceName) {
                            saved = true
                        }
                    }
                }
            }
        }
        if (!saved) {
            deviceList.add(
                DeviceBean(
                    getWifiName(context) ?: "",
                    true, getWifiRouteAddress(context) ?: "",
                    getWifiMacAddress(context) ?: ""
                )
            )
            // Hawk is written only when an entry was appended.
            Hawk.put("deviceList", deviceList)
        }
    }

    interface Event {
        fun onNotConnectionTargetWifi()

        fun onConnectionFailed()
        fun onToGuidePage()
        fun onConnectionSuccess(deviceInfo: DeviceInfo)
        fun onToSetting(deviceInfo: DeviceInfo)
        fun onShowLoading(loading: Boolean)
    }
}
