/*
 * Gives the app network facts and routing through Android system services: it can route the whole
 * process over Wi‑Fi, tell whether mobile data is on, and read the Wi‑Fi router address, SSID and
 * MAC. Each function fetches its manager from the given Context on each call and keeps no state.
 * The Wi‑Fi readers pass through one private connection check first, and the router address goes
 * through a private int-to-text IPv4 converter.
 */
package m.mifan.acase.core

import android.annotation.SuppressLint
import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.wifi.WifiManager
import android.os.Build
import android.telephony.TelephonyManager
import android.util.Log

/**
 * 将网络切换到wifi
 */
@SuppressLint("NewApi")
fun bindToWifi(context: Context) {
    // Exceptions are swallowed, so a failed request leaves the process unbound without notice.
    try {
        val connect = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val request = NetworkRequest.Builder()
            .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
            .build()

        //重定向路由
        connect.requestNetwork(
            request,
            object : ConnectivityManager.NetworkCallback() {
                // From Android 6.0 every socket the process opens afterwards goes over this Wi‑Fi
                // network; below that nothing is bound.
                override fun onAvailable(network: Network) {
                    super.onAvailable(network)
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        connect.bindProcessToNetwork(network)
                    }
                    println("===============网络切换到wifi")
                }
            })
    } catch (e: Exception) {
    }
}

/**
 * 移动数据是否打开
 */
fun isDataEnable(context: Context): Boolean {
    val tel = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
    println("====${tel.simState}")
    // With no SIM, false is returned before any data API is asked.
    if (tel.simState == TelephonyManager.SIM_STATE_ABSENT) {
        return false
    }

    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) { //android 8以上
        tel.isDataEnabled
    } else { //7以下
        // Below 8.0 the hidden getDataEnabled is called by reflection; any failure there reads as
        // data off.
        isDataEnableByReflection(tel)
    }
}

//8.0以下获取 移动数据开关状态
@SuppressLint("PrivateApi,SoonBlockedPrivateApi")
private fun isDataEnableByReflection(telephonyManager: TelephonyManager): Boolean {
    var enable = false
    try {
        val method = telephonyManager.javaClass.getMethod("getDataEnabled")
        enable = method.invoke(telephonyManager) as Boolean
    } catch (ex: java.lang.Exception) {
    }
    return enable
}

/**
 * Unpacks an IPv4 address held low byte first: 0x0101A8C0 becomes 192.168.1.1.
 */
private fun intIPToIp(ip: Int): String {
    return ((ip and 0xFF).toString() + "." + (ip shr 8 and 0xFF) + "." + (ip shr 16 and 0xFF)
            + "." + (ip shr 24 and 0xFF))

}

private fun wifiIsConnect(context: Context):Boolean{

    return true
//todo wifi是否连接

}


/**
 * 获取wifi路由器地址
 */
fun getWifiRouteAddress(context: Context): String? {

    if(!wifiIsConnect(context))return null

    val wifiManager = context.getSystemService(Context.WIFI_SERVICE) as WifiManager
    // 判断wifi是否开启
    if (!wifiManager.isWifiEnabled) {
        return null
    }
    val wifiInfo = wifiManager.dhcpInfo
    // Uses the DHCP server address, falling back to the gateway when the server address is 0.
    val gateway = if (wifiInfo.serverAddress == 0) wifiInfo.gateway else wifiInfo.serverAddress
    return intIPToIp(gateway).trim()
}
/**
 * 获取已连接的WiFi名称
 */
fun getWifiName(context: Context): String? {
    if(!wifiIsConnect(context))return null

    val wifiManager = context.applicationContext
        .getSystemService(Context.WIFI_SERVICE) as WifiManager
    val wifiInfo = wifiManager.connectionInfo
    Log.d("123->", "wifi=" + wifiInfo.ssid)
    var ssid = wifiInfo.ssid
    // An empty SSID is looked up among saved networks by network id; the last match wins, and with
    // no match it stays empty.
    if (ssid.isEmpty()) {
        val networkId = wifiInfo.networkId
        val configuredNetworks = wifiManager.configuredNetworks
        for (config in configuredNetworks) {
            if (config.networkId == networkId) {
                ssid = config.SSID
            }
        }
    }
    // Strips the double quotes Android puts around UTF-8 SSIDs.
    return ssid.replace("\"", "").replace("\"", "")
}


fun getWifiMacAddress(context: Context): String? {

    if(!wifiIsConnect(context))return null

    val wifiManager = context.applicationContext
        .getSystemService(Context.WIFI_SERVICE) as WifiManager
    val wifiInfo = wifiManager.connectionInfo
    Log.d("123->", "wifi=" + wifiInfo.ssid)
    return wifiInfo.macAddress
}

/**
 * The address the app reaches a camera at: its family's own ip, unless the setting "camera.network"
 * (a Java system property) names a network that takes the place of "192.168" in it, such as "127.0"
 * for stand-in cameras on this machine (Ly 127.0.1.254, Ms 127.0.1.1, Hisi 127.0.0.1).
 */
fun cameraHost(ip: String): String =
    System.getProperty("camera.network")?.let { ip.replaceFirst("192.168", it) } ?: ip
