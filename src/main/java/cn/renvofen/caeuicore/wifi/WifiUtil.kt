/*
 * Reads the name (SSID) of the Wi-Fi network the device is joined to, and returns null instead of
 * throwing whenever it can't. On API 23 and later the entry points first check through
 * ConnectivityManager that the active network uses the Wi-Fi transport, and only then read the
 * SSID from WifiManager. Below 23 they go straight to WifiManager. Every path catches exceptions,
 * logs them with println and yields null. getConnectedWifiName leaves a non-Wi-Fi active network
 * at null, while getWifiNameSafely then tries WifiManager directly.
 */
package cn.renvofen.caeuicore.wifi

import android.annotation.SuppressLint
import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.wifi.WifiManager
import android.os.Build
import android.text.TextUtils

/**
 * Holds no state, so each call queries the system services afresh.
 */
object WifiUtil {

    /**
     * 安全地获取当前连接的WiFi名称
     * 处理不同Android版本的兼容性问题
     */
    @SuppressLint("MissingPermission")
    fun getConnectedWifiName(context: Context): String? {
        return try {
            // A null or wrongly typed service returns null at once, even below API 23 where only
            // WifiManager would be used.
            val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
                ?: return null

            // Android 6.0及以上版本使用新的API
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                getWifiNameFromNetworkCapabilities(connectivityManager, context)
            } else {
                // 旧版本使用WifiManager
                getWifiNameFromWifiManager(context)
            }
        } catch (e: SecurityException) {
            println("获取WiFi名称权限不足: ${e.message}")
            null
        } catch (e: Exception) {
            println("获取WiFi名称发生异常: ${e.message}")
            null
        }
    }

    /**
     * 通过NetworkCapabilities获取WiFi名称（Android 6.0+）
     */
    @SuppressLint("MissingPermission", "NewApi")
    private fun getWifiNameFromNetworkCapabilities(
        connectivityManager: ConnectivityManager,
        context: Context
    ): String? {
        return try {
            // Repeats the callers' version check so that activeNetwork, added in API 23, runs only
            // on 23 and later.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                return getWifiNameFromWifiManager(context)
            }

            val network = connectivityManager.activeNetwork
            val capabilities = connectivityManager.getNetworkCapabilities(network)

            // A non-Wi-Fi or absent active network gives null with no fallback; a Wi-Fi network or
            // an exception reaches the WifiManager path.
            if (capabilities != null && capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                // Android 10+ 需要LOCATION权限才能获取SSID; Android 6-9 read it from WifiManager too
                // (the link's interface name, such as "wlan0", is no Wi-Fi name).
                getWifiNameFromWifiManager(context)
            } else {
                null
            }
        } catch (e: Exception) {
            println("NetworkCapabilities方式获取失败: ${e.message}")
            getWifiNameFromWifiManager(context) // 降级到WifiManager方式
        }
    }

    /**
     * 通过WifiManager获取WiFi名称（兼容旧版本和降级方案）
     */
    @Suppress("DEPRECATION")
    @SuppressLint("MissingPermission")
    private fun getWifiNameFromWifiManager(context: Context): String? {
        return try {
            val wifiManager = context.applicationContext.getSystemService(Context.WIFI_SERVICE) as? WifiManager
                ?: return null

            // With the Wi-Fi radio off, the connection info is not read at all.
            if (!wifiManager.isWifiEnabled) {
                return null
            }

            val connectionInfo = wifiManager.connectionInfo
            val ssid = connectionInfo.ssid

            // 处理不同版本下的SSID格式
            when {
                // The SSID comes wrapped in double quotes when it decodes as text, so "Home"
                // becomes Home. removeSurrounding strips only a matching pair, so an unquoted
                // value passes unchanged. UNKNOWN_SSID is what the platform reports when the name
                // is withheld or no network is joined.
                TextUtils.isEmpty(ssid) || ssid == WifiManager.UNKNOWN_SSID -> null
                else -> ssid.removeSurrounding("\"")
            }
        } catch (e: SecurityException) {
            println("WifiManager权限异常: ${e.message}")
            null
        } catch (e: Exception) {
            println("WifiManager方式获取失败: ${e.message}")
            null
        }
    }

    /**
     * 安全获取WiFi名称的统一方法（带错误处理）
     */
    fun getWifiNameSafely(context: Context): String? {
        return try {
            // 首先尝试新方法
            val newApproachResult = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
                if (connectivityManager != null) {
                    getWifiNameFromNetworkCapabilities(connectivityManager, context)
                } else {
                    // A missing ConnectivityManager, like the pre-23 branch below, leaves null and
                    // so falls through to the WifiManager read.
                    null
                }
            } else {
                null
            }

            // 如果新方法失败，降级到旧方法
            newApproachResult ?: getWifiNameFromWifiManager(context)
        } catch (e: Exception) {
            println("综合方法获取WiFi名称失败: ${e.message}")
            null
        }
    }
}
