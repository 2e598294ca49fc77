package cn.renvofen.caeuicore.ex

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.os.Handler
import android.os.Looper

/**
 * Moves the app's traffic between mobile data (to load the map while the phone is on the camera's
 * Wi-Fi, which has no internet) and the camera's Wi-Fi, by binding the process to that network.
 * Each answer comes on the main thread.
 */
object NetworkSwitcher {

    private const val TIMEOUT_MS = 5000

    fun bindToCellular(context: Context, callback: (Boolean) -> Unit) {
        bindTo(context, NetworkRequest.Builder().addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR), callback)
    }

    /** The camera's Wi-Fi has no internet, so none is asked for. */
    fun bindToDeviceWifi(context: Context, wifiBindAction: (Boolean) -> Unit) {
        bindTo(
            context,
            NetworkRequest.Builder().addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                .removeCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET),
            wifiBindAction
        )
    }

    private fun bindTo(context: Context, builder: NetworkRequest.Builder, callback: (Boolean) -> Unit) {
        val connectivity = context.applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val main = Handler(Looper.getMainLooper())
        val request = builder.build()
        try {
            connectivity.requestNetwork(request, object : ConnectivityManager.NetworkCallback() {
                override fun onAvailable(network: Network) {
                    val bound = connectivity.bindProcessToNetwork(network)
                    connectivity.unregisterNetworkCallback(this)
                    main.post { callback(bound) }
                }

                override fun onUnavailable() {
                    main.post { callback(false) }
                }
            }, TIMEOUT_MS)
        } catch (e: Exception) {
            main.post { callback(false) }
        }
    }
}
