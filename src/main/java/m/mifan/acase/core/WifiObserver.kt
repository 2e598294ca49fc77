/*
 * Reports Wi-Fi availability and loss to an Event callback, tagging each report with whether the
 * owning lifecycle is between start and stop. The constructor attaches a lifecycle observer to the
 * context, which must be a LifecycleOwner. Creation registers a Wi-Fi-only network callback, start
 * and stop toggle the visible flag, and destruction unregisters the callback and drops pending
 * posts. Each connectivity callback is reposted to the main looper as a shared runnable.
 */
package m.mifan.acase.core

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.os.Handler
import android.os.Looper
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

/**
 * 监听WIFI改变接口
 */
class WifiObserver(private val context: Context, private val event: Event) {
    private val mainHandler = Handler(Looper.getMainLooper())
    private var visible = false
    /**
     * Reads visible when the runnable runs on the main thread, not when the network event fired,
     * so a stop in between changes the reported value.
     */
    private val lostRunnable = Runnable { event.onLost(visible) }
    private val connectRunnable = Runnable { event.onConnection(visible) }
    private var networkCallback: ConnectivityManager.NetworkCallback? = object : ConnectivityManager.NetworkCallback() {
        override fun onLost(network: Network) {
            super.onLost(network)
            // Removing before posting keeps at most one pending loss report, so a burst of losses
            // before the main thread runs yields one onLost call.
            mainHandler.removeCallbacks(lostRunnable)
            mainHandler.post(lostRunnable)
        }

        override fun onAvailable(network: Network) {
            super.onAvailable(network)
            mainHandler.removeCallbacks(connectRunnable)
            mainHandler.post(connectRunnable)
        }
    }

    private fun observe() {
        val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        if (networkCallback == null) {
            networkCallback = object : ConnectivityManager.NetworkCallback() {
                override fun onLost(network: Network) {
                    super.onLost(network)
                    mainHandler.removeCallbacks(lostRunnable)
                    mainHandler.post(lostRunnable)
                }

                override fun onAvailable(network: Network) {
                    super.onAvailable(network)
                    mainHandler.removeCallbacks(connectRunnable)
                    mainHandler.post(connectRunnable)
                }
            }
        }
        // Only networks with the Wi-Fi transport match, so cellular changes produce no events.
        val request = NetworkRequest.Builder()
                .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                .build()
        manager.registerNetworkCallback(request, networkCallback)

    }

    private fun unObserve() {
        val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        manager.unregisterNetworkCallback(networkCallback)

    }

    /**
     * A newly added lifecycle observer is brought up to the current state, so ON_CREATE still
     * arrives if the owner was already created.
     */
    init {
        if (context is LifecycleOwner) {
            context.lifecycle.addObserver(object : LifecycleEventObserver {
                override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
                    if (event == Lifecycle.Event.ON_DESTROY) {
                        source.lifecycle.removeObserver(this)
                    }
                    when (event) {
                        Lifecycle.Event.ON_CREATE -> observe()
                        Lifecycle.Event.ON_DESTROY -> {
                            unObserve()
                            // Clearing the queue keeps reports posted just before unregistering
                            // from reaching a destroyed owner.
                            mainHandler.removeCallbacksAndMessages(null)
                        }
                        Lifecycle.Event.ON_START -> visible = true
                        Lifecycle.Event.ON_STOP -> visible = false
                        else -> {
                        }
                    }
                }
            })
        } else {
            throw IllegalArgumentException("需要带有LifecycleOwner接口的context对象！")
        }
    }


    interface Event {
        fun onConnection(visible: Boolean)
        fun onLost(visible: Boolean)
    }
}
