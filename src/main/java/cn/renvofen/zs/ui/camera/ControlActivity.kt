/*
 * Runs the camera control screen. It builds a ControlViewModel through reflection and gives it the
 * live-view container. It then reacts to the ViewModel's Event callbacks by switching buttons,
 * recording indicators, the loading dialog and toasts. All button taps share one debounced
 * listener, and a change of orientation swaps a 16:9 portrait layout for a full-screen landscape
 * one. Once the map is enabled, a map fragment from MapManager is embedded and fed location
 * points, converted speeds and a 0–5 signal level. A map refresh binds to cellular data, rebuilds
 * the map, and after two seconds binds back to the device Wi-Fi.
 */
package cn.renvofen.zs.ui.camera

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.Bitmap
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import android.view.animation.LinearInterpolator
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope
import cn.renvofen.caeuicore.pushActivity
import cn.renvofen.caeuicore.toast
import cn.renvofen.caeuicore.unFastClick
import cn.renvofen.caeuicore.ex.NetworkSwitcher
import m.mifan.ui.widget.PressImageView
import cn.renvofen.caeuicore.wifi.WifiUtil
import cn.renvofen.gpsmap.core.MapDelegate
import cn.renvofen.zs.BuildConfig
import cn.renvofen.zs.R
import cn.renvofen.zs.ex.GpsHelper
import cn.renvofen.zs.ex.GpsStatus
import cn.renvofen.zs.ex.LocationData
import cn.renvofen.zs.ex.LocationListenerCallback
import cn.renvofen.zs.ui.camera.album.CameraAlbumActivity
import cn.renvofen.zs.ui.camera.preferences.PreferencesActivity
import cn.renvofen.zs.ui.dialog.SelectSDCardTypeBottomDialog
import com.solnevo.camera.gpsparser.CoordinateConverter
import com.solnevo.camera.gpsparser.GpsInfo
import com.renvofen.dashcamplayer.gps.MapManager
import com.tbruyelle.rxpermissions2.RxPermissions
import kotlin.math.roundToInt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import m.mifan.acase.core.Case
import m.mifan.acase.core.WorkMode
import m.mifan.ui.widget.SimpleToolbar

class ControlActivity : CameraActivity(), ControlViewModel.Event {

    /**
     * Assigned in onCreate before any view is bound. Any Event callback or click that reaches it
     * before then throws, because it is lateinit.
     */
    internal lateinit var viewModel: ControlViewModel
    /**
     * Non-null only between setUpMapDelegate and clearMap. onDestroy checks it to decide whether
     * the map fragment must be torn down.
     */
    internal var mapDelegate: MapDelegate? = null
    /**
     * Created by initGpsHelper during viewBind, started only by showMapInfo, and stopped in
     * onDestroy.
     */
    var gpsHelper: GpsHelper? = null
    /**
     * Must be built before checkPermissions runs, which onCreate ensures.
     */
    private lateinit var rxPermissions: RxPermissions
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        rxPermissions = RxPermissions(this)
        setContentView(R.layout.activity_control)

        // 通过 (LifecycleOwner, Context) 构造函数创建 ViewModel
        viewModel = ControlViewModel::class.java
            .getConstructor(LifecycleOwner::class.java, Context::class.java)
            .newInstance(this, this)
        // The activity itself is passed in, and it implements ControlViewModel.Event.
        viewModel.init(this)

        // Hands the same FrameLayout that getPlayerContainer returns to the ViewModel, so the live
        // view renders inside it.
        findViewById<FrameLayout>(R.id.viewPlayerContainer).let {
            viewModel.setUpLiveViewPlayer(it)
        }
        // Assigned before viewBind schedules its first refreshGpsinfo, which reads this lateinit
        // field 1.5 s later.
        locationManager = getSystemService(Context.LOCATION_SERVICE) as LocationManager

        viewBind()
    }

    /**
     * Releases sound, stops GPS updates and detaches the map fragment, all before super.onDestroy,
     * while the fragment manager and views still exist.
     */
    override fun onDestroy() {
        viewModel.releaseSound()
        gpsHelper?.stop()
        if (mapDelegate != null) {
            clearMap()
        }
        super.onDestroy()
    }

    override fun onSuccessToAlbum() {
        pushActivity(cls = CameraAlbumActivity::class.java)
    }

    private var showCamNum = false
    /**
     * The flag is kept so setFullScreen knows whether the two switch buttons take part in
     * orientation changes. INVISIBLE keeps their layout space, so neighbouring views do not move.
     */
    override fun onShowCamNum(show: Boolean) {
        showCamNum = show
        if(show){
            findViewById<PressImageView>(R.id.viewSwitchShot).visibility = View.VISIBLE
            findViewById<PressImageView>(R.id.viewSwitchShot1).visibility = View.INVISIBLE
        }else{
            findViewById<PressImageView>(R.id.viewSwitchShot).visibility = View.INVISIBLE
            findViewById<PressImageView>(R.id.viewSwitchShot1).visibility = View.INVISIBLE
        }
    }

    private fun viewBind() {


        findViewById<SimpleToolbar>(R.id.viewToolbar).setNavigationOnClickListener {
            onBackPressed()
        }
        findViewById<SimpleToolbar>(R.id.viewToolbar).setAction1OnClickListener {
            // Debounced through unFastClick, like every action button on this screen.
            it.unFastClick(block = GoToSettingsAction(this))
        }
        // Only creates the helper; location updates begin when showMapInfo starts it.
        initGpsHelper()
        // A single delayed refresh on the IO dispatcher. refreshGpsinfo switches to Main itself
        // before touching views.
        lifecycleScope.launch(Dispatchers.IO) {
            delay(1500)
            refreshGpsinfo()
        }

        // 相册按钮
        findViewById<PressImageView>(R.id.viewActionAlbum).setOnClickListener(viewClickListener)
        // 拍照录制按钮
        findViewById<PressImageView>(R.id.viewActionCapture).setOnClickListener(viewClickListener)
        // 全屏时的拍照录制按钮
        findViewById<PressImageView>(R.id.viewActionCaptureLandscape).setOnClickListener(
            viewClickListener
        )
        // 全屏按钮
        findViewById<PressImageView>(R.id.viewFullScreen).setOnClickListener(viewClickListener)
        // Both switch buttons share the listener; orientation decides which one is visible and
        // enabled.
        findViewById<PressImageView>(R.id.viewSwitchShot).setOnClickListener(viewClickListener)
        findViewById<PressImageView>(R.id.viewSwitchShot1).setOnClickListener(viewClickListener)

        findViewById<ImageView>(R.id.viewIconMap).setOnClickListener(viewClickListener)

        findViewById<ImageView>(R.id.viewMapClose).setOnClickListener(viewClickListener)
        findViewById<TextView>(R.id.viewDownloadOfflineMap).setOnClickListener(viewClickListener)

        // 调用方法获取WiFi名称
        val wifiName = WifiUtil.getConnectedWifiName(this)

        // A null name and the literal "Unknown WiFi" both fall back to the fixed title; any other
        // value is used as the toolbar title as is.
        when (wifiName) {
            null -> {
                findViewById<SimpleToolbar>(R.id.viewToolbar).setTitle("IRO")
                println("未连接WiFi或获取失败")
            }

            "Unknown WiFi" -> {
                findViewById<SimpleToolbar>(R.id.viewToolbar).setTitle("IRO")
                println("连接到未知WiFi网络")
            }

            else -> {
                findViewById<SimpleToolbar>(R.id.viewToolbar).setTitle(wifiName)
                println("当前WiFi名称: $wifiName")
            }
        }

    }

    /**
     * One listener serves every action button. It passes the clicked view and this activity to
     * ViewClickAction behind the fast-click guard.
     */
    private val viewClickListener = View.OnClickListener {
        it.unFastClick(block = ViewClickAction(it, this))
    }

    override fun enterToSettings() {
        pushActivity(cls = PreferencesActivity::class.java)
    }

    /**
     * Looked up on every call rather than cached.
     */
    override fun getPlayerContainer(): ViewGroup = findViewById<FrameLayout>(R.id.viewPlayerContainer)

    val isCheckFastClick: Boolean = true

    /**
     * The working flag is not used; only an error closes the screen.
     */
    override fun onInitFinish(working: Boolean, error: Boolean) {
        if (error) finish()
    }

    /**
     * The dialog is hidden rather than dismissed, so the same loadingDialog instance can be shown
     * again.
     */
    override fun onShowLoading(work: Boolean) {
        if (work) {
            loadingDialog.show()
        } else {
            loadingDialog.hide()
        }
    }

    /**
     * Visibility is updated first. A null bitmap then returns early, leaving whatever image was
     * set before.
     */
    override fun showPlayCover(show: Boolean, bitmap: Bitmap?) {
        findViewById<ImageView>(R.id.viewPlayerBack).visibility = if (show) View.VISIBLE else View.GONE
        bitmap.let {
            if (it == null) return
            findViewById<ImageView>(R.id.viewPlayerBack).setImageBitmap(it)
        }
    }

    override fun onShowMessage(msgResId: Int) {
        toast(msgResId)
    }

    override fun onShowMessage(msg: String) {
        toast(msg = msg)
    }

    override fun onWorkModeChange(mode: WorkMode) {
    }

    private fun shutterWorkChange(work: Boolean) {
        findViewById<PressImageView>(R.id.viewActionAlbum).visibility =
            if (work) View.GONE else View.VISIBLE
    }

    override fun onResolutionChange(new: String) { }

    override fun onBatteryLevelChange(level: Int) {
    }

    /**
     * Same indicator logic as onShutterResult, driven by the card status. Blinking starts only
     * when the image ends up VISIBLE, and otherwise the animation is cleared.
     */
    override fun onSdCardStatusChange(work: Boolean) {
        println("123-> onSdCardStatusChange=$work")
        findViewById<TextView>(R.id.viewStateRec).visibility = if (work) View.VISIBLE else View.GONE
        findViewById<ImageView>(R.id.viewStateImg).visibility = if (work) View.VISIBLE else View.GONE

        if (findViewById<ImageView>(R.id.viewStateImg).visibility == View.VISIBLE) {
            // 开始闪烁
            startFlick(findViewById<ImageView>(R.id.viewStateImg))
        } else {
            // 停止闪烁（恢复完全显示状态）
            stopFlick(findViewById<ImageView>(R.id.viewStateImg))
        }
    }

    /**
     * Failed results return at once, so the indicator keeps its previous state. An action of 1
     * shows it and any other action hides it.
     */
    override fun onShutterResult(result: Case.ShutterResult) {
        if (!result.success) return
        findViewById<TextView>(R.id.viewStateRec).visibility =
            if (result.action == 1) View.VISIBLE else View.GONE
        findViewById<ImageView>(R.id.viewStateImg).visibility =
            if (result.action == 1) View.VISIBLE else View.GONE
        if (findViewById<ImageView>(R.id.viewStateImg).visibility == View.VISIBLE) {
            // 开始闪烁
            startFlick(findViewById<ImageView>(R.id.viewStateImg))
        } else {
            // 停止闪烁（恢复完全显示状态）
            stopFlick(findViewById<ImageView>(R.id.viewStateImg))
        }
    }

    /**
     * Only the album button is affected. Disabled means half alpha, for example 0.5f while the
     * shutter is working.
     */
    private fun actionViewEnable(enable: Boolean) {
        findViewById<PressImageView>(R.id.viewActionAlbum).apply {
            isEnabled = enable
            alpha = if (isEnabled) 1f else 0.5f
        }
    }

    /**
     * While the shutter works the album button is disabled, and it is re-enabled when work is
     * false.
     */
    override fun onShutter(work: Boolean) {
        actionViewEnable(enable = !work)
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // Landscape enters full screen; portrait or any other orientation restores the normal
        // layout.
        setFullScreen(newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE)
    }

    private fun setFullScreen(full: Boolean) {
        if (full) {
            // 1. 隐藏状态栏
            window.apply {
                // 使用 attributes 的标志位
                var lp = attributes
                // OR sets only the fullscreen bit. Writing attributes back is what makes the
                // window apply it.
                lp.flags = lp.flags or WindowManager.LayoutParams.FLAG_FULLSCREEN
                attributes = lp
                // 允许窗口延伸到屏幕之外
                addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS)
            }

            // 2. 隐藏底部导航/手势条等（设置UI可见性标志）
            window.decorView.systemUiVisibility = (
                    View.SYSTEM_UI_FLAG_IMMERSIVE or // 沉浸模式，从屏幕边缘滑动临时显示导航栏
                            View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    )
        } else {
            // 恢复常规状态
            window.apply {
                var lp = attributes
                // AND with the inverse clears only the fullscreen bit and keeps every other window
                // flag.
                lp.flags = lp.flags and WindowManager.LayoutParams.FLAG_FULLSCREEN.inv()
                attributes = lp
                clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS)
            }
            // SYSTEM_UI_FLAG_VISIBLE is zero, so this clears the immersive and hide-navigation
            // flags together.
            window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_VISIBLE
        }
        findViewById<SimpleToolbar>(R.id.viewToolbar).visibility =
            if (full) View.GONE else View.VISIBLE

        findViewById<PressImageView>(R.id.viewActionAlbum).visibility =
            if (full) View.GONE else View.VISIBLE
        // The landscape capture button is usable only in full screen. INVISIBLE in portrait keeps
        // its space.
        findViewById<PressImageView>(R.id.viewActionCaptureLandscape).apply {
            visibility = if (full) View.VISIBLE else View.INVISIBLE
            isEnabled = full
            alpha = if (isEnabled) 1.0f else 0.5f
        }
        // When showCamNum is false both switch buttons are left as onShowCamNum set them.
        if (showCamNum) {
            findViewById<PressImageView>(R.id.viewSwitchShot1).apply {
                visibility = if (full) View.VISIBLE else View.INVISIBLE
                isEnabled = full
                alpha = if (isEnabled) 1.0f else 0.5f
            }
            findViewById<PressImageView>(R.id.viewSwitchShot).apply {
                visibility = if (full) View.INVISIBLE else View.VISIBLE
                isEnabled = !full
                alpha = if (isEnabled) 1.0f else 0.5f
            }
        }

        // The portrait capture button mirrors the landscape one, so exactly one capture button is
        // enabled.
        findViewById<PressImageView>(R.id.viewActionCapture).apply {
            visibility = if (full) View.INVISIBLE else View.VISIBLE
            isEnabled = !full
            alpha = if (isEnabled) 1.0f else 0.5f
        }

        // Assumes the player container's parent is a ConstraintLayout; any other parent makes this
        // cast throw.
        val layoutParams =
            findViewById<FrameLayout>(R.id.viewPlayerContainer).layoutParams as ConstraintLayout.LayoutParams

        if (full) {
            layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT
            // Clearing the ratio removes the 16:9 constraint so the player can fill the whole
            // screen.
            layoutParams.dimensionRatio = ""

            findViewById<ImageView>(R.id.imgg1).apply {
                visibility = View.GONE
            }

            findViewById<ImageView>(R.id.imgg2).apply {
                visibility = View.GONE
            }

            findViewById<View>(R.id.actionRecPhobg).apply {
                visibility = View.GONE
            }
        } else {
            // A height of 0 is match-constraint, so "H,16:9" derives the height from the width.
            // For example, a width of 1080 px gives 1080 × 9 / 16 ≈ 608 px.
            layoutParams.height = 0
            layoutParams.dimensionRatio = "H,16:9"
            findViewById<ImageView>(R.id.imgg1).apply {
                visibility = View.VISIBLE
            }

            findViewById<ImageView>(R.id.imgg2).apply {
                visibility = View.VISIBLE
            }

            findViewById<View>(R.id.actionRecPhobg).apply {
                visibility = View.VISIBLE
            }
        }
        // Reassigning the params makes the container lay out again with the new size.
        findViewById<FrameLayout>(R.id.viewPlayerContainer).layoutParams = layoutParams

    }

    // --- 开始闪烁 ---
    private fun startFlick(view: View?) {
        Log.d("TAG", "startFlick: safasfasfasfas")
        if (view == null) return

        // Each fade lasts 600 ms. REVERSE with INFINITE repeats means one full blink, 1 to 0 to 1,
        // takes 1200 ms until cleared.
        val animation = AlphaAnimation(1f, 0f).apply { // 创建透明度在1和0之间切换的动画
            duration = 600 // 动画时长，可根据效果调整
            interpolator = LinearInterpolator() // 线性插值，让闪烁更规律
            repeatCount = Animation.INFINITE // 无限循环
            // 使用 repeatMode = REVERSE 使动画在完成一次循环后反向执行，实现 alpha 1 <-> 0 的循环
            repeatMode = Animation.REVERSE
        }
        // 为视图启动动画
        view.startAnimation(animation)
    }

    // --- 停止闪烁 ---
    private fun stopFlick(view: View?) {
        Log.d("TAG", "stopFlick: safasfasfasfas")
        // A null view is ignored. clearAnimation also cancels an animation started by startFlick.
        if (view == null) return

        // 清除所有动画，视图会立即恢复动画开始前的样子（在本例中是完全不透明）
        view.clearAnimation()
    }


    /**
     * Dialog type 1 maps to changeCardToAlbum(0) and type 2 to changeCardToAlbum(1); any other
     * type does nothing.
     */
    override fun onSelectCard() {
        SelectSDCardTypeBottomDialog().apply {
            setOnTypeSelectListener(object : SelectSDCardTypeBottomDialog.OnTypeSelectListener {
                override fun onSelected(type: Int) {
                    if (type == 1) {
                        viewModel.changeCardToAlbum(0)
                    } else if (type == 2) {
                        viewModel.changeCardToAlbum(1)
                    }
                }
            })
        }.showDialog(supportFragmentManager)

    }

    override fun enterToAlbum() {
        pushActivity(cls = CameraAlbumActivity::class.java)
    }

    // 检查权限状态
    internal fun hasStoragePermission(): Boolean {
        // On API 33 and later only the video-media permission is checked; older versions check
        // write access to external storage.
        val permission = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            Manifest.permission.READ_MEDIA_VIDEO
        } else {
            Manifest.permission.WRITE_EXTERNAL_STORAGE
        }
        return ContextCompat.checkSelfPermission(
            this,
            permission
        ) == PackageManager.PERMISSION_GRANTED
    }

    /**
     * requestEach emits one result per permission. PermissionResultHandler receives the same array
     * and this activity to handle each of them.
     */
    internal fun checkPermissions() {
        val permissions = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            arrayOf(
                Manifest.permission.READ_MEDIA_VIDEO,
                Manifest.permission.READ_MEDIA_IMAGES,
                Manifest.permission.READ_MEDIA_AUDIO
            )
        } else {
            arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        }
        rxPermissions.requestEach(*permissions)
            .subscribe(PermissionResultHandler(permissions = permissions, activity = this))
    }


    internal fun goToSystemPermissionUi() {
        // 引导到系统设置
        val intent = Intent().apply {
            // NEW_TASK lets the settings screen open as its own task.
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            // The package URI selects this app's page.
            action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
            data = Uri.fromParts("package", packageName, null)
        }
        startActivity(intent)
    }

    /**
     * Only true has an effect: the icon is shown and the map panel built. False returns before
     * touching anything.
     */
    override fun haveMapIcon(show: Boolean) {
        if (!show) return
        findViewById<ImageView>(R.id.viewIconMap).visibility = if (show) View.VISIBLE else View.GONE
        showMapInfo()
    }

    /**
     * Order matters: show the panel, attach the map fragment, start GPS, then move actionRecPhoLy.
     * The layout's tag keeps the constraints from before the move. A second call replaces that
     * saved set with the already moved constraints.
     */
    fun showMapInfo() {
        findViewById<ConstraintLayout>(R.id.mapLy).visibility = View.VISIBLE
        setUpMapDelegate(MapManager.getMapDelegate())
        gpsHelper?.start()
        updateSingleConstraint(
            findViewById(R.id.constraintLayoutLy),
            R.id.actionRecPhoLy,
            ShowMapInfoConstraints
        )

    }

    /**
     * mapFragment!! throws if the delegate has no fragment. commitAllowingStateLoss lets the swap
     * happen even after the activity state has been saved. The delegate is stored and then
     * initialised with two map icon resources.
     */
    private fun setUpMapDelegate(delegate: MapDelegate) {
        supportFragmentManager.beginTransaction()
            .replace(R.id.viewMapContainer, delegate.mapFragment!!)
            .commitAllowingStateLoss()
        mapDelegate = delegate
        mapDelegate?.initialize(
            this,
            R.mipmap.ic_map_angle,
            R.mipmap.ic_map_angle_bg
        )
    }

    /**
     * Destroys the delegate first, then puts an empty Fragment in the container so the old map
     * view is released, and finally drops the reference.
     */
    internal fun clearMap() {
        mapDelegate?.onDestroy()
        supportFragmentManager.beginTransaction()
            .replace(R.id.viewMapContainer, Fragment())
            .commitAllowingStateLoss()
        mapDelegate = null
    }


    /**
     * Every refreshGpsinfo appends one point, and the whole list is passed to
     * updateLocationPreview as the track. It is written from IO-dispatcher coroutines.
     */
    internal val gpsList = mutableListOf<GpsInfo>()
    fun initGpsHelper() {
        // Each update is handled in a fresh IO-dispatcher scope. That scope is not tied to the
        // activity lifecycle, so it is not cancelled in onDestroy.
        gpsHelper = GpsHelper(this, object : LocationListenerCallback {
            override fun onLocationUpdate(data: LocationData) {
                CoroutineScope(Dispatchers.IO).launch {
                    handleLocationUpdate(data = data)
                }
            }
        })
    }


    /**
     * Handle for the polling loop; it is null when no loop is running.
     */
    private var locationJob: Job? = null
    private lateinit var locationManager: LocationManager

    /**
     * Prefers GPS, then network, and reads that provider's cached fix. It ends silently if neither
     * provider is enabled or there is no fix yet. Otherwise it appends a point to the map and
     * updates the signal icon.
     */
    suspend fun refreshGpsinfo() {
        //取位置最准的渠道（GPS优先，无GPS则网络）
        val locationProvider = when {
            locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) ->
                LocationManager.GPS_PROVIDER

            locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER) ->
                LocationManager.NETWORK_PROVIDER

            else -> null  // 都没开，返回null
        }
        Log.d("TAG", "startLocationLoop: $locationProvider")
        if (locationProvider == null) {
            return
        }
        val location = locationManager.getLastKnownLocation(locationProvider)
        Log.d("TAG", "LocationLoop: $location")
        if (location == null) {
            return
        }
        // The GCJ-02 pair is always computed but used only when BuildConfig.IS_TECENT is set.
        // Index 0 is longitude and index 1 is latitude.
        val gcj02 = CoordinateConverter.wgs84ToGcj02(location.longitude, location.latitude)
        var longitude = location.longitude
        var latitude = location.latitude
        if (BuildConfig.IS_TECENT) {
            longitude = gcj02[0]
            latitude = gcj02[1]
        }
        // m/s × 3.6 gives km/h. For example, 10 m/s → 36 km/h → 36 / 1.609344 ≈ 22.37, which
        // rounds to "22" mph.
        val speedKmh = location.speed * 3.6
        val speedMph = (speedKmh / 1.609344)
            .roundToInt()
            .toString()
        val roundedSpeedKmh = (speedKmh
            .roundToInt()
            .toString())
        // Only the exact value "KMH" selects km/h; any other unit setting falls through to mph.
        val selectedSpeed = if (viewModel.speedUnit == "KMH") roundedSpeedKmh else speedMph
        val selectedSpeedUnit = if (viewModel.speedUnit == "KMH") "km/h" else "mph"

        val info = GpsInfo("").apply {
            this.longitude = longitude
            this.latitude = latitude
            this.angle = location.bearing
            this.speed = selectedSpeed.toFloat()
            this.speedUnit = selectedSpeedUnit
        }
        gpsList.add(info)
        mapDelegate?.updateLocationPreview(info, gpsList)
        println("shfgausfhausj 角度？--${location.bearing}")
        // View work runs on Main. delay suspends there without blocking, so the overlay hides
        // about 500 ms after the signal icon changes.
        withContext(Dispatchers.Main) {
            val gpsStatus = getGpsStatusFromLocation(location)
            val signal = calculateComprehensiveSignalStrength(gpsStatus)
            findViewById<ImageView>(R.id.gps_signal).setImageLevel(signal)

            delay(500)
            findViewById<View>(R.id.mapOverlay).visibility = View.GONE


        }
        Log.d(
            "LocationLoop",
            "经度=${location.longitude}, 纬度=${location.latitude}, 海拔=${location.altitude}, 角度=${location.bearing}, 速度=${location.speed}"
        )
    }

    /**
     * The guard stops a second loop from starting. Each pass takes the refresh time plus 2 s, and
     * cancelling the job stops the loop at the delay or at the isActive check.
     */
    private fun startLocationLoop() {
        if (locationJob?.isActive == true) return // 避免重复启动
        locationJob = lifecycleScope.launch(Dispatchers.IO) {
            while (isActive) { // 协程活跃时循环
                refreshGpsinfo()
                delay(2000) // 2秒间隔
            }
        }
    }

    /**
     * Clearing the field after cancel lets startLocationLoop launch a new loop later.
     */
    internal fun stopLocationLoop() {
        locationJob?.cancel() // 取消协程
        locationJob = null
    }

    /**
     * Binds the process network to cellular. On success it shows the overlay, rebuilds the map
     * fragment, schedules refreshMapAfterDelay, and after 2 s binds back to device Wi-Fi. Each
     * callback rechecks isFinishing and isDestroyed because it can arrive after the activity has
     * closed.
     */
    fun refreshMap() {
        // 检查 Activity 是否有效
        if (isFinishing || isDestroyed) return
        // 执行切换操作
        NetworkSwitcher.bindToCellular(this) { success ->
            if (isFinishing || isDestroyed) return@bindToCellular
            if (success) {
                Log.e("NetNetNet", "切换数据网络成功")
                lifecycleScope.launch(Dispatchers.Main) {
                    showMapOverlay()
                }
                // Clearing before setting up again destroys the old delegate and fragment before a
                // new one is attached.
                refMap(false)
                refMap(true)
                lifecycleScope.launch(Dispatchers.IO) {
                    refreshMapAfterDelay()
                }
                val handler = Handler(Looper.getMainLooper())
                handler.postDelayed(
                    {
                        if (isFinishing || isDestroyed) return@postDelayed
                        // 这段代码会在主线程的消息队列中运行
                        NetworkSwitcher.bindToDeviceWifi(
                            this,
                            wifiBindAction = WifiBindCallback(this)
                        )
                    },
                    2000
                ) // 2000毫秒 = 2秒
            } else {
                if (isFinishing || isDestroyed) return@bindToCellular
                Toast.makeText(
                    this,
                    getString(R.string.text_check_mobile_network),
                    Toast.LENGTH_SHORT
                ).show()
                Log.e("NetNetNet", "切换数据网络失败")
            }
        }
    }

    fun refMap(show: Boolean) {
        if (show) {
            setUpMapDelegate(MapManager.getMapDelegate())
        } else {
            clearMap()
        }
    }

    // ---- GPS信号强度 ----
    fun getGpsStatusFromLocation(location: Location?): GpsStatus {
        if (location == null) {
            return GpsStatus(0, 0f, 0f, false)
        }
        val extras = location.extras
        val satellites = extras?.getInt("satellites", 0) ?: 0
        val meanCn0 = extras?.getFloat("meanCn0", 0f) ?: 0f
        val hAcc = location.accuracy
        val isFixed = location.accuracy > 0 && location.accuracy < 100
        return GpsStatus(satellites, meanCn0, hAcc, isFixed)
    }

    /**
     * Satellites, mean C/N0 and horizontal accuracy each score 0–5, and the total of 0–15 maps to
     * a level of 0–5. For example, 10 satellites (4), meanCn0 28 (3) and hAcc 8 (4) total 11,
     * which gives level 4. An unfixed status returns 0 immediately.
     */
    fun calculateComprehensiveSignalStrength(status: GpsStatus): Int {
        if (!status.isFixed) return 0
        var score = 0
        score += when (status.satellites) {
            in 12..Int.MAX_VALUE -> 5
            in 9..11 -> 4
            in 7..8 -> 3
            in 5..6 -> 2
            in 3..4 -> 1
            else -> 0
        }
        // Ranges touch at their ends and the first match wins, so exactly 35f scores 5 and exactly
        // 30f scores 4.
        score += when (status.meanCn0) {
            in 35f..Float.MAX_VALUE -> 5
            in 30f..35f -> 4
            in 25f..30f -> 3
            in 20f..25f -> 2
            in 15f..20f -> 1
            else -> 0
        }
        // Lower accuracy values score higher. Exactly 5f matches the first range and scores 5, and
        // anything above 50 m scores 0.
        score += when (status.hAcc) {
            in 0f..5f -> 5
            in 5f..10f -> 4
            in 10f..20f -> 3
            in 20f..30f -> 2
            in 30f..50f -> 1
            else -> 0
        }
        // The final mapping buckets the total. For example, 8 becomes 3, and 0 or any total
        // outside 1..15 becomes 0.
        return when (score) {
            in 12..15 -> 5
            in 9..11 -> 4
            in 6..8 -> 3
            in 3..5 -> 2
            in 1..2 -> 1
            else -> 0
        }
    }
    // ---- End of GPS系统 ----

    /**
     * 应用一个约束更新，并把更新前的约束保存到 layout 的 tag 中，供之后恢复。
     * @param layout 目标ConstraintLayout
     * @param viewId 目标节点ID
     * @param updateBlock 更新内容
     */
    fun updateSingleConstraint(
        layout: ConstraintLayout,
        viewId: Int,
        updateBlock: ConstraintSet.() -> Unit,
    ) {
        // 1. 记录原始约束以便恢复
        val originalSet = ConstraintSet().apply { clone(layout) }
        // Overwrites any earlier saved set, so only the constraints from just before the latest
        // update can be restored.
        layout.tag = originalSet // 存储起来，供之后恢复使用
        // 2. 应用更新
        val updateSet = ConstraintSet().apply {
            // Cloning the current layout first means only the changes made in updateBlock differ
            // from what is already applied.
            clone(layout)
            updateBlock.invoke(this)
        }
        updateSet.applyTo(layout)

    }

    // 在需要恢复时调用此方法
    fun restoreOriginalConstraints(layout: ConstraintLayout) {
        (layout.tag as? ConstraintSet)?.applyTo(layout)

    }

}
