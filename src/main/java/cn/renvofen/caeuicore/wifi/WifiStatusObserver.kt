/*
 * Tracks Wi-Fi state for the app and can pin the process's traffic to a chosen network. A
 * process-wide singleton, once given a context through init, registers a Wi-Fi network callback
 * and a broadcast receiver. Both feed events to listeners keyed by LifecycleOwner, and each
 * listener is told whether its owner is currently started. Network callback events are posted to a
 * main-thread Handler, and RSSI values are cached and pushed to separate per-owner blocks. The
 * bind methods request a network of a given transport and call bindProcessToNetwork when it
 * arrives, sharing one request callback so each new request replaces the last. init must run
 * first, because every system call goes through a nullable ConnectivityManager or Context and does
 * nothing until then.
 */
package cn.renvofen.caeuicore.wifi

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkInfo
import android.net.NetworkRequest
import android.net.wifi.WifiManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import cn.renvofen.caeuicore.LogEx
import java.util.HashMap
import kotlinx.coroutines.CompletableDeferred

class WifiStatusObserver private constructor() {

    companion object {
        /**
         * Built lazily under a lock, so every caller shares one observer and one set of listener
         * maps for the whole process.
         */
        val instance: WifiStatusObserver by lazy(LazyThreadSafetyMode.SYNCHRONIZED)
        {
            WifiStatusObserver()
        }
    }


    /**
     * Keeps the application context so the singleton does not hold the caller, then registers both
     * event sources. If the given context is a LifecycleOwner, its ON_DESTROY unregisters both,
     * and events stop until init runs again.
     */
    fun init(context: Context) {
        mContext = context.applicationContext
        connectivityManager = mContext?.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        observe()
        observeReceiver()
        if (context is LifecycleOwner) {
            context.lifecycle.addObserver(object : LifecycleEventObserver {
                override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
                    if (event == Lifecycle.Event.ON_DESTROY) {
                        source.lifecycle.removeObserver(this)
                    }
                    // observeEvent stays null, so the condition is always true and every event
                    // reaches the when; only ON_DESTROY acts.
                    var observeEvent: Lifecycle.Event? = null
                    if (observeEvent == null || event == observeEvent) {
                        when (event) {
                            Lifecycle.Event.ON_DESTROY -> {
                                unObserve()
                            }
                            else -> {

                            }
                        }
                    }
                }
            })
        }
    }

    /**
     * Inner class, so onReceive reads and writes this observer's maps and RSSI cache directly.
     */
    private val wifiReceiver = WifiReceiver()

    /**
     * Per-owner flag that is true between ON_START and ON_STOP; it is passed to listeners as the
     * visible argument.
     */
    private val lifecycleOwnerVisibleMap = HashMap<LifecycleOwner, Boolean>()
    /**
     * One listener per owner; adding the same owner again replaces its listener and attaches
     * another lifecycle observer.
     */
    private val lifecycleOwnerCallBackMap = HashMap<LifecycleOwner, OnWifiStatusChangeListener>()

    /**
     * 添加wifi状态监听
     */
    fun addObserver(lifecycleOwner: LifecycleOwner, listener: OnWifiStatusChangeListener) {
        // Starts false, and the lifecycle observer added next flips it to true on ON_START and
        // back to false on ON_STOP.
        lifecycleOwnerVisibleMap[lifecycleOwner] = false
        lifecycleOwnerCallBackMap[lifecycleOwner] = listener
        lifecycleOwner.lifecycle.addObserver(object : LifecycleEventObserver {
            override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
                if (event == Lifecycle.Event.ON_DESTROY) {
                    source.lifecycle.removeObserver(this)
                }
                var observeEvent: Lifecycle.Event? = null
                if (observeEvent == null || event == observeEvent) {
                    when (event) {
                        Lifecycle.Event.ON_DESTROY -> {
                            // Removing both entries on ON_DESTROY drops the owner from every later
                            // notification, so a destroyed owner is never called.
                            lifecycleOwnerVisibleMap.remove(lifecycleOwner)
                            lifecycleOwnerCallBackMap.remove(lifecycleOwner)
                        }
                        Lifecycle.Event.ON_START -> {
                            lifecycleOwnerVisibleMap[lifecycleOwner] = true
                        }
                        Lifecycle.Event.ON_STOP -> {
                            lifecycleOwnerVisibleMap[lifecycleOwner] = false
                        }
                        else -> {

                        }
                    }
                }
            }
        })
    }

    /**
     * Asks only for Wi-Fi transport callbacks, so the onLost and onAvailable below concern Wi-Fi
     * networks.
     */
    private fun observe() {
        connectivityManager?.registerNetworkCallback(
            NetworkRequest.Builder()
                .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                .build(), networkCallback
        )
    }

    /**
     * Stops both event sources. Cached RSSI, the listener maps and any process binding are left as
     * they are.
     */
    fun unObserve() {
        // A second call finds the callback unregistered; that is only logged, like the receiver's.
        try {
            connectivityManager?.unregisterNetworkCallback(networkCallback)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        unObserveReceiver()
    }

    /**
     * Registers both the older Wi-Fi broadcasts and the connectivity broadcast on the stored
     * application context.
     */
    private fun observeReceiver() {
        val intentFilter = IntentFilter()
        intentFilter.addAction(@Suppress("DEPRECATION") WifiManager.NETWORK_STATE_CHANGED_ACTION)
        intentFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION)
        intentFilter.addAction(@Suppress("DEPRECATION") WifiManager.RSSI_CHANGED_ACTION)
        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION)
        mContext?.registerReceiver(wifiReceiver, intentFilter)
    }

    /**
     * Unregistering a receiver that is not registered throws IllegalArgumentException. It is
     * caught and printed, so repeated calls do not crash.
     */
    private fun unObserveReceiver() {
        try {
            mContext?.unregisterReceiver(wifiReceiver)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Clears the process binding but keeps bindNetwork, so reBindToWifi can restore the same
     * network later. bindProcessToNetwork exists only from API 23, hence the version check.
     */
    fun unBindToWifi() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            connectivityManager?.bindProcessToNetwork(null)
        }
    }

    /**
     * The last Wi-Fi network that bindToWifi or a Wi-Fi request from the changeNetWorkBind methods
     * received in onAvailable; it stays null until one arrives.
     */
    var bindNetwork: Network? = null
    /**
     * Does nothing below API 23 or while no Wi-Fi network has been recorded.
     */
    fun reBindToWifi() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            bindNetwork?.let {
                connectivityManager?.bindProcessToNetwork(it)
            }
        }
    }

    /**
     * Shared by bindToWifi and both changeNetWorkBind methods. Each one unregisters the current
     * callback before making a new request, so a new request replaces the previous one.
     */
    private var requestNetworkCallback: ConnectivityManager.NetworkCallback? = null

    /**
     * 绑定到wifi
     */
    fun bindToWifi() {
        try {
            // The first call builds the callback. Later calls unregister that same object and
            // request again with it.
            if (requestNetworkCallback == null) {
                requestNetworkCallback = object : ConnectivityManager.NetworkCallback() {
                    override fun onAvailable(network: Network) {
                        super.onAvailable(network)
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            println("===============wifi绑定 ${connectivityManager != null}")
                            bindNetwork = network
                            connectivityManager?.bindProcessToNetwork(network)
                        }
                        println("===============网络切换到wifi")
                    }
                }
            } else {
                requestNetworkCallback?.let {
                    connectivityManager?.unregisterNetworkCallback(it)
                }
            }
            val requestBuilder = NetworkRequest.Builder()
                .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
            val networkRequest = requestBuilder.build()
            requestNetworkCallback?.let {
                connectivityManager?.requestNetwork(networkRequest, it)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * 绑定到指定网络
     */
    fun changeNetWorkBind(transportType: Int) {
        // When transportType is 0, the current binding is cleared at once, before the new request.
        // For other types, the old binding stays until onAvailable rebinds.
        try {
            if (transportType == 0 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                connectivityManager?.bindProcessToNetwork(null)
            }
            requestNetworkCallback?.let {
                try {
                    connectivityManager?.unregisterNetworkCallback(it)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
            // This fresh callback captures transportType. Its onAvailable binds the process to the
            // matching network and records it in bindNetwork only for Wi-Fi. It stays registered,
            // so a later matching network rebinds again.
            requestNetworkCallback = object : ConnectivityManager.NetworkCallback() {
                override fun onAvailable(network: Network) {
                    super.onAvailable(network)
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        if (NetworkCapabilities.TRANSPORT_WIFI == transportType) {
                            bindNetwork = network
                            println("===============changeNetWorkBind 网络切换到 bindNetwork = network")
                        }
                        connectivityManager?.bindProcessToNetwork(network)
                        println("===============changeNetWorkBind 网络切换到  $transportType")
                        LogEx.logD("======== changeNetWorkBind  $transportType")
                    }
                }
            }
            // Only the transport is constrained here. The wait variant also demands unrestricted,
            // trusted and internet-capable networks.
            val requestBuilder = NetworkRequest.Builder()
                .addTransportType(transportType)
            val networkRequest = requestBuilder.build()
            requestNetworkCallback?.let {
                connectivityManager?.requestNetwork(networkRequest, it)
            }
        } catch (e: Exception) {
            e.printStackTrace()

        }
    }

    /**
     * 绑定到指定网络
     */
    suspend fun changeNetWorkBindAndWait(transportType: Int): Boolean {
        // Suspends until onAvailable fires (true) or 2000 ms pass (false). For example, before
        // init the ConnectivityManager is null, nothing is requested, and after 2000 ms the
        // timeout completes with false.
        val deferred = CompletableDeferred<Boolean>()
        if (transportType == 0 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            connectivityManager?.bindProcessToNetwork(null)
        }
        // The timeout is never removed. Once onAvailable has completed the deferred, isActive is
        // false and the runnable does nothing.
        mainHandler.postDelayed({
            if (deferred.isActive){
                LogEx.logD("======== changeNetWorkBind2 $transportType  未响应")
                deferred.complete(false)
            }
        },2000L)
        try {
            requestNetworkCallback?.let {

                try {
                    connectivityManager?.unregisterNetworkCallback(it)

                } catch (e: Exception) {
                    e.printStackTrace()
                    LogEx.logD("======== changeNetWorkBind2 unregisterNetworkCallback error=$e")
                }
            }
            requestNetworkCallback = object : ConnectivityManager.NetworkCallback() {
                override fun onAvailable(network: Network) {
                    super.onAvailable(network)
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        if (NetworkCapabilities.TRANSPORT_WIFI == transportType) {
                            bindNetwork = network
                            println("===============changeNetWorkBind2 网络切换到 bindNetwork = network")
                        }
                        connectivityManager?.bindProcessToNetwork(network)
                        println("===============changeNetWorkBind2 网络切换到  $transportType")
                        LogEx.logD("===========changeNetWorkBind2  $transportType")
                    }

                    // complete takes effect only the first time. A callback that fires after the
                    // timeout, or fires again later, leaves the first result in place.
                    deferred.complete(true)
                }
            }
            val requestBuilder = NetworkRequest.Builder()
                .addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_RESTRICTED)
                .addCapability(NetworkCapabilities.NET_CAPABILITY_TRUSTED)
                .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                .addTransportType(transportType)
            val networkRequest = requestBuilder.build()
            requestNetworkCallback?.let {
                connectivityManager?.requestNetwork(networkRequest, it)
            }
        } catch (e: Exception) {
            // A failure here is only printed. The caller still waits out the 2000 ms timeout and
            // receives false.
            e.printStackTrace()

        }

        return deferred.await()
    }


    /**
     * All listener and RSSI notifications are delivered through this main-thread handler.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * Each registered owner gets onWifiLost with its visible flag; an owner with no flag counts as
     * not visible.
     */
    private val lostRunnable = Runnable {
        if (lifecycleOwnerCallBackMap.isNotEmpty()) {
            lifecycleOwnerCallBackMap.keys.forEach {
                lifecycleOwnerCallBackMap[it]?.onWifiLost(lifecycleOwnerVisibleMap[it] ?: false)

            }
        }
    }

    /**
     * Mirrors lostRunnable for availability, passing each owner's visible flag.
     */
    private val connectRunnable = Runnable {
        if (lifecycleOwnerCallBackMap.isNotEmpty()) {
            lifecycleOwnerCallBackMap.keys.forEach {
                lifecycleOwnerCallBackMap[it]?.onAvailable(lifecycleOwnerVisibleMap[it] ?: false)
            }
        }
    }

    internal var connectivityManager: ConnectivityManager? = null
    @Suppress("JoinDeclarationAndAssignment")
    private val networkCallback: ConnectivityManager.NetworkCallback = object : ConnectivityManager.NetworkCallback() {
        override fun onLost(network: Network) {
            super.onLost(network)
            // Recorded on the callback's thread before the notification is posted.
            lastLostTime = System.currentTimeMillis()
            // Removing a pending copy first means that a burst of losses before the main thread
            // runs produces a single notification pass.
            mainHandler.removeCallbacks(lostRunnable)
            mainHandler.post(lostRunnable)
        }

        override fun onAvailable(network: Network) {
            super.onAvailable(network)
            // Uses the same coalescing as onLost.
            mainHandler.removeCallbacks(connectRunnable)
            mainHandler.post(connectRunnable)
        }

        override fun onCapabilitiesChanged(
            network: Network,
            networkCapabilities: NetworkCapabilities
        ) {
            super.onCapabilitiesChanged(
                network,
                networkCapabilities
            )
            // signalStrength is only read on Android 10 (Q) and later. Older devices get RSSI from
            // the RSSI_CHANGED broadcast instead. Listeners are called on the main thread, which
            // also adds and removes them.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                val wifiSignal = networkCapabilities.signalStrength
                println("======== WifiReceiver  WifiSignal $wifiSignal")
                mainHandler.post {
                    currentRssi = wifiSignal
                    updateRSSI()
                }
            }
        }
    }
    /**
     * Wall-clock milliseconds of the latest Wi-Fi onLost. It is 0 until the first loss and can be
     * set only inside the class.
     */
    var lastLostTime = 0L
        private set
    /**
     * Starts true, so the first CONNECTED broadcast after registration also triggers a Wi-Fi
     * rebind; each DISCONNECTED sets it again.
     */
    private var hasLost = true


    private var mContext: Context? = null

    /**
     * Every callback runs on the main thread, and visible is the owner's started flag at dispatch
     * time.
     */
    interface OnWifiStatusChangeListener {
        /**
         * wifi状态的变化
         *
         * @param open
         * wifi开关 true=开， false=关
         */

        fun onWifiOpen(open: Boolean)

        /**
         * wifi断开连接
         */
        fun onWifiLost(visible: Boolean)

        /**
         * wifi连接
         */
        fun onAvailable(visible: Boolean)

    }

	/**
	 * One RSSI block per LifecycleOwner; it is internal, so other code in the module can reach it.
	 */
	internal val lifecycleWifiRSSICallBackMap = HashMap<LifecycleOwner, (Int) -> Unit>()

	/**
	 * The last RSSI from either source. The value 0 means no reading yet and is never forwarded.
	 */
	private var currentRssi = 0

	/**
	 * Contexts that are not LifecycleOwners are ignored, because no destroy event would remove
	 * their block. After registering, updateRSSI replays the cached value to every block, not just
	 * the new one.
	 */
	fun addWifiRSSIListener(context: Context, block: (Int) -> Unit) {
		if (context is LifecycleOwner) {
			lifecycleWifiRSSICallBackMap[context] = block
			context.lifecycle.addObserver(object : LifecycleEventObserver {
				override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
					if (event == Lifecycle.Event.ON_DESTROY) {
						source.lifecycle.removeObserver(this)
					}
					var observeEvent: Lifecycle.Event? = null
					if (observeEvent == null || event == observeEvent) {
						when (event) {
							Lifecycle.Event.ON_DESTROY -> {
								lifecycleWifiRSSICallBackMap.remove(context)
							}
							else -> {

							}
						}
					}
				}
			})
			updateRSSI()
		}
	}

	/**
	 * For example, a broadcast with RSSI -62 sets currentRssi to -62 and every block receives -62.
	 * A broadcast without the extra yields 0, and nothing is sent.
	 */
	private fun updateRSSI() {
		if (currentRssi != 0) {
			if (lifecycleWifiRSSICallBackMap.isNotEmpty()) {
				lifecycleWifiRSSICallBackMap.keys.forEach {
					lifecycleWifiRSSICallBackMap[it]?.invoke(currentRssi)
				}
			}
		}
	}


    inner class WifiReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent?) {
            if (intent != null) {

	            if (intent.action == WifiManager.RSSI_CHANGED_ACTION) {
		            val rssi = intent.getIntExtra(WifiManager.EXTRA_NEW_RSSI, 0)
		            println("123->  WifiReceiver  WifiSignal rssi=$rssi")
		            currentRssi = rssi
		            updateRSSI()
	            }

                if (intent.action == @Suppress("DEPRECATION") WifiManager.NETWORK_STATE_CHANGED_ACTION) {
                    // A DISCONNECTED state drops the process binding immediately, so traffic goes
                    // back to the default network. A CONNECTED state after a loss asks again for a
                    // Wi-Fi network.
                    val info = intent.getParcelableExtra<NetworkInfo>(WifiManager.EXTRA_NETWORK_INFO)
                    if (info?.state == NetworkInfo.State.DISCONNECTED) {
                        println("123->  WifiReceiver wifi断开 ")
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            connectivityManager?.bindProcessToNetwork(null)
                        }
                        hasLost = true
                    } else if (info?.state == NetworkInfo.State.CONNECTED) {
                        println("123->  WifiReceiver wifi连接 ")
                        // Only the first CONNECTED broadcast after a disconnect rebinds; repeated
                        // CONNECTED broadcasts are skipped.
                        if (hasLost) {
                            hasLost = false
                            // Requesting the Wi-Fi transport also updates bindNetwork.
                            changeNetWorkBind(NetworkCapabilities.TRANSPORT_WIFI)
                        }
                    }
                }
                if (intent.action == WifiManager.WIFI_STATE_CHANGED_ACTION) {
                    println("123->  WifiReceiver WIFI_STATE_CHANGED_ACTION ")
                    // A missing extra defaults to DISABLED and reports onWifiOpen(false).
                    // ENABLING, DISABLING and UNKNOWN states are not forwarded.
                    when (intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_DISABLED)) {
                        WifiManager.WIFI_STATE_ENABLED -> {
                            if (lifecycleOwnerCallBackMap.isNotEmpty()) {
                                lifecycleOwnerCallBackMap.keys.forEach {
                                    lifecycleOwnerCallBackMap[it]?.onWifiOpen(true)
                                }
                            }
                        }
                        WifiManager.WIFI_STATE_DISABLED -> {
                            if (lifecycleOwnerCallBackMap.isNotEmpty()) {
                                lifecycleOwnerCallBackMap.keys.forEach {
                                    lifecycleOwnerCallBackMap[it]?.onWifiOpen(false)
                                }
                            }
                        }
                    }
                }
            }
        }
    }


}
