/*
 * Adapts one kind of networked camera to the generic Case contract by passing each operation to a
 * single MsProtocol instance and wrapping its responses in Result, booleans or code/message pairs.
 * connectTo must run first: it reads the device's menu values, sets date and login info, and fills
 * the state that later calls read (version, deviceType, hasSdcard, camNum, isRTK). Many operations
 * branch on deviceType and send the "1"-suffixed or argument-taking protocol calls when it is
 * DEVICE_TYPE_1_OL. Device events arrive through a listener registered on the protocol at
 * construction and are passed on to caseEvent.
 */
package m.mifan.acase.mstare

import android.content.Context
import android.util.Log

import com.orhanobut.hawk.Hawk

import java.io.File
import java.text.SimpleDateFormat

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

import m.mifan.acase.R
import m.mifan.acase.core.BatteryInfo
import m.mifan.acase.core.BATTERY_UNAVAILABLE
import m.mifan.acase.core.CASE_MODE_NONE
import m.mifan.acase.core.CASE_MODE_PHOTO
import m.mifan.acase.core.CASE_MODE_VIDEO
import m.mifan.acase.core.Case
import m.mifan.acase.core.Chip
import m.mifan.acase.core.DeviceInfo
import m.mifan.acase.core.LiveViewPlayer
import m.mifan.acase.core.MEDIA_TYPE_EMERGENCY
import m.mifan.acase.core.MEDIA_TYPE_VIDEO
import m.mifan.acase.core.Media
import m.mifan.acase.core.PAGE_SIZE
import m.mifan.acase.core.Result
import m.mifan.acase.core.SD_STATE_NORMAL
import m.mifan.acase.core.SdcardInfo
import m.mifan.acase.core.WifiInfo
import m.mifan.acase.core.WorkMode
import m.mifan.acase.core.WorkState
import m.mifan.acase.core.getDeviceBrand
import m.mifan.acase.core.getSystemModel
import m.mifan.acase.core.preferences.Preference
import m.mifan.acase.core.upload.Callback
import m.mifan.acase.core.fw.md5
import m.mifan.acase.hisi.DeviceAttr
import m.mifan.acase.mstare.player.IJKPlayerDelegate

class MsCase : Case() {
    /**
     * The player delegate, the preview keep-alive and the event listener all use this one protocol
     * object, so all device traffic from this case goes through it.
     */
    val protocol: MsProtocol = MsProtocol()
    /**
     * Returned by getMaxLoopRecordTime; nothing in this class assigns it, so it stays -1.
     */
    private var maxLoopRecordTime = -1

    override val fwVersion: String
        get() = version
    /**
     * Only updates the local flag; nothing is sent to the device.
     */
    override fun changeSDCardState(work: Boolean) {
        hasSdcard = work
    }

    override fun checkSdcard(): Boolean {
        return hasSdcard
    }

    override fun release() {
        protocol.release()
    }

    override fun getChip(): Chip {
        return Chip.MStart
    }

    override fun getVideoPreviewUrl(): String {
        TODO("Not yet implemented")
    }

    /**
     * Any key other than CASE_MODE_PHOTO, including CASE_MODE_NONE, maps to the video mode.
     */
    override fun getWorkModeByCase(key: Int): WorkMode {
        return when (key) {
            CASE_MODE_PHOTO -> WorkMode(CASE_MODE_PHOTO, MS_WORK_MODE_PHOTO)
            else -> WorkMode(CASE_MODE_VIDEO, MS_WORK_MODE_VIDEO)
        }
    }

    override fun isResolutionParameter(name: String): Boolean {
        return name == MS_KEY_VIDEO_RESOLUTION || name == MS_KEY_PHOTO_RESOLUTION
    }

    /**
     * The delegate receives the deviceType current at call time, so it reflects the device only if
     * connectTo has already set that field.
     */
    override fun createPlayerDelegate(): LiveViewPlayer.Delegate {
        return IJKPlayerDelegate(protocol, deviceType)
    }

    override suspend fun connectTo(): DeviceInfo? {
        // The quick menu query is tried first; an empty map falls back to the full menu query, and
        // if that is empty too the method returns null further down.
        var menuValues = protocol.getQuickMenuValues()

        if (menuValues.isEmpty()) menuValues = protocol.getMenuValues()

        // For the one version string matched here a full setDate is sent, throttled through the
        // persisted "setDateTime" timestamp; every other version, including a missing entry, gets
        // setQuickDate on each connect.
        if (menuValues[MS_ATTR_VERSION] != "ZS_V1.0_20230822") {
            protocol.setQuickDate()
        } else {
            // Set the full date at most once a day
            val lastTime = Hawk.get("setDateTime", 0L)
            val nowTime = System.currentTimeMillis()
            Log.d("123->", "lastTime=$lastTime   a=${nowTime - lastTime}")
            // 1000 * 60 * 60 * 24 is 86,400,000 ms; the stored time changes only when a date is
            // actually sent, and the 0L default makes the first connect always send it.
            if (nowTime - lastTime > 1000 * 60 * 60 * 24) {
                protocol.setDate()
                Hawk.put("setDateTime", nowTime);
            }
        }

        Log.d("123->", "getMenuValues=$menuValues")
        // The date commands above are sent even when the menu comes back empty; only here does the
        // connect give up.
        if (menuValues.isEmpty()) return null
        // Login info is brand, model and a timestamp from dateFormat joined by underscores.
        var info = getDeviceBrand() + "_" + getSystemModel() + "_" + dateFormat.format(
            System.currentTimeMillis()
        )
        val quickResult = protocol.setQuickLoginInfo(info)
        // When the quick login call fails, the full login call is tried with a freshly formatted
        // timestamp; the result of that call is not checked.
        if (!quickResult) {
            println("===========重新 setLoginInfo")
            info = getDeviceBrand() + "_" + getSystemModel() + "_" + dateFormat.format(
                System.currentTimeMillis()
            )
            protocol.setLoginInfo(info)
        }
        val version = protocol.getVersion(menuValues)
        // The DeviceType entry is matched by case-insensitive substring against three identifiers;
        // a missing entry yields null, which fails the == true test and leaves DEVICE_TYPE_0.
        deviceType = if (menuValues["Camera.Menu.DeviceType"]?.contains(
                "OL_SSC8629Q_D180",
                true
            ) == true ||
            menuValues["Camera.Menu.DeviceType"]?.contains(
                "AE-DC4328-K5",
                true
            ) == true ||
            menuValues["Camera.Menu.DeviceType"]?.contains(
                "OL_SSC8629Q_D200",
                true
            ) == true
        ) {
            DEVICE_TYPE_1_OL
        } else DEVICE_TYPE_0

        // True unless the version starts with "ZS_" or "ZS2K_" in any letter case; for example
        // "zs2k_x" gives false.
        isNotGKCase = !version.startsWith("ZS_", true) && !version.startsWith("ZS2K_", true)

        isRTK = protocol.isRTK(menuValues)

        this.version = version

        hasSdcard = protocol.hasSdcard(menuValues)
        camNum = protocol.getCamNum(menuValues)
        // The live URL is requested only after login and state are set, and the work mode is then
        // synced to video, matching the mode reported in the returned DeviceInfo.
        protocol.requestLiveUrl()
        Log.d("123->", " hasSdcard=$hasSdcard version=$version")
        syncCurrentWorkMode(MS_WORK_MODE_VIDEO)
        return DeviceInfo(version, MS_WORK_MODE_VIDEO, getChip(), version)
    }

    override suspend fun getBatteryInfo(): BatteryInfo {
        return BatteryInfo(BATTERY_UNAVAILABLE)
    }

    override suspend fun syncTime() {
        protocol.setDate()
    }

    override suspend fun formatSDCard(): Result {
        val response = protocol.format()
        return Result(response)
    }

    /**
     * OL devices format without the id; other types pass the id through.
     */
    override suspend fun formatSDCard(id: String): Result {
        val response = when (deviceType) {
            DEVICE_TYPE_1_OL -> {
                protocol.format()
            }

            else -> {
                protocol.format(id)
            }
        }
        return Result(response)
    }

    override suspend fun reset(): Result {
        val response = protocol.reset()
        return Result(response)
    }

    override suspend fun setWifiInfo(name: String, password: String): Result {
        return protocol.setWifiInfo(name, password).toResult()
    }

    override suspend fun getWifiInfo(): WifiInfo? {
        return protocol.getWifiInfo()
    }

    /**
     * Returns fixed values without querying the device; the overload that takes an id is the one
     * that asks it.
     */
    override suspend fun getSdcardInfo(): SdcardInfo? {
        return SdcardInfo(SD_STATE_NORMAL, 1, 1, 1)
    }

    override suspend fun getSdcardInfo(id: String): SdcardInfo? {
        return when (deviceType) {
            DEVICE_TYPE_1_OL -> {
                protocol.getSdCardInfo1(id)
            }

            else -> {
                protocol.getSdCardInfo(id)
            }
        }
    }

    /**
     * Unlike connectTo, this queries only the quick menu, with no fallback to the full menu.
     */
    override suspend fun getDeviceAttr(): DeviceAttr? {
        val menuValues = protocol.getQuickMenuValues()
        Log.d("123->", "getMenuValues=$menuValues")
        if (menuValues.isEmpty()) return null

        val version = protocol.getVersion(menuValues)
        this.version = version

        return DeviceAttr(MS_WORK_MODE_VIDEO, version)
    }

    /**
     * Built from local state only: the mode is always video and the sdcard flag is whatever
     * connectTo or changeSDCardState last set.
     */
    override suspend fun getDeviceWorkState(): WorkState {
        return WorkState(
            WorkMode(CASE_MODE_VIDEO, MS_WORK_MODE_VIDEO),
            true, 0, hasSdcard, ""
        )
    }

    override suspend fun isRecording(): Boolean {
        if (deviceType == DEVICE_TYPE_1_OL) {
            return protocol.isRecording1()
        }
        return protocol.isRecording()
    }

    override suspend fun capture(mode: WorkMode, work: Boolean): Boolean {
        val response = protocol.capture()
        // The 500 ms pause runs before the shutter result is reported, whether or not the command
        // succeeded.
        delay(500)
        setShutterResult(mode.value, work, response.success)
        return response.success
    }

    override suspend fun record(mode: WorkMode, work: Boolean): Boolean {
        val response = when (deviceType) {
            DEVICE_TYPE_1_OL -> {
                // OL devices get an explicit start or stop flag; other types get the argument-less
                // record call, and work then only feeds the shutter result.
                protocol.record(work)
            }

            else -> {
                protocol.record()
            }
        }
        delay(500)
        setShutterResult(mode.value, work, response.success)
        return response.success
    }

    override suspend fun getMediaFiles(type: Int, page: Int): List<Media> {
        return getMediaFiles(type, page, false)
    }

    /**
     * Sends the heartbeat call that matches deviceType.
     */
    suspend fun sendHeart() {
        when (deviceType) {
            DEVICE_TYPE_1_OL -> {
                protocol.sendHeart1()
            }

            else -> {
                protocol.sendHeart()
            }
        }
    }

    override fun getMaxLoopRecordTime(): Int {
        return maxLoopRecordTime
    }

    private val supportWorkModeList =
        arrayOf(WorkMode(CASE_MODE_VIDEO, MS_WORK_MODE_VIDEO), WorkMode(CASE_MODE_PHOTO, MS_WORK_MODE_PHOTO))

    override fun workModeToCaseMode(mode: String): Int {
        return when (mode) {
            MS_WORK_MODE_VIDEO -> {
                CASE_MODE_VIDEO
            }

            MS_WORK_MODE_PHOTO -> {
                CASE_MODE_PHOTO
            }

            else -> {
                CASE_MODE_NONE
            }
        }
    }

    override fun getWorkModeList(): Array<WorkMode> {
        return supportWorkModeList
    }

    val dateFormat = SimpleDateFormat("yyyy-MM-dd_HH:mm:ss")

    /**
     * Unknown modes map to the string "0", whereas workModeToCaseMode maps unknown strings to
     * CASE_MODE_NONE.
     */
    override fun caseModeToWorkMode(mode: Int): String {
        return when (mode) {
            CASE_MODE_VIDEO -> {
                MS_WORK_MODE_VIDEO
            }

            CASE_MODE_PHOTO -> {
                MS_WORK_MODE_PHOTO
            }

            else -> {
                "0"
            }
        }
    }

    override fun needExitPlayback(): Boolean {
        return true
    }

    override suspend fun getMediaFiles(type: Int, page: Int, rearDir: Boolean): List<Media> {
        // Playback mode is switched on only when the first page of videos is requested; later
        // pages and other types reuse whatever state the device is in.
        if (page == 0) {
            when (type) {
                MEDIA_TYPE_VIDEO -> {
                    protocol.playback(true)
                }

                else -> {}
            }
        }
        // Paging is by offset: page 3 asks for PAGE_SIZE items starting at 3 * PAGE_SIZE. The
        // first flag is true for videos, the last for emergency files.
        return protocol.getMediaFiles(type == MEDIA_TYPE_VIDEO, page * PAGE_SIZE, PAGE_SIZE, rearDir, type == MEDIA_TYPE_EMERGENCY)
    }

    override suspend fun getMediaFiles(
        type: Int,
        page: Int,
        rearDir: Boolean,
        first: Boolean
    ): List<Media> {
        // Here playback is switched on for the first page of any type, but only when first is set.
        if (page == 0 && first) {
            protocol.playback(true)

        }
        return protocol.getMediaFiles(type == MEDIA_TYPE_VIDEO, page * PAGE_SIZE, PAGE_SIZE, rearDir, type == MEDIA_TYPE_EMERGENCY)
    }

    override suspend fun deleteMediaFile(path: String): Boolean {
        return protocol.deleteFile(path).success
    }

    override suspend fun deleteMediaFiles(paths: List<String>): Map<String, Boolean> {
        // Deletes run one after another on the IO dispatcher using the blocking call. The map is
        // keyed by path, so a repeated path keeps only its last result, and an empty list returns
        // an empty map.
        return withContext(Dispatchers.IO) {
            val resultMap = mutableMapOf<String, Boolean>()
            paths.forEach { path ->
                val result = protocol.deleteFileSync(path)
                resultMap[path] = result.success
            }
            resultMap
        }
    }

    override suspend fun setParameterValue(
        mode: String,
        name: String,
        value: String
    ): Result {
        TODO("Not yet implemented")
    }

    override suspend fun setParameterValue(name: String, value: String): Result {
        val response = protocol.setParameterValue(name, value)
        return response.toResult()
    }

    override suspend fun getParameterCurrentValue(id: String): String {
        // Every "null" in the value is removed in any letter case, so "NULL" becomes "" and
        // "nullOn" becomes "On".
        return protocol.getParameterValue(id).attr(id).replace("null", "", true)
    }

    override suspend fun getParameterValues(mode: String): Map<String, String> {
        TODO("Not yet implemented")
    }

    override suspend fun setWorkMode(mode: WorkMode): Result {


        val response = protocol.setWorkMode(mode.device)

        // The local mode is synced only after the device confirms, so a failed call leaves the
        // cached mode unchanged.
        if (response.success) syncCurrentWorkMode(mode)

        return Result(response.success)
    }

    override suspend fun getParameterList(
        mode: String,
        context: Context
    ): List<Preference> {
        // Settings playback is switched on before the menu is read; the menu XML location comes
        // from a string resource, and an empty menu gives an empty list.
        protocol.playbackSetting(true)
        val menuPath = context.resources.getString(R.string.address_xml_menu)
        val menu = protocol.getMenuList(menuPath)
        if (menu.isEmpty()) return emptyList()
        val menuValues = protocol.getMenuValues()
        Log.d("123->", "menu=$menu")
        Log.d("123->", "values=$menuValues")
        // OL devices build from the bundled raw preference file keyed by the DeviceType entry
        // (empty if absent); other types build from the downloaded menu keyed by version.
        return if (deviceType == DEVICE_TYPE_1_OL) {
            val deviceTypeName = menuValues["Camera.Menu.DeviceType"] ?: ""
            MsPreferenceBuilder(
                deviceTypeName,
                context,
                menuValues,
                menu
            ).loadForRaw(R.raw.ms_preferences)
        } else {
            MsPreferenceBuilder(
                protocol.getVersion(menuValues),
                context,
                menuValues,
                menu
            ).loadForMenuXml()
        }
    }

    override suspend fun getResolution(mode: String): String {
        // Any mode other than the video work mode, including unknown ones, reads the image
        // resolution attribute.
        val id =
            if (mode == MS_WORK_MODE_VIDEO) MS_ATTR_RES_VIDEO else MS_ATTR_RES_IMAGE

        return protocol.getParameterValue(id).attr(id)
    }

    override suspend fun switchCamera(id: Int): Boolean {

        val cameraPos: String
        // The target is chosen by flipping the protocol's rear flag before the command is sent, so
        // two successive calls return to the starting side.
        if (!protocol.isRear()) {
            protocol.setIsRear(true)
            cameraPos = MS_CAMERA_ID_REAR
        } else {
            protocol.setIsRear(false)
            cameraPos = MS_CAMERA_ID_FRONT
        }


        return protocol.switchCamera(cameraPos).success
    }

    override suspend fun playback(on: Boolean): Boolean {
        return protocol.playback(on).success

    }

    override suspend fun playbackSetting(on: Boolean): Boolean {
        return protocol.playbackSetting(on).success
    }

    /**
     * A running recording is stopped while the album is open; true when one was.
     */
    override suspend fun checkStopWorking(): Boolean {
        if (!isRecording()) return false
        // OL devices get an explicit stop; other types get the argument-less record call, and its
        // success is returned.
        return (if (deviceType == DEVICE_TYPE_1_OL) protocol.record(false) else protocol.record()).success
    }

    override suspend fun resetWorkMode(): Boolean {
        TODO("Not yet implemented")
    }

    override suspend fun getCameraId(): String {
        TODO("Not yet implemented")
    }

    /**
     * Only the success flag of the response is carried into the Result.
     */
    private fun MsProtocol.Response.toResult(): Result {
        return Result(success = success)
    }


    override suspend fun updateFirmware(
        file: File,
        progressCallback: Callback
    ): Pair<Int, String> {
        // Code 2 with an empty message is returned when there is no sdcard and at most one camera;
        // failures return 1 with a message, and success returns 0.
        if (!checkSdcard() && camNum <= 1) {
            return Pair(2, "")
        }
        // The checksum is computed on the IO dispatcher and is only checked for being empty before
        // the upload.
        val md5 = withContext(Dispatchers.IO) {
            file.md5()
        }
        if (md5.isEmpty()) {
            return Pair(1, "文件MD5计算异常")
        }
        // Exceptions from the upload become a code-1 result instead of propagating to the caller.
        val uploadResult = try {
            protocol.uploadFirmware(file, file.name, progressCallback)
        } catch (e: Exception) {
            return Pair(1, "固件上传失败，$e")
        }
        if (!uploadResult.success) {
            return Pair(1, "固件上传失败，${uploadResult.source}")
        }

        if (!uploadResult.success) {
            return Pair(1, "固件升级失败，${uploadResult.source}")
        }

        return Pair(0, "")
    }

    override suspend fun updateFirmwareByByte(
        byteArray: ByteArray,
        fileName: String,
        progressCallback: Callback
    ): Pair<Int, String> {
        // Uses the same codes as updateFirmware, but the bytes are uploaded with no checksum step.
        if (!checkSdcard() && camNum <= 1) {
            return Pair(2, "")
        }
        val uploadResult = try {
            protocol.uploadFirmwareByByte(
                byteArray,
                fileName,
                progressCallback
            )
        } catch (e: Exception) {
            return Pair(1, "固件上传失败，$e")
        }
        if (!uploadResult.success) {
            return Pair(1, "固件上传失败，${uploadResult.source}")
        }

        if (!uploadResult.success) {
            return Pair(1, "固件升级失败，${uploadResult.source}")
        }

        return Pair(0, "")
    }

    /**
     * Passes both device events on to caseEvent when one is set; events that arrive while it is
     * null are dropped.
     */
    private val cameraEvent = object : MsProtocol.CameraEvent {
        override fun onSdCardStatusChange(work: Boolean) {
            caseEvent?.onSdCardStatusChange(work)
        }

        override fun onNeedRefreshStatus() {
            caseEvent?.onNeedRefreshStatus()
        }
    }

    /**
     * This init runs after cameraEvent is initialised because it comes later in the class; placed
     * above that property, it would register null.
     */
    init {
        protocol.cameraEvent = cameraEvent
    }

    override suspend fun startCameraEvent() {
        println("123->   startCameraEvent")
        protocol.startCameraEvent()
    }

    override suspend fun stopCameraEvent() {
        println("123->   stopCameraEvent")
        protocol.stopCameraEvent()
    }

    /**
     * This keep-alive helper is bound to the same protocol instance as everything else in the
     * class.
     */
    val previewKeepLive =
        PreviewKeepLive(protocol)

    /**
     * Stays false until connectTo reads it from the menu values or changeSDCardState sets it; only
     * methods read it, so its late position in the class does not matter during construction.
     */
    private var hasSdcard = false
}
