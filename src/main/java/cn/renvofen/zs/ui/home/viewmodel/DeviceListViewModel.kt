/*
 * Backs the saved-device list: it loads the Hawk "deviceList" entries, flags the one matching the
 * current Wi-Fi, connects either for normal use or for settings, and removes entries. Results go
 * back through the Event listener set by init. Each connecting method finds the chip from the
 * current Wi-Fi and activates the matching case before using case inside a coroutine on scope.
 */
package cn.renvofen.zs.ui.home.viewmodel

import android.content.Context

import androidx.lifecycle.LifecycleOwner

import cn.renvofen.zs.ui.home.DeviceBean

import com.orhanobut.hawk.Hawk

import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

import m.mifan.acase.core.Chip
import m.mifan.acase.core.DeviceInfo
import m.mifan.acase.core.getWifiMacAddress
import m.mifan.acase.core.getWifiName
import m.mifan.acase.core.getWifiRouteAddress
import m.mifan.acase.core.viewmodel.CaseViewModel
import m.mifan.acase.hisi.DeviceAttr

class DeviceListViewModel(
    lifecycleOwner: LifecycleOwner, context: Context
) : CaseViewModel(lifecycleOwner, context) {


    private var event: Event? = null

    fun init(event: Event) {
        this.event = event
    }

    fun loadDeviceList() {

        scope.launch {
            var deviceAttr: DeviceAttr? = null
            val chip = getTargetWifiChip()
            // When no chip is found, getDeviceAttr below runs on the case already set.
            if (chip != Chip.None) {
                setActiveCase(chip)
            }
            try {
                deviceAttr = case.getDeviceAttr()
            } catch (e: Exception) {
                e.printStackTrace()
            }
            val deviceList = Hawk.get("deviceList", mutableListOf<DeviceBean>())
            if (deviceList.isNotEmpty()) {
                for (bean in deviceList) {
                    // Is true only when the device attributes were read and the entry matches the
                    // current Wi-Fi name, route address and MAC; with a null deviceAttr every
                    // entry is false. These flags are not written back to Hawk here.
                    bean.hasConnected = ((deviceAttr != null
                            && bean.address == getWifiRouteAddress(context)
                            && getWifiMacAddress(context) == bean.macAddress
                            && bean.deviceName == getWifiName(context)))
                }
            }
            // initData is called even when the stored list is empty.
            event?.initData(deviceList)
        }
    }

    /**
     * Unlike ConnectionViewModel.connection, this skips the guide-page and Hisi vendor checks,
     * waits only 500 ms and does not store the Wi-Fi entry.
     */
    fun connection() {
        val chip = getTargetWifiChip()
        if (chip == Chip.None) {
            event?.onNotConnectionTargetWifi()
            return
        }

        event?.onShowLoading(true)
        setActiveCase(chip)

        scope.launch {
            val deviceInfo = case.connectTo()
            delay(500)
            event?.onShowLoading(false)
            if (deviceInfo != null) {
                event?.onConnectionSuccess(deviceInfo)
            } else {
                event?.onConnectionFailed()
            }
        }
    }

    /**
     * Follows the same steps as connection but waits 1000 ms and reports success through
     * onToSetting.
     */
    fun connectionToSetting() {
        val chip = getTargetWifiChip()
        if (chip == Chip.None) {
            event?.onNotConnectionTargetWifi()
            return
        }

        event?.onShowLoading(true)
        setActiveCase(chip)

        scope.launch {
            val deviceInfo = case.connectTo()
            delay(1000)
            event?.onShowLoading(false)
            if (deviceInfo != null) {
                event?.onToSetting(deviceInfo)
            } else {
                event?.onConnectionFailed()
            }
        }
    }

    fun deleteDevice(bean: DeviceBean) {
        val deviceList = Hawk.get("deviceList", mutableListOf<DeviceBean>())
        val iterator = deviceList.iterator()
        while (iterator.hasNext()) {
            val item = iterator.next()
            // Entries match by name, address and MAC rather than object identity, so every stored
            // duplicate with those three values is removed.
            if (item.deviceName == bean.deviceName
                && item.address == bean.address
                && item.macAddress == bean.macAddress
            ) {
                // Removing through the iterator avoids a ConcurrentModificationException while
                // walking the list.
                iterator.remove()
            }
        }
        Hawk.put("deviceList", deviceList)
        // Reported even when no entry matched.
        event?.onDeleteDevice(bean)
    }

    interface Event {
        fun initData(list: List<DeviceBean>)
        fun onToSetting(deviceInfo: DeviceInfo)
        fun onNotConnectionTargetWifi()
        fun onShowLoading(loading: Boolean)
        fun onDeleteDevice(dataBean: DeviceBean)
        fun onConnectionFailed()
        fun onConnectionSuccess(deviceInfo: DeviceInfo)
    }

}
