/*
 * Holds one device entry: its name, address, MAC and connected state.
 */
package cn.renvofen.zs.ui.home

data class DeviceBean(
    var deviceName : String = "",
    var hasConnected : Boolean = false,
    var address : String = "192.168.0.1",
    var macAddress : String = ""
)
