/*
 * Drives the camera over HTTP: each command is a query string of the form
 * "action=...&property=...&value=..." sent through httpProtocol to Config.cgi, and
 * MsCgiResponseConverter parses the reply into a Response whose code 0 means success and whose map
 * holds property/value pairs. Most public getters and setters are thin wrappers that build those
 * strings; the query helpers catch exceptions and return a default Response with code -1 and an
 * empty map, so callers test success or read attr, which gives "" for absent keys. A
 * CameraEventMessage connection delivers pushed event text that processEvent forwards to the
 * cameraEvent listener. Live-preview URLs, the rear/front flag and the event connection are
 * per-instance state, and requestLiveUrl must run before getLiveUrl can return camera-reported
 * URLs. Other parts parse SD-card capacity strings, list media, load the XML menu and upload
 * firmware as multipart POST requests.
 */
package m.mifan.acase.mstare

import m.mifan.acase.core.cameraHost
import android.util.Log
import java.io.File
import java.math.BigDecimal
import java.math.RoundingMode
import java.text.DecimalFormat
import java.text.SimpleDateFormat
import java.util.Date
import m.mifan.acase.core.BaseProtocol
import m.mifan.acase.core.CameraEventMessage
import m.mifan.acase.core.CaseManager
import m.mifan.acase.core.HttpProtocol
import m.mifan.acase.core.Media
import m.mifan.acase.core.SD_STATE_NORMAL
import m.mifan.acase.core.SdcardInfo
import m.mifan.acase.core.WifiInfo
import m.mifan.acase.core.upload.Callback
import m.mifan.acase.core.upload.ProgressRequestBodyWrapper
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody

val API_HOST_IP_MS = cameraHost("192.168.1.1")

//Rtsp
val MS_LIVE_PREVIEW_URL = "rtsp://$API_HOST_IP_MS/liveRTSP/av4"

/**
 * Wildcard property: one get returns many entries, which callers then read back by full key, such
 * as MS_ATTR_VERSION from the Camera.Menu.* reply.
 */
const val MS_CMD_MENU = "Camera.Menu.*"
const val MS_CMD_WORK_STATE = "Camera.Preview.*"

const val MS_ATTR_MODE = "Camera.Preview.MJPEG.status.mode"
const val MS_ATTR_SDCARD_STATE = "Camera.Menu.SD0"
const val MS_ATTR_VALUE_NO_CARD = "NO_CARD"
const val MS_ATTR_RECORDING = "Camera.Preview.MJPEG.status.record"
const val MS_ATTR_VALUE_RECORDING = "ON"
const val MS_ATTR_RES_VIDEO = "Camera.Menu.VideoRes"
const val MS_ATTR_RES_IMAGE = "Camera.Menu.ImageRes"

const val MS_ATTR_VERSION = "Camera.Menu.FWversion"
const val MS_ATTR_RTK = "Camera.Menu.OsType"

const val MS_WORK_MODE_VIDEO = "ms_mode_video"
const val MS_WORK_MODE_PHOTO = "ms_mode_photo"

const val MS_CAMERA_ID_FRONT = "Front"
const val MS_CAMERA_ID_REAR = "Rear"

/**
 * getWifiInfo reads the Camera.Menu keys, while setWifiName and setWifiPassword write the
 * Net.WIFI_AP keys.
 */
const val MS_KEY_WIFI_SSID = "Camera.Menu.WiFiSSID"
const val MS_KEY_WIFI_SSID_2 = "Net.WIFI_AP.SSID"
const val MS_KEY_WIFI_PASSWORD = "Camera.Menu.WiFiPassd"
const val MS_KEY_WIFI_PASSWORD_2 = "Net.WIFI_AP.CryptoKey"

const val MS_KEY_PHOTO_RESOLUTION = "Camera.Menu.ImageRes"
const val MS_KEY_VIDEO_RESOLUTION = "Camera.Menu.VideoRes"


class MsProtocol(private val ip: String = API_HOST_IP_MS) : BaseProtocol(), CameraEventMessage.EventMessage {

    /**
     * Receives pushed camera events; while it is null, processEvent drops them.
     */
    var cameraEvent: CameraEvent? = null

    private val httpProtocol = HttpProtocol(true)
    private val host = "http://$ip"
    private val baseUrl = "$host/cgi-bin/Config.cgi?"

    private val converter = MsCgiResponseConverter()

    /**
     * Both URLs start at MS_LIVE_PREVIEW_URL and keep it until requestLiveUrl gets a non-empty
     * value from the camera.
     */
    private var live_url_rear = MS_LIVE_PREVIEW_URL
    private var live_url_front = MS_LIVE_PREVIEW_URL

    /**
     * Set through setIsRear; it picks which of the two live URLs getLiveUrl returns.
     */
    private var isRear: Boolean = false

    /**
     * Created on the first getMediaFiles call; LazyThreadSafetyMode.NONE does no locking, so the
     * first use is meant to come from a single thread.
     */
    private val mediaConverter by lazy(LazyThreadSafetyMode.NONE) { MsMediaFilesConverter(host) }

    fun getWorkMode(map: Map<String, String>): String {
        return map[MS_ATTR_MODE] ?: ""
    }

    /**
     * A missing SD0 entry counts as no card, and any value other than "NO_CARD" counts as a card,
     * unlike the suspend hasSdcard, which needs "READY".
     */
    fun hasSdcard(map: Map<String, String>): Boolean {
        return map[MS_ATTR_SDCARD_STATE]?.let { it != MS_ATTR_VALUE_NO_CARD } ?: false
    }

    fun isRecording(map: Map<String, String>): Boolean {
        // Only "ON" or "Recording" count as recording; a missing entry gives false.
        return map[MS_ATTR_RECORDING]?.let { it == MS_ATTR_VALUE_RECORDING || it == "Recording" }
                ?: false
    }

    fun getVersion(map: Map<String, String>): String {
        return map[MS_ATTR_VERSION] ?: ""
    }
    /**
     * True when the OsType value contains "rtk" in any case; a missing entry gives false.
     */
    fun isRTK(map: Map<String, String>): Boolean {
        val osType = map[MS_ATTR_RTK] ?: ""
        return osType.contains("rtk", ignoreCase = true)
    }

    suspend fun hasSdcard(): Boolean {
        // Only the exact value "READY" counts; a failed request yields "" and so false.
        return asyncExecuteActionGet(MS_ATTR_SDCARD_STATE).attr(MS_ATTR_SDCARD_STATE) == "READY"
    }
    suspend fun getVersion(): String {
        // Reads the whole menu through the wildcard and picks FWversion from it; a failed request
        // gives "".
        val response = getParameterValue(MS_CMD_MENU)
        return if (response.success) {
            response.attr(MS_ATTR_VERSION)
        } else ""
    }

    override fun release() {
        httpProtocol.release()
    }

    private var cameraEventMessage: CameraEventMessage? = null
    private var reSetEventMessage = false
    /**
     * An existing connection is reused unless stopCameraEvent ran since, in which case a new
     * CameraEventMessage is built for ip on port 8000 with this object as listener.
     */
    suspend fun startCameraEvent() {
        if (cameraEventMessage != null && !reSetEventMessage) {
            cameraEventMessage?.connectTo()
            return
        }
        reSetEventMessage = false
        cameraEventMessage = CameraEventMessage(ip, 8000, this)
        cameraEventMessage?.connectTo()
    }

    /**
     * Setting the flag makes the next startCameraEvent build a new connection instead of
     * reconnecting the old one.
     */
    suspend fun stopCameraEvent() {
        cameraEventMessage?.disconnect()
        reSetEventMessage = true
    }

    override fun onEventMessage(data: String?) {
        processEvent(data)
    }

    /**
     * Example: "event: sd card plugin" splits on ":" into "event" and " sd card plugin"; the
     * trimmed second part calls onSdCardStatusChange(true). Text after any further colon is
     * ignored, and types not listed do nothing.
     */
    private fun processEvent(data: String?) {
        Log.d("123->", "processEvent data="+data)
        if (data != null && data.contains("event:")){
            var type = data.split(":")[1].trim()
            when(type){
                "exception"-> cameraEvent?.onNeedRefreshStatus()
                "sd card plugout"-> cameraEvent?.onSdCardStatusChange(false)
                "sd card plugin"-> cameraEvent?.onSdCardStatusChange(true)
            }
        }
    }

    /**
     * Keys of the Net.WIFI_AP kind go through setters that also reset the network; any other key
     * is a plain set.
     */
    suspend fun setWifiInfo(id: String, value: String): Response {
        return if (id == MS_KEY_WIFI_SSID_2) {
            setWifiName(value)
        } else if (id == MS_KEY_WIFI_PASSWORD_2) {
            setWifiPassword(value)
        } else {
            setParameterValue(id, value)
        }
    }

    suspend fun setWifiName(value: String): Response {
        val response = setParameterValue(MS_KEY_WIFI_SSID_2, value)
        // After the write, one more set carries two property/value pairs, Net.Dev.1.Type=AP and
        // then Net=reset; its reply is ignored and the first write's Response is returned.
        asyncExecuteCommand(
            "set",
            "property=Net.Dev.1.Type", "value=AP",
            "property=Net", "value=reset"
        );
        return response
    }

    suspend fun setWifiPassword(value: String): Response {
        val response = setParameterValue(MS_KEY_WIFI_PASSWORD_2, value)
        asyncExecuteCommand(
            "set",
            "property=Net.Dev.1.Type", "value=AP",
            "property=Net", "value=reset"
        );
        return response
    }

    suspend fun getWifiInfo(): WifiInfo {
        val map = getMenuValues()
        return WifiInfo(map[MS_KEY_WIFI_SSID] ?: "", map[MS_KEY_WIFI_PASSWORD] ?: "")
    }

    /**
     * Pieces are joined with "&" after the action, so action "set" with "property=X" and "value=1"
     * gives "action=set&property=X&value=1". A timeout other than -1 selects getAsyncWithTimeout;
     * any exception yields Response() with code -1.
     */
    private suspend fun asyncExecuteCommand(
        action: String,
        vararg query: String,
        timeout: Int = -1
    ): Response {
        val queryString = if (query.isNullOrEmpty()) {
            "action=${action}"
        } else {
            "action=${action}&${query.joinToString("&")}"
        }
        return try {
            if (timeout != -1) {
                httpProtocol.getAsyncWithTimeout(baseUrl, queryString, timeout, converter).await()
            } else {
                httpProtocol.getAsync(baseUrl, queryString, converter).await()
            }
        } catch (e: Exception) {
            e.printStackTrace()
            Response()
        }
    }

    /**
     * Same query building and fallback as asyncExecuteCommand, but sent through getQuickAsync.
     */
    private suspend fun asyncQuickExecuteCommand(
        action: String,
        vararg query: String
    ): Response {
        val queryString = if (query.isNullOrEmpty()) {
            "action=${action}"
        } else {
            "action=${action}&${query.joinToString("&")}"
        }
        return try {
            httpProtocol.getQuickAsync(baseUrl, queryString, converter).await()
        } catch (e: Exception) {
            e.printStackTrace()
            Response()
        }
    }

    /**
     * Blocking form of the same query, used by deleteFileSync; it returns on the caller's thread
     * once the reply is parsed.
     */
    private fun executeCommand(action: String, vararg query: String): Response {
        val queryString = if (query.isNullOrEmpty()) {
            "action=${action}"
        } else {
            "action=${action}&${query.joinToString("&")}"
        }
        return try {
            httpProtocol.get(baseUrl, queryString, converter)
        } catch (e: Exception) {
            e.printStackTrace()
            Response()
        }
    }

    /**
     * Takes a complete URL built by the caller; the answer is ignored and exceptions are only
     * printed.
     */
    private fun executeCommand1(url: String) {
        try {
            httpProtocol.requestIgnoringAnswer(url)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private suspend fun asyncExecuteActionGet(property: String): Response {
        return asyncExecuteCommand("get", "property=${property}")
    }

    suspend fun getParameterValue(name: String): Response {
        return asyncExecuteCommand("get", "property=${name}")
    }

    suspend fun setParameterValue(name: String, value: String): Response {
        return asyncExecuteCommand("set", "property=${name}", "value=${value}")
    }

    /**
     * Name and value go into the URL exactly as given, with no encoding, and the call blocks until
     * the request finishes.
     */
    private fun setParameterValueSync(name: String, value: String) {
        executeCommand1("${baseUrl}action=set&property=${name}&value=${value}")
    }

    /**
     * Same mapping as the builder's key formatting: "Videores" becomes "Camera.Menu.VideoRes", and
     * other short keys only get the prefix.
     */
    fun formatMenuKey(key: String): String {
        var k = key
        if (!k.startsWith("Camera.Menu.")) {
            if (k == "Videores") {
                k = "VideoRes"
            } else if (k == "Imageres") {
                k = "ImageRes"
            }
            k = "Camera.Menu.$k"
        }
        return k
    }

    suspend fun getMenuValues(): Map<String, String> {
        return getParameterValue(MS_CMD_MENU).map
    }
    suspend fun getQuickMenuValues(): Map<String, String> {
        return asyncQuickExecuteCommand("get", "property=$MS_CMD_MENU").map
    }

    suspend fun setQuickLoginInfo(loginInfo: String): Boolean {
        // Spaces are turned into "_" before sending; a reply code of -2 is accepted as well as 0.
        var response = asyncQuickExecuteCommand("set", "property=StorageInfo", "value=" + loginInfo.replace(" ","_"))
        return response.success || response.code == -2
    }
    suspend fun setLoginInfo(loginInfo: String): Boolean {
        // Same value transformation as setQuickLoginInfo, but through the normal query path, and
        // only code 0 counts.
        return setParameterValue("StorageInfo", loginInfo.replace(" ", "_")).success
    }

    suspend fun getSdCardInfo(id: String): SdcardInfo {
        val response = getParameterValue("Camera.Menu.$id");
        // The reply value must be a "|"-separated free and total pair for formatSize.
        return response.attr("Camera.Menu.$id")?.let { formatSize(it) } ?: SdcardInfo(SD_STATE_NORMAL, 0, 0, 0)
    }

    suspend fun getSdCardInfo1(id: String): SdcardInfo {
        val response = getParameterValue("Camera.Menu.$id");
        return response.attr("Camera.Menu.$id")?.let { formatSize1(it) } ?: SdcardInfo(SD_STATE_NORMAL, 0, 0, 0)
    }

    // Parses "free\total" where both values are in MB.
    private fun formatSize1(str: String): SdcardInfo {
        // Splits on a literal backslash; without one, split[1] throws IndexOutOfBoundsException.
        var split = str.split("\\")
        val freeSpace = split[0]
        val totalSpace = split[1]
        val format = DecimalFormat("0.00");
        // Total text is everything before the first "MB" in any case, so "1024.5MB" gives
        // "1024.5".
        val totalText = totalSpace.substring(0, totalSpace.indexOf("MB", 0, true)).trim()
        val totalNum = totalText.toDouble()
        val freeNum = freeSpace.replace("MB", "", true).toDouble()
        val usedNum = totalNum - freeNum
        val usedFormat = format.format(usedNum)
        // Counts are scaled by 100 and truncated, so 1024.5 becomes 102450.
        return SdcardInfo(
            SD_STATE_NORMAL,
            (freeNum * 100).toInt(),
            (usedNum * 100).toInt(),
            (totalNum * 100).toInt()
        ).apply {
            totalFormat = totalText
            freeFormat = usedFormat
            totalUnit = "MB"
            usedUnit = "MB"
            freeUnit = "MB"
            this.usedFormat = freeSpace.replace("MB", "", true)
        }
    }

    // Parses "free|total", each value carrying a byte/kb/mb/gb unit.
    private fun formatSize(str: String): SdcardInfo {
        // The first field is treated as free space and the second as total; both must be present.
        var split = str.split("|")
        val freeSpace = split[0]
        val totalSpace = split[1]
        var totalNum = 0.0
        var totalFormat = ""
        var totalUnit = ""
        var freeNum = 0.0
        var freeFormat = ""
        var freeUnit = ""
        var usedNum = 0.0
        var usedFormat = ""
        var usedUnit = ""
        val format = DecimalFormat("0.00")
        // In the same-unit branches, freeNum ends up as total minus the first field and usedNum as
        // the first field, both to two decimals. For "3.5GB|29.7GB", difference is "26.20", freeNum is
        // 26.2 and usedNum is about 3.5. No conversion happens, so values stay in the reported
        // unit.
        if (totalSpace.contains("byte", true) && freeSpace.contains("byte", true)) {
            val totalStr = totalSpace.substring(0, totalSpace.indexOf("byte", 0, true))
            totalNum = totalStr.toDouble()
            freeFormat = freeSpace.replace("byte", "", true)
            var difference = format.format(totalNum - freeFormat.toDouble())
            freeNum = difference.toDouble()
            usedNum = totalNum - freeNum
            totalFormat = totalStr
            totalUnit = "Byte"
            usedFormat = difference
            usedUnit = "Byte"
        } else if (totalSpace.contains("kb", true) && freeSpace.contains("kb", true)) {
            val totalStr = totalSpace.substring(0, totalSpace.indexOf("kb", 0, true))
            totalNum = totalStr.toDouble()
            freeFormat = freeSpace.replace("kb", "", true)
            var difference = format.format(totalNum - freeFormat.toDouble())
            freeNum = difference.toDouble()
            usedNum = totalNum - freeNum
            totalFormat = totalStr
            totalUnit = "KB"
            usedFormat = difference
            usedUnit = "KB"
        } else if (totalSpace.contains("mb", true) && freeSpace.contains("mb", true)) {
            val totalStr = totalSpace.substring(0, totalSpace.indexOf("mb", 0, true))
            totalNum = totalStr.toDouble()
            freeFormat = freeSpace.replace("mb", "", true)
            var difference = format.format(totalNum - freeFormat.toDouble())
            freeNum = difference.toDouble()
            usedNum = totalNum - freeNum
            totalFormat = totalStr
            totalUnit = "MB"
            usedFormat = difference
            usedUnit = "MB"
        } else if (totalSpace.contains("gb", true) && freeSpace.contains("gb", true)) {
            val totalStr = totalSpace.substring(0, totalSpace.indexOf("gb", 0, true))
            totalNum = totalStr.toDouble()
            freeFormat = freeSpace.replace("gb", "", true)
            var difference = format.format(totalNum - freeFormat.toDouble())
            freeNum = difference.toDouble()
            usedNum = totalNum - freeNum
            totalFormat = totalStr
            totalUnit = "GB"
            usedFormat = difference
            usedUnit = "GB"
        } else {
            // Mixed units: totals are turned into KB, with bytes divided by 1024, MB times 1024
            // and GB times 1024², while totalUnit keeps the original unit name. An unrecognized
            // unit leaves totalNum at 1.0 and the text empty.
            lateinit var freeText: String
            lateinit var totalText: String

            if (totalSpace.contains("byte", true)) {
                totalText = totalSpace.replace("byte", "", true)
                // The divide keeps the scale of the given number, so whole bytes round to whole KB
                // before setScale: "1536byte" gives 2.00, not 1.50.
                totalNum = totalText.toBigDecimal()
                    .divide(BigDecimal(1024), RoundingMode.HALF_EVEN)
                    .setScale(2, RoundingMode.UP).toDouble()
                totalUnit = "Byte"
            } else if (totalSpace.contains("kb", true)) {
                totalText = totalSpace.replace("kb", "", true)
                totalNum = totalText.toDouble()
                totalUnit = "KB"
            } else if (totalSpace.contains("mb", true)) {
                totalText = totalSpace.replace("mb", "", true)
                totalNum = BigDecimal(totalText)
                    .multiply(BigDecimal(1024))
                    .setScale(2, RoundingMode.UP).toDouble()
                totalUnit = "MB"
            } else if (totalSpace.contains("gb", true)) {
                totalText = totalSpace.replace("gb", "", true)
                totalNum = BigDecimal(totalText)
                    .multiply(BigDecimal(1024))
                    .multiply(BigDecimal(1024))
                    .setScale(2, RoundingMode.UP)
                    .toDouble()
                totalUnit = "GB"
            } else {
                totalText = ""
                totalNum = 1.0
            }
            totalFormat = totalText

            // Each branch turns free space into KB, takes total minus free, and writes that
            // difference back in the free field's unit as usedFormat; freeNum is that difference
            // converted to KB again.
            if (freeSpace.contains("byte", true)) {
                freeText = freeSpace.replace("byte", "", true)
                var freeKb = freeText.toBigDecimal()
                    .divide(BigDecimal(1024), RoundingMode.HALF_EVEN)
                    .setScale(2, RoundingMode.UP).toDouble()
                // For the byte case the KB difference is multiplied by 1024, so usedFormat is in
                // bytes.
                usedFormat = BigDecimal((totalNum - freeKb) * 1024).setScale(2, RoundingMode.UP).toString()
                freeNum = usedFormat
                    .toBigDecimal()
                    .divide(BigDecimal(1024), RoundingMode.HALF_EVEN)
                    .setScale(2, RoundingMode.UP).toDouble()
                freeFormat = freeText
                freeUnit = "Byte"
            } else if (freeSpace.contains("kb", true)) {
                freeFormat = freeSpace.replace("kb", "", true)
                var freeKb = freeFormat.toDouble()
                usedFormat = BigDecimal(totalNum - freeKb).setScale(2, RoundingMode.UP).toString()
                freeNum = usedFormat
                    .toDouble()
                freeUnit = "KB"
            } else if (freeSpace.contains("mb", true)) {
                freeFormat = freeSpace.replace("mb", "", true)
                var freeKb = BigDecimal(freeFormat)
                    .multiply(BigDecimal(1024))
                    .setScale(2, RoundingMode.UP).toDouble()
                // Example with total "2GB" and free "512MB", all in KB: total 2097152 and freeKb
                // 524288. usedFormat is (2097152 - 524288) / 1024 = "1536.00", freeNum is 1572864
                // and usedNum is 524288.
                usedFormat = BigDecimal((totalNum - freeKb) / 1024).setScale(2, RoundingMode.UP).toString()
                freeNum = usedFormat
                    .toBigDecimal().multiply(BigDecimal(1024))
                    .setScale(2, RoundingMode.UP).toDouble()
                freeUnit = "MB"
            } else if (freeSpace.contains("gb", true)) {
                freeFormat = freeSpace.replace("gb", "", true)
                var freeKb = BigDecimal(freeFormat)
                    .multiply(BigDecimal(1024))
                    .multiply(BigDecimal(1024))
                    .setScale(2, RoundingMode.UP)
                    .toDouble()
                usedFormat = BigDecimal((totalNum - freeKb) / 1024 / 1024).setScale(2, RoundingMode.UP)
                    .toString()
                freeNum = usedFormat
                    .toBigDecimal().multiply(BigDecimal(1024))
                    .multiply(BigDecimal(1024))
                    .setScale(2, RoundingMode.UP).toDouble()
                freeUnit = "GB"
            } else {
                // An unrecognized free unit sets freeNum to 1.0 and leaves usedFormat, freeFormat
                // and freeUnit empty.
                freeNum = 1.0
            }
            // Both sides are in KB here; usedUnit copies the free field's unit name, which is
            // empty when that unit was unrecognized.
            usedNum = totalNum - freeNum
            usedUnit = freeUnit
        }

        // Double.toInt clamps to Int.MAX_VALUE, so any value above about 21474836.47 saturates: a
        // 32 GB total in the mixed branch is 33554432 KB, which times 100 exceeds the Int range.
        return SdcardInfo(
            SD_STATE_NORMAL,
            (freeNum * 100).toInt(),
            (usedNum * 100).toInt(),
            (totalNum * 100).toInt()
        ).apply {
            this.totalFormat = totalFormat
            this.freeFormat = freeFormat
            this.totalUnit = totalUnit
            this.usedUnit = usedUnit
            this.usedFormat = usedFormat
        }
    }

    suspend fun getStreamType(): String {
        val response = asyncExecuteActionGet("Camera.Preview.RTSP.av")
        return if (response.success) response.attr("Camera.Preview.RTSP.av") else ""
    }

    /**
     * Reads Camera.Preview.Source.Totals from the preview wildcard; a missing or non-numeric value
     * gives 0.
     */
    suspend fun getCameraCount() =
        asyncExecuteActionGet(MS_CMD_WORK_STATE).attr("Camera.Preview.Source.Totals").toIntOrNull()
            ?: 0

    /**
     * Reads the count from an already fetched map, defaulting to 1.
     */
    suspend fun getCamNum(map: Map<String, String>): Int {
        return map["Camera.Menu.CamNum"]?.toIntOrNull() ?: 1
    }

    /**
     * Queries property "CamNum" but reads "Camera.Menu.CamNum" from the reply; a missing or
     * non-numeric value gives 1.
     */
    suspend fun getCamNum() =
        asyncExecuteActionGet("CamNum").attr("Camera.Menu.CamNum").toIntOrNull()
            ?: 1

    suspend fun setIsRear(isRear: Boolean) {
        this.isRear = isRear
    }

    suspend fun isRear(): Boolean {
        return isRear
    }

    /**
     * Front URL unless setIsRear(true) was called.
     */
    override suspend fun getLiveUrl(): String {
        return if (isRear) live_url_rear else live_url_front
    }

    override fun isResolutionParameter(name: String): Boolean {
        TODO("Not yet implemented")
    }

    override fun isPhotoMode(mode: String): Boolean {
        TODO("Not yet implemented")
    }
    override suspend fun deleteMediaFile(path: String): Boolean {
        TODO("Not yet implemented")
    }

    override suspend fun deleteMediaFiles(paths: List<String>): Map<String, Boolean> {
        TODO("Not yet implemented")
    }

    override suspend fun getResolution(mode: String): String {
        TODO("Not yet implemented")
    }

    suspend fun requestLiveUrl() {
        // A failed request gives "" from attr, which the checks below replace with
        // MS_LIVE_PREVIEW_URL.
        live_url_rear = asyncExecuteActionGet("RearCam").attr("RearCam")
        live_url_front = asyncExecuteActionGet("FrontCam").attr("FrontCam")
        if (live_url_front.length == 0)live_url_front = MS_LIVE_PREVIEW_URL
        if (live_url_rear.length == 0)live_url_rear = MS_LIVE_PREVIEW_URL

        Log.d("123->", " live_url_rear="+live_url_rear + "  live_url_front="+live_url_front)
    }

    /**
     * Sends "enter" or "exit" for Playback; playbackSetting does the same for the "Setting"
     * property.
     */
    suspend fun playback(enable: Boolean): Response {
        return setParameterValue("Playback", if (enable) "enter" else "exit")
    }

    suspend fun playbackSetting(enable: Boolean): Response {
        return setParameterValue("Setting", if (enable) "enter" else "exit")
    }
    /**
     * Both heartbeats are blocking fire-and-forget sets through executeCommand1; nothing about the
     * reply reaches the caller.
     */
    fun sendHeart1(): Unit {
        setParameterValueSync("StreamStatus","ON")
    }
    fun sendHeart():Unit {
        setParameterValueSync("Playback","heartbeat")
    }

    /**
     * Sends "recordon" or "recordoff" explicitly, while the overload below sends "record".
     */
    suspend fun record(record: Boolean): Response {
        return setParameterValue("Video", if (record) "recordon" else "recordoff")
    }

    suspend fun record(): Response {
        return setParameterValue("Video", "record")
    }

    suspend fun capture(): Response {
        return setParameterValue("Video", "capture")
    }

    suspend fun getWorkMode(): String {
        var response = getParameterValue("Camera.Menu.UIMode")
        return if (response.success) {
            response.attr("Camera.Menu.UIMode")
        } else ""
    }
    suspend fun setWorkMode(mode: String): Response {
        return setParameterValue("Camera.Menu.UIMode", mode)
    }

    suspend fun isRecording(): Boolean {
        val response = getParameterValue(MS_ATTR_RECORDING)
        // A failed query returns false before the map is checked.
        return response.success && isRecording(response.map)
    }

    suspend fun isRecording1(): Boolean {
        // Uses the MJPEG status wildcard and then needs "Recording" or "ON" under the record key;
        // a failed query gives false.
        val response = getParameterValue("Camera.Preview.MJPEG.status.*")
        if (!response.success) return false
        if (response.map[MS_ATTR_RECORDING] != "Recording" && response.map[MS_ATTR_RECORDING] != MS_ATTR_VALUE_RECORDING) {
            return false
        }
        return true
    }

    suspend fun stopRecording(): Boolean {
        // Sends nothing and returns false when the camera doesn't report recording, including when
        // the status query fails.
        if (!isRecording()) return false
        return record().success
    }

    suspend fun setDate(date: Date? = null): Response {
        // Six fields joined by "$": year, month, day, 24-hour hour, minute and second, taken from
        // now when date is null.
        var format = SimpleDateFormat("yyyy\$MM\$dd\$HH\$mm\$ss").format(date ?: Date())
        return setParameterValue("TimeSettings", format)
    }

    suspend fun setQuickDate(date: Date? = null): Response {
        var format = SimpleDateFormat("yyyy\$MM\$dd\$HH\$mm\$ss").format(date ?: Date())
        // Same date text as setDate, sent through the quick request path.
        return asyncQuickExecuteCommand("set", "property=TimeSettings", "value=${format}")
    }

    suspend fun resetNetwork(): Response {
        return setParameterValue("Net", "reset")
    }

    suspend fun shutdown(): Response {
        return setParameterValue("Camera.System.Power", "Off")
    }

    suspend fun deleteFile(path: String): Response {
        return asyncExecuteCommand("del", "property=${formatDelPath(path)}")
    }

    /**
     * A full URL loses the host and has each "/" turned into "$", so host + "/SD/Normal/a.mp4"
     * becomes "$SD$Normal$a.mp4"; other paths have "/" turned into "&".
     */
    private fun formatDelPath(path: String): String {
        return if (path.startsWith("http")) {
            path.replace(host, "").replace("/", "\$")
        } else {
            path.replace("/", "&")
        }
    }

    fun deleteFileSync(path: String): Response {
        // Blocking form of deleteFile; it returns on the caller's thread.
        return executeCommand("del", "property=${formatDelPath(path)}")
    }

    suspend fun format(): Boolean {
        val response = setParameterValue("SD0", "format")
        return response.success
    }

    suspend fun format(id: String): Boolean {
        // With a non-empty id the command is id=1; an empty id falls back to SD0=format, the same
        // as format().
        val response =
            if (id.isNotEmpty()) setParameterValue(id, "1") else setParameterValue("SD0", "format")
        return response.success
    }

    suspend fun reset(): Boolean {
        val response = setParameterValue("FactoryReset", "FactoryReset")
        return response.success
    }

    suspend fun getMediaFiles(
        video: Boolean,
        from: Int = 0,
        count: Int = 20,
        rear: Boolean = false,
        emr: Boolean = false
    ): List<Media> {
        // emr takes precedence over video. Example: video true, from 0, count 20 and defaults
        // otherwise give "action=dir&property=DCIM&format=all&from=0&count=20&backward=".
        var query = "action=${if (rear) "reardir" else "dir"}&property=${
            if (emr) "Event" else if (video) "DCIM" else "Photo"
        }&format=all&from=${from}&count=${count}&backward="
        return try {
            httpProtocol.getAsync(baseUrl, query, mediaConverter).await();
        } catch (e: Exception) {
            e.printStackTrace()
            emptyList()
        }
    }

    /********************* Menu *********************/

    suspend fun getMenuList(xmlAddress: String): Map<String,MsMenu> {
        // Loads the XML menu from ip/xmlAddress with MsMenuConverter; associateBy keeps the last
        // item when ids repeat, and any failure gives an empty map.
        return try {
            var list: List<MsMenu> =
                httpProtocol.getAsync("http://${ip}/${xmlAddress}", null, MsMenuConverter()).await()
            list.associateBy { it.id }
        } catch (e: Exception) {
            e.printStackTrace()
            emptyMap()
        }
    }

    /**
     * The defaults match the fallback used on request failure, so a bare Response() always reads
     * as failed.
     */
    class Response(
        val code: Int = -1,
        val map: Map<String, String> = emptyMap(),
        val source: String? = null
    ) {
        val success: Boolean
            get() = code == 0

        fun attr(name: String) = map[name] ?: ""
    }

    /**
     * onNeedRefreshStatus has an empty default body, so implementers only have to provide
     * onSdCardStatusChange.
     */
    interface CameraEvent {
        fun onNeedRefreshStatus() {}

        fun onSdCardStatusChange(work: Boolean)
    }


    suspend fun switchCamera(id:String):Response{
        // Sends action "setcamid" with the given id as the property.
        return asyncExecuteCommand("setcamid", "property=${id}")
    }

    suspend fun hasRearDirectory():Boolean{
        if (!hasSdcard()){
            return false
        }
        // Returns false without listing when there is no card. The second piece packs extra
        // parameters into one string, so the query still reads
        // "property=DCIM&format=all&from=0&count=1"; the raw reply is checked for "<DCIM>", and a
        // null source gives false.
        val response = asyncExecuteCommand("reardir", "property=DCIM&format=all&from=0&count=1",timeout = 3)
        return response.source?.contains("<DCIM>")?:false
    }

    suspend fun uploadFirmware(file: File, name: String, progressCallback: Callback): Response {
        // Builds the upload address from API_HOST_IP_MS rather than this instance's ip.
        val baseUrl = "http://${API_HOST_IP_MS}/"
        val MEDIA_TYPE_OCTET = "application/octet-stream".toMediaTypeOrNull()
        val body = file.asRequestBody(MEDIA_TYPE_OCTET)
        val requestBody: RequestBody = MultipartBody.Builder()
            .setType(MultipartBody.FORM)
            .addFormDataPart("file", name, body)
            .build()

        // The endpoint depends on the globally active case: RTK cameras get cgi-bin/FWupload.cgi,
        // others UploadFile.
        val url: String = if (CaseManager.activeCase.isRTK) {
            "${baseUrl}cgi-bin/FWupload.cgi"
        } else {
            "${baseUrl}UploadFile"
        }

        // The wrapper reports upload progress to progressCallback while the body is written.
        val progressRequestBody = ProgressRequestBodyWrapper(requestBody, progressCallback)
        val request: Request = Request.Builder()
            .url(url)
            .post(progressRequestBody)
            .build()

        return httpProtocol.postNoConvertAsync(request, MSNoConverter()).await()
    }

    /**
     * Same request as uploadFirmware, but the body comes from bytes already in memory.
     */
    suspend fun uploadFirmwareByByte(byteArray: ByteArray, name: String, progressCallback: Callback): Response {
        val baseUrl = "http://${API_HOST_IP_MS}/"
        val MEDIA_TYPE_OCTET = "application/octet-stream".toMediaTypeOrNull()
        val body = byteArray.toRequestBody(MEDIA_TYPE_OCTET)
        val requestBody: RequestBody = MultipartBody.Builder()
            .setType(MultipartBody.FORM)
            .addFormDataPart("file", name, body)
            .build()

        val url: String = if (CaseManager.activeCase.isRTK) {
            "${baseUrl}cgi-bin/FWupload.cgi"
        } else {
            "${baseUrl}UploadFile"
        }

        val progressRequestBody = ProgressRequestBodyWrapper(requestBody, progressCallback)
        val request: Request = Request.Builder()
            .url(url)
            .post(progressRequestBody)
            .build()

        return httpProtocol.postNoConvertAsync(request, MSNoConverter()).await()
    }
}
