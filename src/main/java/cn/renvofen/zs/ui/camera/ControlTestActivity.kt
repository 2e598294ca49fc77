/*
 * Runs the live-view screen for a camera reached over Wi-Fi: it shows the stream, the recording
 * indicator, shutter and album buttons, a portrait and a full-screen landscape layout, and an
 * optional map fed by the phone's last known location. onCreate builds the view model by
 * reflection, hands it the player container and then calls viewBind, which wires every button to
 * one shared click listener and schedules a single GPS refresh. The view model's callbacks are the
 * overrides below; they switch views on and off. The shared state is gpsList, which grows with
 * each fix, and mapDelegate, which is non-null only between setUpMapDelegate and clearMap. A
 * ConstraintLayout tag keeps a constraint snapshot for restoreOriginalConstraints.
 */
package cn.renvofen.zs.ui.camera

import android.Manifest
import android.annotation.SuppressLint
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

import androidx.appcompat.app.AlertDialog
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
import com.tbruyelle.rxpermissions2.Permission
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

class ControlTestActivity : CameraActivity(), ControlTestViewModel.Event {

    /**
     * Holds the repeating refresh coroutine from startLocationLoop; stopLocationLoop cancels it
     * and sets it back to null, and the loop is not started again while it is still active.
     */
    private var locationJob: Job? = null

    /**
     * Assigned in onCreate and also read by the nested handler classes, so none of them may run
     * before onCreate, or the lateinit access throws.
     */
    lateinit var viewModel: ControlTestViewModel
    private lateinit var rxPermissions: RxPermissions
    /**
     * Keeps the last value from onShowCamNum so that setFullScreen knows whether to swap the two
     * switch-shot buttons.
     */
    private var showCamNum = false
    private lateinit var locationManager: LocationManager


    /**
     * Non-null only from setUpMapDelegate until clearMap; onDestroy uses this to decide whether
     * the map needs tearing down.
     */
    var mapDelegate: MapDelegate? = null

    var gpsHelper: GpsHelper? = null
    /**
     * refreshGpsinfo appends each fix here and passes the whole list to the map as the track. No
     * code in this class removes entries, so it keeps growing for the life of the activity.
     */
    val gpsList = mutableListOf<GpsInfo>()


    @SuppressLint("CheckResult")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)


        rxPermissions = RxPermissions(this)

        setContentView(R.layout.activity_control_test)

        // Looks up the (LifecycleOwner, Context) constructor and passes the activity as both
        // arguments; if that constructor is missing, getConstructor throws and onCreate fails.
        viewModel =
            ControlTestViewModel::class.java.getConstructor(LifecycleOwner::class.java, Context::class.java)
                .newInstance(this, this)

        // The activity passes itself to init, which is how it receives the Event callbacks it
        // implements.
        viewModel.init(this)

        val viewPlayerContainer: FrameLayout = this.findViewById(R.id.viewPlayerContainer)
        viewModel.setUpLiveViewPlayer(viewPlayerContainer)

        // Must be set before viewBind, because viewBind schedules refreshGpsinfo, which reads this
        // lateinit field.
        locationManager = getSystemService(Context.LOCATION_SERVICE) as LocationManager

        this.viewBind()
    }

    /**
     * The view model's sound is released first, and a map that is still attached is destroyed and
     * detached before the activity goes away.
     */
    override fun onDestroy() {
        viewModel.releaseSound()

        if (mapDelegate != null) {
            clearMap()
        }
        super.onDestroy()
    }

    /**
     * Shows the map area, attaches a new map delegate and starts gpsHelper. gpsHelper is created
     * in viewBind, so a call made before that skips the start. The layout change for
     * actionRecPhoLy goes through updateSingleConstraint, so the earlier constraints stay stored
     * for restoreOriginalConstraints.
     */
    fun showMapInfo() {
        val mapLy: ConstraintLayout = this.findViewById(R.id.mapLy)
        mapLy.visibility = View.VISIBLE

        setUpMapDelegate(MapManager.getMapDelegate())

        gpsHelper?.start()

        val constraintLayoutLy: ConstraintLayout = this.findViewById(R.id.constraintLayoutLy)

        // The block runs with the cloned ConstraintSet as its receiver, so MapInfoConstraintUpdate
        // is handed that set and not the activity.
        updateSingleConstraint(constraintLayoutLy, R.id.actionRecPhoLy) {
            MapInfoConstraintUpdate(this)
        }

    }

    override fun onSuccessToAlbum() {
        pushActivity(CameraAlbumActivity::class.java)
    }

    /**
     * Visibility is always updated, but the bitmap is replaced only when a non-null image arrives;
     * a null call just shows or hides the image already there.
     */
    override fun showPlayCover(visible: Boolean, image: Bitmap?) {
        val ivPlayerBack: ImageView = findViewById(R.id.viewPlayerBack)
        ivPlayerBack.visibility = if (visible) View.VISIBLE else View.GONE

        if (image == null) {
            return
        }
        this.findViewById<ImageView>(R.id.viewPlayerBack).setImageBitmap(image)
    }

    /**
     * In both branches the landscape button viewSwitchShot1 stays invisible, and only the portrait
     * button depends on the flag; setFullScreen later swaps the two when the orientation changes.
     */
    override fun onShowCamNum(visible: Boolean) {
        showCamNum = visible
        if (visible) {
            val shootingShotIv: PressImageView = this.findViewById(R.id.viewSwitchShot)
            shootingShotIv.visibility = View.VISIBLE

            val shootingShotIv1: PressImageView = this.findViewById(R.id.viewSwitchShot1)
            shootingShotIv1.visibility = View.INVISIBLE
        } else {
            val shootingShotIv: PressImageView = this.findViewById(R.id.viewSwitchShot)
            shootingShotIv.visibility = View.INVISIBLE

            val shootingShotIv1: PressImageView = this.findViewById(R.id.viewSwitchShot1)
            shootingShotIv1.visibility = View.INVISIBLE
        }
    }

    fun isCheckFastClick(): Boolean {
        return true
    }



    /**
     * One listener serves every action view: each click passes through unFastClick, and only then
     * does controlTestViewClick receive the clicked view together with this activity.
     */
    private val viewClickListener = View.OnClickListener { view ->
        view.unFastClick(block = { controlTestViewClick(view, this) })
    }


    private fun viewBind() {

        findViewById<SimpleToolbar>(R.id.viewToolbar).setNavigationOnClickListener {

            onBackPressed()

        }

        // GoToSettingsAction is used as the unFastClick block, so it calls viewModel.goToSettings
        // after the same click check the other buttons use.
        findViewById<SimpleToolbar>(R.id.viewToolbar).setAction1OnClickListener {

            it.unFastClick(block = GoToSettingsAction(this))

        }



        // This only creates the helper; it is started later in showMapInfo.
        initGpsHelper()

        // A one-time refresh on the IO dispatcher 1.5 s after the views are bound; refreshGpsinfo
        // switches to the main thread on its own before touching views.
        lifecycleScope.launch(Dispatchers.IO) {
            delay(1500)
            refreshGpsinfo()
        }

        // 设置公共的点击事件处理
        findViewById<PressImageView>(R.id.viewActionAlbum).setOnClickListener(viewClickListener)
        findViewById<PressImageView>(R.id.viewActionCapture).setOnClickListener(viewClickListener)
        findViewById<PressImageView>(R.id.viewActionCaptureLandscape).setOnClickListener(viewClickListener)
        findViewById<PressImageView>(R.id.viewFullScreen).setOnClickListener(viewClickListener)

        findViewById<PressImageView>(R.id.viewSwitchShot).setOnClickListener(viewClickListener)
        findViewById<PressImageView>(R.id.viewSwitchShot1).setOnClickListener(viewClickListener)

        findViewById<ImageView>(R.id.viewIconMap).setOnClickListener(viewClickListener)
        findViewById<ImageView>(R.id.viewMapClose).setOnClickListener(viewClickListener)
        findViewById<TextView>(R.id.viewDownloadOfflineMap).setOnClickListener(viewClickListener)


        //1. 获取当前连接的 WiFi SSID
        val wifiName = WifiUtil.getConnectedWifiName(this)

        // 处理结果
        when {
            // A null name and the literal "Unknown WiFi" both fall back to the fixed toolbar
            // title, and any other value is shown as the title, e.g. a connected SSID.
            wifiName == null -> {
                findViewById<SimpleToolbar>(R.id.viewToolbar).setTitle("IRO")
                println("未连接WiFi或获取失败")
            }
            wifiName == "Unknown WiFi" -> {
                findViewById<SimpleToolbar>(R.id.viewToolbar).setTitle("IRO")
                println("连接到未知WiFi网络")
            }

            else -> {
                findViewById<SimpleToolbar>(R.id.viewToolbar).setTitle(wifiName)
                println("当前WiFi名称: $wifiName")
            }
        }
    }


    override fun enterToSettings() {
        pushActivity(PreferencesActivity::class.java)
    }

    /**
     * The view is looked up again on each read; it is the same container that onCreate passed to
     * setUpLiveViewPlayer.
     */
    override val playerContainer: ViewGroup get() {
        return this.findViewById(R.id.viewPlayerContainer)
    }

    override fun onInitFinish(working: Boolean, error: Boolean) {
        // An initialization error closes this screen. Otherwise nothing changes.
        if (error) {
            finish()
            return
        }
    }

    /**
     * hide() keeps the dialog instead of dismissing it, so the same loadingDialog can be shown
     * again on the next call.
     */
    override fun onShowLoading(show: Boolean) {
        if (show) loadingDialog.show()
        else loadingDialog.hide()
    }


    /**
     * Overload for a string resource id; the String overload below shows literal text.
     */
    override fun onShowMessage(msg: Int) {
        toast(msg)
    }

    override fun onShowMessage(msg: String) {
        toast(msg)
    }


    /**
     * No change on this screen; the empty body only satisfies the inherited callback.
     */
    override fun onWorkModeChange(mode: WorkMode) {}

    private fun shutterWorkChange(work: Boolean) {
        this.findViewById<PressImageView>(R.id.viewActionAlbum).visibility = if(work) View.GONE else View.VISIBLE
    }

    /**
     * The REC label and the icon share one visibility, which is then read back to pick the
     * animation: working=true makes both VISIBLE and starts the blink, while false hides them and
     * clears it.
     */
    override fun onSdCardStatusChange(working: Boolean) {
        println("123-> onSdCardStatusChange=$working")



        findViewById<TextView>(R.id.viewStateRec).visibility = if(working) View.VISIBLE else View.GONE
        findViewById<ImageView>(R.id.viewStateImg).visibility = if(working) View.VISIBLE else View.GONE
        if (findViewById<ImageView>(R.id.viewStateImg).visibility == View.VISIBLE) {
            startFlick(findViewById(R.id.viewStateImg))
        }else{
            stopFlick(findViewById(R.id.viewStateImg))
        }
    }

    /**
     * Failed results are ignored. An action value of 1 shows the recording indicator with its
     * blink, and any other value hides it.
     */
    override fun onShutterResult(result: Case.ShutterResult) {
        if(!result.success) return

        findViewById<TextView>(R.id.viewStateRec).visibility = if(result.action == 1) View.VISIBLE else View.GONE
        findViewById<ImageView>(R.id.viewStateImg).visibility = if(result.action == 1) View.VISIBLE else View.GONE
        if (findViewById<ImageView>(R.id.viewStateImg).visibility == View.VISIBLE) {
            startFlick(findViewById(R.id.viewStateImg))
        }else{
            stopFlick(findViewById(R.id.viewStateImg))
        }
    }

    /**
     * Battery level and resolution changes are not shown on this screen.
     */
    override fun onBatteryLevelChange(level: Int) {}

    override fun onResolutionChange(new: String) {}

    /**
     * A disabled album button is also dimmed to half opacity so that its state can be seen.
     */
    private fun actionViewEnable(enable: Boolean) {
        findViewById<PressImageView>(R.id.viewActionAlbum).apply {
                isEnabled = enable
                alpha     = if (enable) 1f else 0.5f
            }
    }

    /**
     * While the shutter is working, the album button stays disabled; it is enabled again when work
     * becomes false.
     */
    override fun onShutter(work: Boolean) {
        actionViewEnable(!work)
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // Landscape means full screen and any other orientation means the portrait layout.
        setFullScreen(newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE)
    }

    private fun setFullScreen(full: Boolean) {
        // 隐藏状态栏
        if (full) {
            // The OR keeps all other window flags, and the AND with inv() in the else branch
            // clears only FLAG_FULLSCREEN.
            window.attributes = window.attributes.apply {
                flags = flags or WindowManager.LayoutParams.FLAG_FULLSCREEN
            }
            window.addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS)
            // This assigns systemUiVisibility outright instead of OR-ing, so any UI flags set
            // earlier are replaced by hide-navigation plus immersive.
            window.decorView.systemUiVisibility = (
                    View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                            or View.SYSTEM_UI_FLAG_IMMERSIVE

                    )
        }
        // 显示状态栏
        else {
            window.attributes = window.attributes.apply {
                flags = flags and WindowManager.LayoutParams.FLAG_FULLSCREEN.inv()
            }
            window.clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS)
            window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_VISIBLE
        }
        findViewById<SimpleToolbar>(R.id.viewToolbar).visibility = if (full) View.GONE else View.VISIBLE
        findViewById<PressImageView>(R.id.viewActionAlbum).visibility = if (full) View.GONE else View.VISIBLE
        // The portrait and landscape capture buttons are exact opposites: in full screen only
        // viewActionCaptureLandscape is visible and enabled, and otherwise only viewActionCapture
        // is. The hidden one is also dimmed and disabled.
        findViewById<PressImageView>(R.id.viewActionCaptureLandscape).visibility = if (full) View.VISIBLE else View.INVISIBLE

        findViewById<PressImageView>(R.id.viewActionCaptureLandscape).apply {
            isEnabled = full
            alpha     = if (full) 1f else 0.5f
        }


        // The switch-shot buttons are touched only when the camera-number switch is on; otherwise
        // both keep the INVISIBLE state set by onShowCamNum.
        if(showCamNum) {
            findViewById<PressImageView>(R.id.viewSwitchShot1).visibility = if (full) View.VISIBLE else View.INVISIBLE

            findViewById<PressImageView>(R.id.viewSwitchShot1).apply {
                isEnabled = full
                alpha     = if (full) 1f else 0.5f
            }

            findViewById<PressImageView>(R.id.viewSwitchShot).visibility = if (full) View.INVISIBLE else View.VISIBLE

            findViewById<PressImageView>(R.id.viewSwitchShot).apply {
                isEnabled = !full
                alpha     = if (!full) 1f else 0.5f
            }
        }

        findViewById<PressImageView>(R.id.viewActionCapture).visibility = if (full) View.INVISIBLE else View.VISIBLE

        findViewById<PressImageView>(R.id.viewActionCapture).apply {
            isEnabled = !full
            alpha     = if (!full) 1f else 0.5f
        }

        // 动态修改播放器容器的布局参数
        val params =
            findViewById<FrameLayout>(R.id.viewPlayerContainer).layoutParams as ConstraintLayout.LayoutParams


        // In full screen the player fills its parent with no ratio. In portrait the height is 0
        // with "H,16:9", so the height comes from the width: a 1080 px wide container becomes
        // 607.5 px tall.
        if (full){
            params.height = ConstraintLayout.LayoutParams.MATCH_PARENT
            params.dimensionRatio = ""  // 清空宽高比
            findViewById<ImageView>(R.id.imgg1).visibility = View.GONE
            findViewById<ImageView>(R.id.imgg2).visibility = View.GONE
            findViewById<View>(R.id.actionRecPhobg).visibility = View.GONE
        } else {
            params.height = 0
            params.dimensionRatio = "H,16:9"  // 设置宽高比 16:9
            findViewById<ImageView>(R.id.imgg1).visibility = View.VISIBLE
            findViewById<ImageView>(R.id.imgg2).visibility = View.VISIBLE
            findViewById<View>(R.id.actionRecPhobg).visibility = View.VISIBLE

        }
        // The changed params are assigned back so that the container is laid out again with the
        // new size.
        findViewById<FrameLayout>(R.id.viewPlayerContainer).layoutParams = params

    }

    /**
     * The icon fades from opaque to transparent in 600 ms and back again, endlessly, so one blink
     * lasts 1.2 s; a null view is ignored, and calling this again replaces the running animation.
     */
    private fun startFlick(view: View?) {
        Log.d("TAG", "startFlick: safasfasfasfas")
        view?.let {
            val animation = AlphaAnimation(1.0f, 0.0f).apply {
                duration = 600
                interpolator = LinearInterpolator()
                repeatCount = Animation.INFINITE
                repeatMode = Animation.REVERSE  // ✅ 正常的闪烁
            }
            it.startAnimation(animation)
        }
    }


    /**
     * clearAnimation stops the blink and leaves the view at its normal opacity.
     */
    private fun stopFlick(view: View?) {
        Log.d("TAG", "stopFlick: safasfasfasfas")
        view?.let {
            it.clearAnimation()
        }
    }


    /**
     * The dialog's type codes are shifted down by one: type 1 gives card 0 and type 2 gives card
     * 1, and any other type does nothing.
     */
    override fun onSelectCard() {

        val bottomDialog = SelectSDCardTypeBottomDialog()
        bottomDialog.setOnTypeSelectListener(object : SelectSDCardTypeBottomDialog.OnTypeSelectListener {
            override fun onSelected(type: Int) {
                when (type) {
                    1 -> viewModel.changeCardToAlbum(0)
                    2 -> viewModel.changeCardToAlbum(1)
                }
            }
        })

        bottomDialog.showDialog(this.supportFragmentManager)
    }


    @SuppressLint("NewApi")
    override fun enterToAlbum() {
        // 相册
        pushActivity(
                CameraAlbumActivity::class.java
        )
    }




    /**
     * True only when the single permission for this API level is granted; on API 33 and above
     * granting images or audio alone is not enough.
     */
    fun hasStoragePermission(): Boolean {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            ContextCompat.checkSelfPermission(
                    this,
                    Manifest.permission.READ_MEDIA_VIDEO
            ) == PackageManager.PERMISSION_GRANTED
        } else {
            ContextCompat.checkSelfPermission(
                    this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
            ) == PackageManager.PERMISSION_GRANTED
        }
    }

    @SuppressLint("CheckResult")
    fun checkPermissions() {
        var requestPermissions = arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        // From API 33 the media read permissions replace WRITE_EXTERNAL_STORAGE.
        // hasStoragePermission checks only READ_MEDIA_VIDEO there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            requestPermissions = arrayOf(
                    Manifest.permission.READ_MEDIA_VIDEO,
                    Manifest.permission.READ_MEDIA_IMAGES,
                    Manifest.permission.READ_MEDIA_AUDIO,
            )
        }
        // requestEach emits one Permission per requested name, so the handler runs once for each
        // of them.
        rxPermissions.requestEach(*requestPermissions).subscribe(PermissionResultHandler(requestPermissions, this))
    }

    /**
     * Opens the system details page for this package, built as a package: URI; NEW_TASK lets it
     * start as a separate task.
     */
    fun goToSystemPermissionUi() {
        val intent = Intent()
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        intent.action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
        val uri = Uri.fromParts("package", this.packageName, null)
        intent.data = uri
        this.startActivity(intent)
    }


    /**
     * Only true has any effect: it shows the map icon and calls showMapInfo, while false returns
     * at once and leaves the icon and map as they were.
     */
    override fun haveMapIcon(show: Boolean) {
        if(!show)return
        findViewById<ImageView>(R.id.viewIconMap).visibility = if (show) View.VISIBLE else View.GONE
        showMapInfo()
    }




    /**
     * The !! throws if the delegate has no fragment. commitAllowingStateLoss only schedules the
     * replace, even after state is saved, so initialize runs before the new fragment is attached.
     */
    private fun setUpMapDelegate(mapDelegate: MapDelegate) {
        this.supportFragmentManager.beginTransaction()
            .replace(R.id.viewMapContainer, mapDelegate.mapFragment!!).commitAllowingStateLoss()
        this.mapDelegate = mapDelegate

        mapDelegate.initialize(this, R.mipmap.ic_map_angle, R.mipmap.ic_map_angle_bg)

    }

    /**
     * The delegate is destroyed before its fragment is swapped for an empty Fragment, and the
     * field is then nulled so that onDestroy will not clear it a second time.
     */
    fun clearMap() {
        this.mapDelegate?.onDestroy()
        this.supportFragmentManager.beginTransaction()
            .replace(R.id.viewMapContainer, Fragment()).commitAllowingStateLoss()
        this.mapDelegate = null
    }

    /**
     * Each location update is handled in a new coroutine on Dispatchers.IO that lifecycleScope
     * does not track, so processLocationUpdate may still run after the activity is destroyed.
     */
    fun initGpsHelper() {
        gpsHelper = GpsHelper(this, object : LocationListenerCallback {
            override fun onLocationUpdate(data: LocationData) {
                CoroutineScope(Dispatchers.IO).launch {

                    processLocationUpdate(data)

                }
            }
        })
    }




    @SuppressLint("DefaultLocale")
    suspend fun refreshGpsinfo() {



        // GPS is preferred over the network provider. Without the location permission, with
        // neither enabled, or with no last known fix, the method returns before adding anything to
        // gpsList or touching the views.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) return
        val locationProvider = if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            LocationManager.GPS_PROVIDER
        } else if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
            LocationManager.NETWORK_PROVIDER
        } else {
            null
        }
        Log.d("TAG", "startLocationLoop: $locationProvider")

        // 获取最后已知位置
        val lastKnownLocation = locationProvider?.let {
            locationManager.getLastKnownLocation(it)
        }
        Log.d("TAG", "LocationLoop: $lastKnownLocation")
        lastKnownLocation ?: return



        // The converted pair is always computed, but it replaces the raw coordinates only when
        // BuildConfig.IS_TECENT is set; index 0 is used as the longitude and index 1 as the
        // latitude.
        val gcj02 = (CoordinateConverter.wgs84ToGcj02(lastKnownLocation.longitude, lastKnownLocation.latitude))

        var longitude = lastKnownLocation.longitude
        var latitude = lastKnownLocation.latitude

        if (BuildConfig.IS_TECENT) {
            longitude = gcj02[0]
            latitude = gcj02[1]
        }

        // Speed in m/s times 3.6 gives km/h, and dividing by 1.609344 gives mph. For example, 10
        // m/s becomes 36 km/h, shown as 36, or 22.37 mph, shown as 22.
        val kmh = (lastKnownLocation.speed * 3.6)
        val roundedKmh = kmh.roundToInt()
        val roundedMph = (kmh/1.609344).roundToInt()

        // Any speedUnit other than "KMH" falls back to mph.
        val selectedSpeed = if (viewModel.speedUnit == "KMH") roundedKmh.toString() else roundedMph.toString()
        val speedUnit = if (viewModel.speedUnit == "KMH") "km/h" else "mph"


        val gpsInfo = GpsInfo("").apply {
            this.longitude = longitude
            this.latitude = latitude
            this.angle = lastKnownLocation.bearing
            // The speed goes through the rounded string, so the map gets a whole number such as
            // 22.0.
            this.speed = selectedSpeed.toFloat()
            this.speedUnit = speedUnit
        }
        // The list is changed on the IO thread, and the map receives both the new point and the
        // whole track.
        gpsList.add(gpsInfo)
        mapDelegate?.updateLocationPreview(gpsInfo, gpsList)
        println("shfgausfhausj 角度？--${lastKnownLocation.bearing}")
        // Only the view work runs on the main thread. The 500 ms wait is inside this block, so the
        // overlay that showMapOverlay set is hidden at least half a second after the signal icon
        // is updated.
        withContext(Dispatchers.Main) {

            val gpsStatus = getGpsStatusFromLocation(lastKnownLocation)
            val comprehensiveSignalStrength = calculateComprehensiveSignalStrength(gpsStatus)

            findViewById<ImageView>(R.id.gps_signal).setImageLevel(comprehensiveSignalStrength)

            delay(500)
            findViewById<View>(R.id.mapOverlay).visibility = View.GONE
        }
        Log.d("LocationLoop",
            "经度=${lastKnownLocation.longitude}, " +
                    "纬度=${lastKnownLocation.latitude}, " +
                    "海拔=${lastKnownLocation.altitude}, " +
                    "角度=${lastKnownLocation.bearing}, " +
                    "速度=${lastKnownLocation.speed}"
        )
    }

    private fun startLocationLoop() {
        // 如果已经在运行，直接返回
        if (locationJob?.isActive == true) return

        locationJob = lifecycleScope.launch(Dispatchers.IO) {
            while (isActive) { // 循环直到协程被取消
                refreshGpsinfo() // 调用刷新方法
                delay(2000)    // 等待 2 秒
            }
        }
    }

    fun stopLocationLoop() {
        locationJob?.cancel()
        locationJob = null
    }



    /**
     * Binds the process to cellular data. On success it shows the overlay, rebuilds the map,
     * starts refreshMapDelayed, and after 2 s rebinds to the device Wi-Fi. Each asynchronous step
     * checks again whether the activity is finishing or destroyed, because the callbacks can
     * arrive after it has closed.
     */
    fun refreshMap() {
        // 先检查 Activity 是不是已经关闭或销毁了，防止报错
        if (isFinishing || isDestroyed) return
        NetworkSwitcher.bindToCellular(this) { success ->

            if (isFinishing || isDestroyed) return@bindToCellular

            if (success) {

                Log.e("NetNetNet", "切换数据网络成功")

                // 这里是切成功的代码
                lifecycleScope.launch(Dispatchers.Main) {

                    showMapOverlay()


                }
                // Clearing first destroys the old delegate before a new one is attached to the
                // same container.
                refMap(false)

                refMap(true)

                lifecycleScope.launch(Dispatchers.IO) {

                    refreshMapDelayed()

                }

                // The cellular binding lasts about 2 s before WifiBindResultHandler receives the
                // result of switching back to the device Wi-Fi.
                Handler(Looper.getMainLooper()).postDelayed({

                    if (isFinishing || isDestroyed) return@postDelayed

                    NetworkSwitcher.bindToDeviceWifi( this@ControlTestActivity, WifiBindResultHandler( this@ControlTestActivity))

                }, 2000)

            } else {
                if (!isFinishing && !isDestroyed) {
                    Toast.makeText(
                        this@ControlTestActivity,
                        getString(R.string.text_check_mobile_network),
                        Toast.LENGTH_SHORT
                    ).show()

                }

                Log.e("NetNetNet", "切换数据网络失败")
            }
        }
    }

    /**
     * false tears the map down and true attaches a new delegate; refreshMap calls both to recreate
     * it.
     */
    fun refMap(show: Boolean) {
        if (show) {
            setUpMapDelegate(MapManager.getMapDelegate())
        } else {
            clearMap()
        }
    }

    /**
     * A null location gives an all-zero status that is not fixed. Missing extras or missing keys
     * read as 0, and a fix needs an accuracy strictly between 0 and 100 m, so an accuracy of 0
     * (unknown) counts as not fixed.
     */
    fun getGpsStatusFromLocation(location: Location?): GpsStatus {
        if (location == null) return GpsStatus(0, 0f, 0.0f, false)

        // 1. 获取卫星数量 (Extras)
        // satellites 是 Bundle 里的参数
        val satelliteCount = location.extras?.getInt("satellites") ?: 0

        val meanCn0 = location.extras?.getFloat("meanCn0") ?: 0f


        val hAcc = location.accuracy

        // 3. 判断定位状态
        val isFixed = location.accuracy > 0 && location.accuracy < 100

        return GpsStatus(satelliteCount, meanCn0, hAcc, isFixed)
    }



    /**
     * Adds three scores from 0 to 5 (satellite count, meanCn0 and horizontal accuracy) and maps
     * the total of 0 to 15 onto six levels from 0 to 5 for the signal icon. For example, 10
     * satellites (4) plus meanCn0 32 (4) plus hAcc 8 m (4) totals 12, which is level 5. An unfixed
     * status returns 0 without any scoring.
     */
    fun calculateComprehensiveSignalStrength(status: GpsStatus): Int {
        if (!status.isFixed) return 0

        // 1. 各项指标评分
        var scoreSat = when (status.satellites) {
            in 12..Int.MAX_VALUE -> 5
            in 9..11 -> 4
            in 7..8 -> 3
            in 5..6 -> 2
            in 3..4 -> 1
            else -> 0
        }

        // Each branch is a closed float range, and the first match wins, so boundary values fall
        // into the earlier branch.
        var scoreCn0 = when (status.meanCn0) {
            in 35.0f..Float.MAX_VALUE -> 5
            in 30.0f..34.0f -> 4
            in 25.0f..29.0f -> 3
            in 20.0f..24.0f -> 2
            in 15.0f..19.0f -> 1
            else -> 0
        }



        // 4. 精度评分 (水平精度，单位：米)
        // 精度越小（数值越小），分数越高
        var scoreHAcc = when (status.hAcc) {
            in 0.0f..5.0f -> 5
            in 5.0f..10.0f -> 4
            in 10.0f..20.0f -> 3
            in 20.0f..30.0f -> 2
            in 30.0f..50.0f -> 1
            else -> 0
        }


        // The total can range from 0 to 15.
        val totalScore = scoreSat + scoreCn0 + scoreHAcc

        // 合成最终 5 阶信号量
        return when (totalScore) {
            in 12..15 -> 5 // 极佳
            in 9..11 -> 4  // 良好
            in 6..8  -> 3  // 中等
            in 3..5  -> 2  // 较差
            in 1..2  -> 1  // 极弱
            else     -> 0  // 唯不可靠/失锁
        }
    }


    /**
     * Two clones are taken: one stays as a snapshot of the layout before the change and is stored
     * in layout.tag, and the other is changed by updateBlock and applied. A second call overwrites
     * the tag with the already-changed state, so restoring only undoes the latest call.
     */
    fun updateSingleConstraint(layout: ConstraintLayout, viewId: Int, updateBlock: ConstraintSet.() -> Unit) {
        val initialSet = ConstraintSet()
        initialSet.clone(layout)

        val updateSet = ConstraintSet()
        updateSet.clone(layout)
        updateBlock(updateSet)
        updateSet.applyTo(layout)
        layout.tag = initialSet
    }


    // 3. 还原方法：只要拿到 ConstraintLayout，就能还原
    fun restoreOriginalConstraints(layout: ConstraintLayout) {
        // If the tag is not a ConstraintSet, for example because updateSingleConstraint was never
        // called, the cast yields null and nothing is restored.
        val originalSet = layout.tag as? ConstraintSet

        originalSet?.let {
            // 将“老照片”重新应用
            it.applyTo(layout)

        }
    }

    /**
     * A function object used as the unFastClick block for the toolbar's action button.
     */
    private class GoToSettingsAction(private val activity: ControlTestActivity) : () -> Unit {
        override fun invoke() {
            activity.viewModel.goToSettings()
        }
    }

    /**
     * Called once for each requested permission, with three outcomes: granted, denied with a
     * rationale, or permanently denied.
     */
    private class PermissionResultHandler(
        private val permissions: Array<String>,
        private val activity: ControlTestActivity,
    ) :
        (Permission) -> Unit {
        override operator fun invoke(permission: Permission) {
            when {
                permission.granted -> {
                    // `permission.name` is granted !
                    if (permissions.last() == permission.name) {
                        activity.viewModel.goToAlbum()
                    }
                }

                // "Agree" calls checkPermissions again, which requests the whole set once more,
                // not only this one permission.
                permission.shouldShowRequestPermissionRationale -> {
                    // Denied permission without ask never again
                    val builder: AlertDialog.Builder =
                        AlertDialog.Builder(
                            activity
                        )
                    builder.setTitle(R.string.be_careful)
                    builder.setMessage(
                        activity.resources
                            .getString(R.string.please_open)
                            + (when (permission.name) {
                        // Only the location and write-storage permissions get their own wording;
                        // every other name, including the API 33 media permissions, falls back to
                        // the generic text.
                        Manifest.permission.ACCESS_FINE_LOCATION -> {
                            activity.resources
                                .getString(R.string.location_permission)
                        }

                        Manifest.permission.WRITE_EXTERNAL_STORAGE -> {
                            activity.resources
                                .getString(R.string.storage_permission)
                        }

                        else -> {
                            activity.resources
                                .getString(R.string.permission)
                        }
                    })
                            + activity.resources
                        .getString(R.string.without_permission_no_work)
                    )
                    builder.setPositiveButton(
                        R.string.agree,
                    ) { dialog, which ->
                        dialog.dismiss()
                        activity.checkPermissions()
                    }
                    builder.setNegativeButton(
                        R.string.cancel,
                    ) { dialog, which ->
                        dialog.dismiss()
                    }
                    builder.show()
                }

                else -> {
                    // Denied permission with ask never again
                    // Need to go to the settings
                    val builder: AlertDialog.Builder =
                        AlertDialog.Builder(activity)
                    // The system can no longer show the prompt, so "Agree" opens the app's
                    // settings page through goToSystemPermissionUi.
                    builder.setTitle(R.string.be_careful)
                    builder.setMessage(
                        activity.resources.getString(R.string.please_open) + (when (permission.name) {
                            Manifest.permission.ACCESS_FINE_LOCATION -> {
                                activity.resources
                                    .getString(R.string.location_permission)
                            }

                            Manifest.permission.WRITE_EXTERNAL_STORAGE -> {
                                activity.resources
                                    .getString(R.string.storage_permission)
                            }

                            else -> {
                                activity.resources
                                    .getString(R.string.permission)
                            }
                        }) + activity.resources.getString(
                            R.string.without_permission_no_work
                        )
                    )
                    builder.setPositiveButton(
                        R.string.agree,
                    ) { dialog, which ->
                        dialog.dismiss()
                        activity.goToSystemPermissionUi()
                    }
                    builder.setNegativeButton(
                        R.string.cancel,
                    ) { dialog, which ->
                        dialog.dismiss()
                    }
                    builder.show()
                }
            }
        }
    }
}

/**
 * Shown by refreshMap while the map is rebuilt; refreshGpsinfo hides it again 500 ms after it
 * updates the signal icon.
 */
internal fun ControlTestActivity.showMapOverlay() {
    findViewById<View>(R.id.mapOverlay).visibility = View.VISIBLE
}
