/*
 * Sets up the application process: logging, crash reporting, Fresco, and a Coil image loader whose
 * network traffic is forced through one request at a time, with a fixed delay and one retry. Hawk
 * stores flags for first launch, the permission request, agreement acceptance tied to version 33,
 * and devices marked as not supporting Exo. The app also acts as a ViewModelStoreOwner, so
 * activities can share view models kept for the life of the process. It binds to AppService,
 * starts it once connected, and stops it before unbinding. Heartbeat calls only reach the service
 * after the binding completes.
 */
package cn.renvofen.zs

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.IBinder
import android.util.Log
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelProvider.AndroidViewModelFactory
import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.ViewModelStoreOwner
import cn.renvofen.caeuicore.LogEx
import cn.renvofen.caeuicore.MediaCodeEx
import cn.renvofen.caeuicore.UiApplication
import coil.Coil
import coil.ImageLoader
import com.facebook.drawee.backends.pipeline.Fresco
import com.solnevo.camera.gpsparser.GpsmapLibrary
import com.orhanobut.hawk.Hawk
import com.tencent.bugly.crashreport.CrashReport
import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import m.mifan.acase.core.bindToWifi
import okhttp3.Dispatcher
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Response

class App : UiApplication(), ViewModelStoreOwner {

    companion object {
        /**
         * Assigned in onCreate; reading it before then throws
         * UninitializedPropertyAccessException.
         */
        lateinit var sInstance: App
            private set
        /**
         * Set by mConnection and by disConnectService; it decides whether unbinding happens.
         */
        @JvmStatic
        var serviceConnected: Boolean = false
    }


    /**
     * Set once in onCreate; every loader built by setCoilImageLoader reuses this dispatcher and
     * okHttpClientCoil, so the non-null assertions hold after onCreate.
     */
    var coilDispatcher: CoroutineDispatcher?=null
    var okHttpClientCoil: OkHttpClient? = null //提供一个httpclient给coil使用
    /**
     * Stays null until onServiceConnected runs, so the heartbeat methods do nothing before then.
     */
    private var appService: AppService? = null

    override fun onCreate() {

        super.onCreate()
        bindToWifi(this)
        sInstance = this

        LogEx.initLog(this, "IRO", BuildConfig.HAS_LOG, BuildConfig.HAS_LOG)

        MediaCodeEx.checkMediaCodec()

        CrashReport.initCrashReport(this, "YOUR_BUGLY_APP_ID", false)

        GpsmapLibrary.initialize(AppBuildConfigProvider())

        Fresco.initialize(this)
        //限制选程池中线程的数量，才可以取消请求
        coilDispatcher =Dispatchers.IO.limitedParallelism(1)

        // 基于限流的 Dispatcher 创建 OkHttpClient
        val dispatcher = Dispatcher().apply {
            // With both limits at 1, OkHttp queues every further call behind the running one, so
            // image downloads run strictly one after another.
            maxRequests = 1           // 全局最大并发请求（默认 64）
            maxRequestsPerHost = 1    // 单个 Host 最大并发请求（默认 5）
        }
        okHttpClientCoil =  OkHttpClient.Builder()
            .dispatcher(dispatcher)
            .connectTimeout(3, TimeUnit.SECONDS)
            .readTimeout(3, TimeUnit.SECONDS)
            .writeTimeout(3, TimeUnit.SECONDS)
            // 添加拦截器
            .addInterceptor(object : Interceptor {
                // Waits 100 ms before each request, then makes at most maxRetries + 1 = 2
                // attempts, with 500 ms between them; a cancelled call ends the loop early.
                override fun intercept(chain: Interceptor.Chain): Response {
                    // 主动等 100 毫秒（限流）
                    Thread.sleep(100)

                    var tryCount = 0
                    val maxRetries = 1
                    var lastException: IOException? = null

                    // 已取消则停止重试
                    while (tryCount <= maxRetries && !chain.call().isCanceled()) {
                        try {
                            val response = chain.proceed(chain.request())

                            // 请求成功或用户取消，直接返回
                            if (response.isSuccessful || chain.call().isCanceled()) {
                                Log.d("CoilRetry", "✅ 请求成功 (重试次数: $tryCount)")
                                return response
                            }

                            // 请求失败但未取消，准备重试
                            response.close()

                        } catch (e: IOException) {
                            // Kept so the last network error can be rethrown once the attempts run
                            // out.
                            lastException = e
                            Log.e("CoilRetry", "❌ 请求异常: $e, 重试次数: $tryCount")

                            // 用户已取消，不重试
                            if (chain.call().isCanceled()) {
                                Log.e("CoilRetry", "❌ 已取消，直接退出")
                                // Rethrows the original exception so the caller sees the real
                                // cause.
                                throw e
                            }
                        }

                        // 重试逻辑
                        if (tryCount >= maxRetries) {
                            // Trace: the first failure has tryCount 0, so it is raised to 1 and
                            // the request sleeps 500 ms; the second failure has tryCount 1 >= 1,
                            // so the loop breaks.
                            break
                        }
                        tryCount++
                        Thread.sleep( 500L)
                    }

                    // When every attempt returned an unsuccessful response, or the call was
                    // cancelled before any attempt, lastException is null and a new IOException is
                    // thrown.
                    throw lastException ?: IOException("请求失败，已达最大重试次数: $maxRetries")
                }
            })
            .build()

        // Installs the process-wide loader that Coil.imageLoader returns.
        Coil.setImageLoader(
            ImageLoader.Builder(this)
                .okHttpClient(okHttpClientCoil!!) //传给coil
                .dispatcher(coilDispatcher!!) // 关键：强制分配任务到特定线程池
                .build()
        )

    }

    /**
     * Builds a fresh loader from the same client and dispatcher, for example after
     * cancelAllCoilRequests has shut the previous one down.
     */
    fun setCoilImageLoader() {
        Log.e("CoilRetry", "setC0ilImageLoader")
        Coil.setImageLoader(
            ImageLoader.Builder(this)
                .okHttpClient(okHttpClientCoil!!) //传给coil
                .dispatcher(coilDispatcher!!) // 关键：强制分配任务到特定线程池
                .build()
        )
    }

    fun cancelAllCoilRequests() {
        Log.e("CoilRetry","彻底停止所有请求")
        // Shuts down the current singleton loader; setCoilImageLoader must run before images load
        // again.
        Coil.imageLoader(this).shutdown()
    }
    fun isGoogle(): Boolean {
        return BuildConfig.IS_GOOGLE
    }


    //当前App首次启动。
    fun hasStartAppFirst(): Boolean {
        // Returns true when the key is absent, so a fresh install counts as a first start until
        // setStartAppFirst(false) is called.
        return Hawk.get("startAppFirst", true)
    }

//    申请过权限，不用每次启动App就申请权限，只点击时申请权限
    fun setRequestPermission(requested: Boolean) {
        Hawk.put("requestPermission", requested)
    }
    fun hasRequestPermission(): Boolean {
        return Hawk.get("requestPermission", false)
    }


    fun setStartAppFirst(first: Boolean) {
        Hawk.put("startAppFirst", first)
    }

    //点击登录后，已接受过协议。
    fun hasAcceptAppFirst(): Boolean {
        val acceptAppVersion =  Hawk.get("acceptAppVersion", 0)
        // Example: a stored version of 0 (the default) returns false whatever acceptAppFirst
        // holds; a stored 33 lets the flag decide.
        if(33 > acceptAppVersion) {//低于当前最新版本，要重新接受协议
            return false
        }
        return Hawk.get("acceptAppFirst", false)
    }

    //同一版本码，只会弹一次协议页面。
    fun setAcceptAppFirst(first: Boolean) {
        Hawk.put("acceptAppFirst", first)
        // Written together with the flag so that hasAcceptAppFirst passes its version check.
        Hawk.put("acceptAppVersion", 33)
    }

    fun saveNotSupportExoDevice(deviceName: String) {
        // Read-modify-write on the stored list; duplicates are skipped, and the list is written
        // back even when it is unchanged.
        val list  = Hawk.get<MutableList<String>>("notSupportExoDeviceList", mutableListOf())
        if(!list.contains(deviceName)) {
            list.add(deviceName)
        }
        Hawk.put("notSupportExoDeviceList", list)
    }

    fun isSupportExoDevice(deviceName: String): Boolean {
        val list  = Hawk.get<MutableList<String>>("notSupportExoDeviceList", mutableListOf())
        // Devices that were never saved count as supported.
        return !list.contains(deviceName)
    }

    /**
     * Not cleared in this class, so view models stay for the whole process.
     */
    private val appViewModelStore = ViewModelStore()

    override val viewModelStore: ViewModelStore
        get() = appViewModelStore

    //<--------------------------------------------------------------------
//    方法1.Application与activity共享viewmodel
    val factory: ViewModelProvider.Factory by lazy { AndroidViewModelFactory.getInstance(this) }
    private var mFactory: ViewModelProvider.Factory? = null
    fun getAppViewModelProvider(): ViewModelProvider {
        // Because the provider uses the application's store, activities get the same view model
        // instances.
        return ViewModelProvider(this, this.appFactory)
    }

    private val appFactory: ViewModelProvider.Factory
        get() {
            if (mFactory == null) {
                mFactory = AndroidViewModelFactory.getInstance(this)
            }
            return mFactory!!
        }
//-------------------------------------------------------------------------------->



    fun connectService(){
        // BIND_AUTO_CREATE creates the service if needed; the binder arrives later through
        // mConnection.
        Intent(this, AppService::class.java).also { intent ->
            bindService(intent, mConnection, Context.BIND_AUTO_CREATE)
        }
    }

    fun disConnectService() {
        // Unbinding a connection that was never bound throws IllegalArgumentException, so the flag
        // guards the call.
        if (serviceConnected)  {
            appService?.stop()
            unbindService(mConnection)
            serviceConnected = false
        }
    }

    private var mConnection: ServiceConnection = object : ServiceConnection {
        override fun onServiceConnected(className: ComponentName?, service: IBinder?) {
            // We've bound to LocalService, cast the IBinder and get LocalService instance
            serviceConnected = true
            // Only works when AppService returns its LocalBinder within this process.
            val binder = service as AppService.LocalBinder
            appService = binder.service
            appService?.start()
        }

        override fun onServiceDisconnected(name: ComponentName?) {
            // Only the flag is reset here; appService keeps its reference.
            serviceConnected = false
        }
    }


    fun startSendHeart() {
        // Does nothing until onServiceConnected has set appService.
        appService?.startSendHeart()

    }

    fun pauseSendHeart() {
        appService?.pauseSendHeart()
    }

}
