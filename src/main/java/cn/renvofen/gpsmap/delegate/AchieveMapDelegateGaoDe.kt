/*
 * Drives an AMap (Gaode) map fragment and the AMap location client behind the MapDelegate
 * interface. initialize must run first: it reports privacy consent, stores the marker icons and,
 * once getMapAsync delivers the map, installs a camera listener that keeps mapZoom,
 * currentCameraPosition and isZoomChanging current. updateLocation and updateLocationPreview then
 * take each GpsInfo, rebuild or extend latLngList, move the camera under a shared time gate, and
 * replace markers and the path polyline by removing the previous objects and adding new ones.
 * startLocation is separate: it requests a high-accuracy fix and reports the city code or the
 * error text to a MapLocationListener, and onDestroy releases that client.
 */
package cn.renvofen.gpsmap.delegate

import android.content.Context
import android.graphics.BitmapFactory
import android.graphics.Color
import android.util.Log
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import cn.renvofen.gpsmap.core.MapDelegate
import cn.renvofen.gpsmap.core.MapLocationListener
import cn.renvofen.gpsmap.core.MapType
import com.amap.api.location.AMapLocationClient
import com.amap.api.location.AMapLocationClientOption
import com.amap.api.location.AMapLocationListener
import com.amap.api.maps.AMap
import com.amap.api.maps.CameraUpdateFactory
import com.amap.api.maps.MapsInitializer
import com.amap.api.maps.model.BitmapDescriptorFactory
import com.amap.api.maps.model.CameraPosition
import com.amap.api.maps.model.LatLng
import com.amap.api.maps.model.Marker
import com.amap.api.maps.model.MarkerOptions
import com.amap.api.maps.model.Polyline
import com.amap.api.maps.model.PolylineOptions
import com.solnevo.camera.gpsparser.GpsInfo
import java.util.Locale
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin

/**
 * Path colour, path width and starting zoom are handed to the MapDelegate base class, which holds
 * pathColor, pathWidth and the mutable mapZoom used below.
 */
class AchieveMapDelegateGaoDe
@JvmOverloads
constructor(pathColor: Int = Color.RED, pathWidth: Float = 15.0f, mapZoom: Float = 18f) :
    MapDelegate(pathColor, pathWidth, mapZoom) {
    // Assigned in startLocation and destroyed in onDestroy; null until startLocation runs.
    private var mLocationClient: AMapLocationClient? = null
    private var mLocationOption: AMapLocationClientOption? = null

    // Created with the delegate, so mapFragment returns the same instance before and after
    // initialize; the map object itself only arrives later through getMapAsync.
    private val _mapFragment = GaoDeMapFragment()
    override val mapFragment: Fragment get() = _mapFragment

    // Set only inside the getMapAsync callback; while it is null both update methods return
    // without drawing anything.
    private var aMap: AMap? = null

    // Reused for every main marker: each update overwrites its position, icon, flatness, anchor
    // and zIndex before a new marker is added from it.
    private val markerOption = MarkerOptions()
    // Each update removes the previous marker before adding a new one, so at most one main, one
    // background and one speed marker are on the map at a time.
    private var lastMark: Marker? = null

    private var lastBgMark: Marker? = null

    // Points of the drawn path: replaced by the non-empty points of a non-empty list argument,
    // otherwise grown by one point per non-empty update, so calls with an empty list keep
    // extending the previous path.
    private val latLngList = mutableListOf<LatLng>()

    private var lastPolyline: Polyline? = null

    // With history, redraws at its last point using the whole history as the path; with none, it
    // passes GpsInfo("") and an empty list, so markers move to that GpsInfo's coordinates but no
    // polyline is drawn if that GpsInfo reports isEmpty.
    override fun reset(history: List<GpsInfo>) {
        latLngList.clear()

        lastPolyline?.remove()
        if (history.isNotEmpty()) {
            updateLocation(history.last(), history)
        } else {
            updateLocation(GpsInfo(""), listOf())
        }
    }

    private var lastSpeedMark: Marker? = null
    private val speedMarkerOption = MarkerOptions()
    override val mapType: MapType get() = MapType.MapType_GAODE

    // 添加必要的成员变量来跟踪缩放状态
    private var isZoomChanging = false
    // lastZoomTime is the time of the last camera move made by an update, lastUpdateTime the time
    // of the last update call; both start at 0, so the first update after creation always moves
    // the camera.
    private var lastZoomTime = 0L
    private var lastUpdateTime = 0L

    // 缓存当前的 CameraPosition
    private var currentCameraPosition: CameraPosition? = null

    // 常量定义
    companion object {
        /**
         * These limits gate only the animated rotation in updateLocationPreview; the two intervals
         * are milliseconds compared against System.currentTimeMillis differences.
         */
        private const val MIN_BEARING_CHANGE_FOR_ANIMATION = 5.0f // 只有角度变化大于此值时才动画
        private const val BEARING_ANIMATION_DURATION = 600L  // 动画持续时间
        private const val MIN_ANIMATION_INTERVAL = 1000L // 最小动画间隔
    }

    // 添加动画状态跟踪
    private var lastAnimationTime = 0L

    // Privacy show and agree are reported as granted before the map is requested. An iconBg of -1
    // leaves markerIconBg at -1, which turns the background marker off.
    override fun initialize(context: Context, icon: Int, iconBg: Int) {
        MapsInitializer.updatePrivacyShow(context, true, true)
        MapsInitializer.updatePrivacyAgree(context, true)
        this.markerIcon = icon
        if (iconBg != -1) {
            this.markerIconBg = iconBg
        }
        // Everything that needs aMap runs inside this callback, which is why the update methods
        // check aMap for null.
        _mapFragment.getMapAsync {
            this.aMap = _mapFragment.map
            println("qqqqqqqqq  initialize  --${aMap}")
            latLngList.clear()
            // Chinese labels when the default locale language is zh, English for every other
            // language.
            aMap?.setMapLanguage(if (Locale.getDefault().language == "zh") "zh_cn" else "en")
            // The map opens at zoom 16; until a camera position is cached, updates fall back to
            // mapZoom instead.
            aMap?.moveCamera(CameraUpdateFactory.zoomTo(16f))
            aMap?.uiSettings?.isZoomControlsEnabled = false
            // 添加地图相机变化监听
            aMap?.setOnCameraChangeListener(object : AMap.OnCameraChangeListener {
                override fun onCameraChange(cameraPosition: CameraPosition) {
                    // 实时位置更新过程中的处理
                    println("=========== AASADAD onCameraChange  mapZoom=${mapZoom}----${cameraPosition.zoom}")
                    // Copying every intermediate zoom into mapZoom makes a user's pinch zoom the
                    // fallback zoom for later updates.
                    mapZoom = cameraPosition.zoom
                    // 更新缓存的 CameraPosition
                    currentCameraPosition = cameraPosition
                    isZoomChanging = true
                }

                override fun onCameraChangeFinish(cameraPosition: CameraPosition) {
                    // 相机变化结束
                    println("=========== AASADAD onCameraChangeFinish  mapZoom=${mapZoom}----${cameraPosition.zoom}")
                    mapZoom = cameraPosition.zoom
                    currentCameraPosition = cameraPosition
                    isZoomChanging = false
                }
            })

            // The base icon is set here from markerIcon; both update methods decode it again
            // whenever markerIcon is not -1.
            markerOption.draggable(false)
            markerOption.icon(
                BitmapDescriptorFactory.fromBitmap(
                    BitmapFactory.decodeResource(context.resources, this.markerIcon)
                )
            )
        }
    }

    /**
     * 定位
     * context：上下文
     */
    override fun startLocation(
        context: Context,
        listener: MapLocationListener
    ) {
        //初始化定位
        mLocationClient = AMapLocationClient(context)
        //初始化定位参数
        mLocationOption = AMapLocationClientOption()
        //设置定位监听
        mLocationClient?.setLocationListener(AMapLocationListener {
            // A null location is ignored and the listener hears nothing; once-location mode is set
            // below, so each startLocation call asks for a single fix.
            it?.run {
                if (errorCode == 0) {
                    //可在其中解析amapLocation获取相应内容。
                    val lat = latitude //获取纬度
                    val lot = longitude //获取经度
                    val cityCode = cityCode //城市代码
                    println("====== onLocationChanged  cityCode=$cityCode  lat=$lat  lot=$lot")
                    // Success reports the city code with false and failure reports errorInfo with
                    // true, so the Boolean marks an error and the string's meaning changes with
                    // it.
                    listener.onLocationChange(cityCode, false)
                } else {
                    Log.e(
                        "AmapError", "location Error, ErrCode:" + errorCode
                                + ", errInfo:" + errorInfo
                    )
                    listener.onLocationChange(errorInfo, true)
                }
            }

        })
        //设置定位模式为高精度模式
        mLocationOption?.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy)
        //设置定位间隔，单位毫秒
        mLocationOption?.interval = 2000
        //设置是否单次定位
        mLocationOption?.isOnceLocation = true
        //设置是否返回最近精度最高的一次定位结果
        mLocationOption?.isOnceLocationLatest = true;
        //给定位客户端对象设置定位参数
        mLocationClient?.setLocationOption(mLocationOption)
        //启动定位
        mLocationClient?.startLocation() //启动定位
    }

    // -1 means no icon; markerIconBg stays -1 unless initialize receives a background resource.
    private var markerIcon = -1
    private var markerIconBg = -1

    private val bgMarkerOption = MarkerOptions()

    // Live tracking view: centres the camera on info while keeping the cached tilt, bearing and
    // zoom, then redraws background, heading and speed markers and the path.
    override fun updateLocation(info: GpsInfo, list: List<GpsInfo>) {
        // Updates that arrive before the getMapAsync callback sets aMap are dropped.
        if (aMap == null) return
        // Example: a list of three points with one empty gives a two-point path, plus info itself
        // below if it is non-empty.
        if (list.isNotEmpty()) {
            latLngList.clear()
            latLngList.addAll(list.filter { !it.isEmpty() }
                .map { LatLng(it.latitude, it.longitude) })
        }
        val latLng = LatLng(info.latitude, info.longitude)
        println("==========updateLocation  latitude=${info.latitude}  longitude=${info.longitude}")

        // An empty info is kept out of the path but still positions every marker below at its
        // coordinates.
        if (!info.isEmpty()) {
            latLngList.add(latLng)
        }
        val currentTime = System.currentTimeMillis()
        // 只在缩放控制变化时或特定时间间隔后更新地图移动位置，避免频繁更新
        if (!isZoomChanging && (currentTime - lastZoomTime > 5000) || (currentTime - lastUpdateTime > 2000)) {
            // Only the target changes; tilt, bearing and zoom come from the cached camera, so a
            // user's rotation, tilt or zoom survives the move.
            aMap?.moveCamera(
                CameraUpdateFactory.newCameraPosition(
                    CameraPosition.Builder().tilt(currentCameraPosition?.tilt ?: 0.0f) // 保持用户设置的倾斜角度
                        .target(latLng).bearing(
                            currentCameraPosition?.bearing ?: 0.0f
                        ).zoom(
                            currentCameraPosition?.zoom ?: mapZoom
                        ).build()
                )
            )
            lastZoomTime = currentTime
            println("=========== updateLocation  onCameraChange update  mapZoom=${mapZoom}")
        }
        // Set on every call, so the 2000 ms term measures the gap between calls, not between
        // camera moves.
        lastUpdateTime = currentTime

        // The background marker lies under the main one at zIndex 0 with a fixed 315 rotation, and
        // its bitmap is decoded again on every update.
        if (markerIconBg != -1) {
            bgMarkerOption.position(latLng)
            bgMarkerOption.icon(
                BitmapDescriptorFactory.fromBitmap(
                    BitmapFactory.decodeResource(mapFragment.resources, markerIconBg)
                )
            )
            bgMarkerOption.isFlat = true
            bgMarkerOption.anchor(0.5F, 0.5F)
            bgMarkerOption.zIndex(0F)
            lastBgMark?.remove()
            lastBgMark = aMap?.addMarker(bgMarkerOption)
            lastBgMark?.rotateAngle = 315F
        }

        markerOption.position(latLng)
        if (markerIcon != -1) {
            markerOption.icon(
                BitmapDescriptorFactory.fromBitmap(
                    BitmapFactory.decodeResource(mapFragment.resources, markerIcon)
                )
            )
        }
        markerOption.isFlat = true
        markerOption.anchor(0.5F, 0.5F)
        markerOption.zIndex(1F)
        lastMark?.remove()
        lastMark = aMap?.addMarker(markerOption)
        // Rotation is 360 minus the heading: an angle of 90 gives 270, an angle of 0 gives 360.
        lastMark?.rotateAngle = 360 - info.angle

        speedMarkerOption.position(latLng)
        // requireContext throws IllegalStateException when the fragment is not attached, so
        // updates must arrive while it is attached.
        val layout = LinearLayout(_mapFragment.requireContext())
        layout.orientation = LinearLayout.VERTICAL
        layout.gravity = Gravity.CENTER
        val speedText = TextView(_mapFragment.requireContext())
        // toInt truncates toward zero, so a speed of 12.9 shows as 12.
        speedText.text = "${info.speed.toInt()}"
        speedText.gravity = Gravity.CENTER
        speedText.setTextColor(Color.BLACK)
        speedText.setTextSize(14F) // 设置文字大小
        val unitText = TextView(_mapFragment.requireContext())
        unitText.text = info.speedUnit
        unitText.gravity = Gravity.CENTER
        unitText.setTextColor(Color.BLACK)
        unitText.setTextSize(8F) // 设置文字大小
        // An empty speedUnit blanks both lines, leaving an empty label marker.
        if (info.speedUnit.isEmpty()) {
            speedText.text = ""
            unitText.text = ""
        }
        layout.addView(speedText)
        layout.addView(unitText)
        // fromView renders the layout into a bitmap, so the label is a new image on each update;
        // zIndex 2 places it above both icons.
        val descriptor = BitmapDescriptorFactory.fromView(layout)
        speedMarkerOption.icon(descriptor)
        speedMarkerOption.isFlat = true
        speedMarkerOption.anchor(0.5F, 0.5F)
        speedMarkerOption.zIndex(2F)
        lastSpeedMark?.remove()
        lastSpeedMark = aMap?.addMarker(speedMarkerOption)

        // The old polyline is removed even for an empty info, but a new one is drawn only for a
        // non-empty info, so an empty update leaves no path visible.
        lastPolyline?.remove()
        if (info.isEmpty()) return
        lastPolyline = aMap?.addPolyline(
            PolylineOptions().addAll(latLngList).geodesic(true).width(pathWidth).color(pathColor)
        )
    }

    // Preview view: rotates the map itself to the heading, animated when allowed, while the
    // markers stay upright and north-pointing and no background marker is drawn.
    override fun updateLocationPreview(info: GpsInfo, list: List<GpsInfo>) {
        println("qqqqqqqqq  updateLocationPreview latitude=${info.latitude}  longitude=${info.longitude}  --${aMap}")
        if (aMap == null) return
        if (list.isNotEmpty()) {
            latLngList.clear()
            latLngList.addAll(list.filter { !it.isEmpty() }
                .map { LatLng(it.latitude, it.longitude) })
        }
        val latLng = LatLng(info.latitude, info.longitude)
        println("==========updateLocation  latitude=${info.latitude}  longitude=${info.longitude}  angle=${info.angle}")

        if (!info.isEmpty()) {
            latLngList.add(latLng)
        }

        val currentTime = System.currentTimeMillis()

        // 计算目标角度（负角度先加 360，再对 360 取模）
        var targetBearing = info.angle
        // Examples: -90 becomes 270 and 450 becomes 90; only one 360 is added, so -450 ends at -90
        // because Kotlin's % keeps the sign.
        if (targetBearing < 0) {
            targetBearing += 360
        }
        targetBearing %= 360

        // 只在缩放结束一段时间后或距上次更新超过一定时间时更新地图相机
        if ((!isZoomChanging && (currentTime - lastZoomTime > 5000)) || (currentTime - lastUpdateTime > 2000)) {
            // 创建新的 CameraPosition
            val newCameraPosition = CameraPosition.Builder()
                .target(latLng)
                .bearing(targetBearing)
                .zoom(currentCameraPosition?.zoom ?: mapZoom)
                .tilt(currentCameraPosition?.tilt ?: 0.0f)
                .build()

            // 检查是否需要动画过渡
            // 只有在非缩放状态、角度变化足够大且距离上次动画有一定时间才进行动画过渡
            val shouldAnimate = !isZoomChanging &&
                    abs(targetBearing - (currentCameraPosition?.bearing ?: 0f)) > MIN_BEARING_CHANGE_FOR_ANIMATION &&
                    (currentTime - lastAnimationTime) > MIN_ANIMATION_INTERVAL

            // Animation needs no camera change in progress, a difference above 5 degrees from the
            // cached bearing and over 1000 ms since the last animation; cached 10 to target 30
            // differs by 20 and animates. The difference is not wrapped, so 350 to 10 counts as
            // 340.
            if (shouldAnimate) {
                // 使用动画过渡更新地图相机
                aMap?.animateCamera(
                    CameraUpdateFactory.newCameraPosition(newCameraPosition),
                    BEARING_ANIMATION_DURATION,
                    object : AMap.CancelableCallback {
                        // Both outcomes read the camera back from the map so the cache matches
                        // where the animation stopped.
                        override fun onFinish() {
                            // 动画完成，更新缓存的 CameraPosition
                            println("地图旋转动画完成，当前地图角度: $targetBearing")
                            currentCameraPosition = aMap?.cameraPosition
                        }

                        override fun onCancel() {
                            // 动画被取消，更新缓存的 CameraPosition
                            println("地图旋转动画取消")
                            currentCameraPosition = aMap?.cameraPosition
                        }
                    }
                )
                // Stamped when the animation starts, not when it ends.
                lastAnimationTime = currentTime
            } else {
                // 直接移动相机
                aMap?.moveCamera(CameraUpdateFactory.newCameraPosition(newCameraPosition))
                // 更新缓存的 CameraPosition
                currentCameraPosition = newCameraPosition
            }

            // The gate fields are shared with updateLocation, so mixing calls to both methods
            // changes each other's timing.
            lastZoomTime = currentTime
            println("=========== updateLocation  camera update  mapBearing=${targetBearing}, animate=${shouldAnimate}")
        }
        lastUpdateTime = currentTime

        // 标记点始终显示为指向真北，不进行旋转
        markerOption.position(latLng)
        if (markerIcon != -1) {
            markerOption.icon(
                BitmapDescriptorFactory.fromBitmap(
                    BitmapFactory.decodeResource(mapFragment.resources, markerIcon)
                )
            )
        }
        // Not flat and rotation 0, so the icon stays upright on screen as the map rotates beneath
        // it.
        markerOption.isFlat = false // 不贴平，始终面向用户
        markerOption.anchor(0.5F, 0.5F)
        markerOption.zIndex(1F)
        lastMark?.remove()
        // 标记点始终显示为指向正北
        lastMark = aMap?.addMarker(markerOption)
        lastMark?.rotateAngle = 0F // 标记点始终指向正北

        speedMarkerOption.position(latLng)
        val layout = LinearLayout(_mapFragment.requireContext())
        layout.orientation = LinearLayout.VERTICAL
        layout.gravity = Gravity.CENTER
        // Transparent backgrounds let the map show around the rendered speed text.
        layout.setBackgroundColor(Color.TRANSPARENT)
        val speedText = TextView(_mapFragment.requireContext())
        speedText.text = "${info.speed.toInt()}"
        speedText.gravity = Gravity.CENTER
        speedText.setTextColor(Color.BLACK)
        speedText.setTextSize(14F) // 设置文字大小
        speedText.setBackgroundColor(Color.TRANSPARENT)
        val unitText = TextView(_mapFragment.requireContext())
        unitText.text = info.speedUnit
        unitText.gravity = Gravity.CENTER
        unitText.setTextColor(Color.BLACK)
        unitText.setTextSize(8F) // 设置文字大小
        unitText.setBackgroundColor(Color.TRANSPARENT)
        if (info.speedUnit.isEmpty()) {
            speedText.text = ""
            unitText.text = ""
        }
        layout.addView(speedText)
        layout.addView(unitText)
        val descriptor = BitmapDescriptorFactory.fromView(layout)
        speedMarkerOption.icon(descriptor)
        speedMarkerOption.isFlat = false // 不贴平，始终显示正文
        speedMarkerOption.anchor(0.5F, 0.5F)
        speedMarkerOption.zIndex(2F)
        lastSpeedMark?.remove()
        lastSpeedMark = aMap?.addMarker(speedMarkerOption)
        lastSpeedMark?.rotateAngle = 0F // 速度信息始终正向显示（正北朝上）

        lastPolyline?.remove()
        if (info.isEmpty()) return
        lastPolyline = aMap?.addPolyline(
            PolylineOptions().addAll(latLngList).geodesic(true).width(pathWidth).color(pathColor)
        )

        // 初始化缓存的 CameraPosition
        if (currentCameraPosition == null) {
            // Reached only for a non-empty info; seeds the cache from the live camera when no
            // callback or move has filled it yet.
            currentCameraPosition = aMap?.cameraPosition
        }
    }

    /**
     * 根据轨迹点计算行进方向
     */
    private fun calculateBearingFromPoints(): Float {
        // Fewer than two path points gives 0, which is north.
        if (latLngList.size < 2) return 0f

        // Only the last two path points count, so the result is the heading of the newest segment.
        val startPoint = latLngList[latLngList.size - 2]
        val endPoint = latLngList[latLngList.size - 1]

        return calculateBearing(startPoint, endPoint)
    }

    /**
     * 计算从起点到终点的方位角
     */
    private fun calculateBearing(start: LatLng, end: LatLng): Float {
        // Initial great-circle bearing from start to end. Example: start (0,0), end (0,1): dLon is
        // one degree in radians, y is sin(dLon), x is 0, and atan2 gives 90, due east.
        val lat1 = Math.toRadians(start.latitude)
        val lon1 = Math.toRadians(start.longitude)
        val lat2 = Math.toRadians(end.latitude)
        val lon2 = Math.toRadians(end.longitude)

        val dLon = lon2 - lon1

        val y = sin(dLon) * cos(lat2)
        val x = cos(lat1) * sin(lat2) - sin(lat1) * cos(lat2) * cos(dLon)

        var bearing = Math.toDegrees(atan2(y, x)).toFloat()
        // atan2 yields -180 to 180; adding 360 then taking % 360 maps it into 0 up to below 360,
        // so -90 becomes 270.
        bearing = (bearing + 360) % 360

        return bearing
    }

    // Only the location client is released; an exception is printed and swallowed so teardown
    // continues, and markers, polyline and map are left untouched.
    override fun onDestroy() {
        try {
            mLocationClient?.onDestroy()
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }
}
