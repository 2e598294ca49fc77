/*
 * Wraps the camera's HTTP CGI interface: every command is a GET to url plus a CGI name with
 * '-key=value' arguments joined by '&', and HisiHttpResponseConverter turns each reply into a
 * Response map. Suspend methods go through safeRequest, which turns thrown exceptions into an
 * error Response carrying the message. The blocking Sync variants instead return a default error
 * Response on failure. Parameter calls choose camera-level or common CGIs either through
 * getRequestParams or through an explicit mode check. liveViewUrl is the only mutable state: it is
 * empty until setLiveViewChannel is called, then returned by getLiveUrl and getVideoPreviewUrl.
 */
package m.mifan.acase.hisi

import m.mifan.acase.core.cameraHost
import java.text.SimpleDateFormat
import kotlin.concurrent.thread
import kotlinx.coroutines.Deferred
import m.mifan.acase.core.BaseProtocol
import m.mifan.acase.core.HttpProtocol
import m.mifan.acase.core.Media

val API_HOST_IP_HISI = cameraHost("192.168.0.1")

const val CGI_PATH = "/cgi-bin/hisnet/"


/**
 * These are the Response.code values; Response defaults to CODE_ERROR, so success is true only
 * when a reply set CODE_SUCCESS.
 */
const val CODE_SUCCESS = 0

const val CODE_ERROR = -1

/**
 * A reply containing this key marks a failed call, and its value becomes Response.errorMsg.
 */
const val RESPONSE_KEY_ERROR = "SvrFuncResult"


const val RESPONSE_KEY_SUCCESS = "Success"

const val HI_SD_STATE_NONE = 0
const val HI_SD_STATE_NORMAL = 1
const val HI_SD_STATE_NOT_MOUNTED = 2
const val HI_SD_STATE_READ_ONLY = 3
const val HI_SD_STATE_NOT_PARTITIONED = 4

// CGI 请求返回的错误码
const val ERROR_CGI_EXEC_FAILED = -2222
const val ERROR_CGI_TYPE_ERROR = -4444
const val ERROR_CGI_UNREGISTERED = -3333
const val ERROR_CGI_FORMAT_ERROR = -5555

/**
 * Work-mode strings used in -workmode queries; checkStopWorking compares the reported mode with
 * HI_WORK_MODE_VIDEO.
 */
const val HI_WORK_MODE_PHOTO = "PHOTO"
const val HI_WORK_MODE_VIDEO = "NORM_REC"
const val HI_WORK_MODE_EMR = "EMR"

const val HISI_VIDEO_RESOLUTION_CMD = "MEDIAMODE"
/**
 * setLiveViewChannel appends the channel to this RTSP base.
 */
val LIVE_VIEW_URI = "rtsp://$API_HOST_IP_HISI:554/livestream/"

/**
 * isCamParam matches names as case-insensitive substrings of this text, so FLIP and flip match,
 * and so does a fragment such as MODE.
 */
private const val MODE_RELATED_ATTR = "$HISI_VIDEO_RESOLUTION_CMD,ENC_PAYLOAD_TYPE,FLIP,ANTIFLICKER,MIRROR,LDC,OSD,PHOTO_VIDEO"


class HisiProtocol(ip: String = API_HOST_IP_HISI, cgiPath: String = CGI_PATH) :
    BaseProtocol() {
    private val httpProtocol = HttpProtocol()
    private val cgiResponseConverter = HisiHttpResponseConverter()
    /**
     * getUrl appends a CGI file name, e.g. getworkmode.cgi, to this base.
     */
    private val url = "http://$ip$cgiPath"
    private var liveViewUrl = ""

    fun isCamParam(key: String): Boolean =
        MODE_RELATED_ATTR.contains(key, true)

    override fun release() {
        httpProtocol.release()
    }

    override fun isResolutionParameter(name: String): Boolean {
        return false
    }

    private fun getUrl(cgi: String): String = url + cgi

    override suspend fun getLiveUrl(): String {
        return liveViewUrl
    }

    /**
     * Turns any exception from the awaited call into an error Response carrying the exception
     * text, so callers only need to check success.
     */
    private suspend fun safeRequest(deferred: Deferred<Response>): Response =
        try {
            deferred.await()
        } catch (e: Exception) {
            e.printStackTrace()
            Response(CODE_ERROR, e.toString())
        }

    /**
     * An empty array passes null as the query; otherwise items are joined with '&', e.g.
     * -dir=x&-start=0&-end=9.
     */
    private suspend fun sendCommandAsync(cgi: String, query: Array<String> = emptyArray()): Response =
        safeRequest(httpProtocol.getAsync(getUrl(cgi), query.takeIf { it.isNotEmpty() }?.joinToString("&"), cgiResponseConverter))

    /**
     * Returns the raw okhttp response with no conversion; exceptions reach the caller, unlike with
     * safeRequest.
     */
    private suspend fun sendCommandNoConverterAsync(cgi: String, query: Array<String> = emptyArray()) =
        httpProtocol.getAsyncNoConverterAsync(getUrl(cgi), query.takeIf { it.isNotEmpty() }?.joinToString("&")).await()

    private suspend fun sendCommandAsync(cgi: String, query: String): Response =
        safeRequest(httpProtocol.getAsync(getUrl(cgi), query, cgiResponseConverter))

    /**
     * This is the blocking form: any exception becomes a default Response with CODE_ERROR and no
     * message.
     */
    private fun sendCommand(cgi: String, vararg query: String): Response =
        try {
            httpProtocol.get(getUrl(cgi), query.takeIf { it.isNotEmpty() }?.joinToString("&"), cgiResponseConverter)
        } catch (e: Exception) {
            Response()
        }

    private fun sendCommand(cgi: String, query: String): Response =
        try {
            httpProtocol.get(getUrl(cgi), query, cgiResponseConverter)
        } catch (e: Exception) {
            Response()
        }

    suspend fun record(work: Boolean): Response = sendCommandAsync("workmodecmd.cgi", "-cmd=${if (work) "start" else "stop"}")

    suspend fun photo(work: Boolean, mode: String) = sendCommandAsync("workmodecmd.cgi", "-cmd=${if (work) "start" else "stop"}")

    suspend fun oneShot(): Response = sendCommandAsync("workmodecmd.cgi", "-cmd=trigger")

    /**
     * Returns null unless the reply succeeded; missing keys become empty strings through attr.
     */
    suspend fun getDeviceAttr(): DeviceAttr? =
        sendCommandAsync("getdeviceattr.cgi").takeIf { it.success }?.run {
            DeviceAttr(
                attr("model"),
                attr("softversion"),
                attr("sp"),
                attr("rtspswitch")
            )
        }

    suspend fun getCameraId(): String =
        sendCommandAsync("getpreviewcamid.cgi").takeIf { it.success }?.attr("previewcamid").orEmpty()

    fun getDeviceInfoSync() = sendCommand("getdeviceattr.cgi")

    /**
     * Sends local time as 14 digits, year first, down to seconds.
     */
    suspend fun syncTime(): Response {
        val sdf = SimpleDateFormat("yyyyMMddHHmmss")
        val currentTime = sdf.format(System.currentTimeMillis())
        return sendCommandAsync("setsystime.cgi", "-time=$currentTime")
    }

    /**
     * Runs on a new thread and discards the reply, so registration failures are not reported.
     */
    fun registerClient(ip: String = API_HOST_IP_HISI) {
        thread { sendCommand("client.cgi", "-operation=register", "-ip=$ip") }
    }

    fun unRegisterClient(ip: String = API_HOST_IP_HISI) {
        thread { sendCommand("client.cgi", "-operation=unregister", "-ip=$ip") }
    }

    suspend fun formatSDCard(): Response = sendCommandAsync("sdcommand.cgi", "&-format")

    suspend fun reset() = sendCommandAsync("reset.cgi")

    /**
     * Returns false on any failure, since attr returns an empty string when the reply failed.
     */
    suspend fun isRecording() = sendCommandAsync("getworkstate.cgi").attr("running") == "true"

    /**
     * Splits the capability list and drops blanks, e.g. 'a, b,' gives [a, b]; a failed reply gives
     * an empty array.
     */
    suspend fun getFileArray() = sendCommandAsync("getdircapability.cgi").attr("capability")
        .split(",").map { it.trim() }.filter { it.isNotBlank() }.toTypedArray()

    suspend fun getBatteryInfo(): Response = sendCommandAsync("getbatterycapacity.cgi")

    /**
     * Returns null when the reply failed; missing or non-numeric fields default to 0.
     */
    suspend fun getSDCardInfo(): SdcardState? {
        var sdcardState: SdcardState? = null
        val response = sendCommandAsync("getsdstatus.cgi")
        if (response.success) {
            sdcardState = SdcardState(response.attrInt("sdstatus", 0), response.attrInt("sdfreespace", 0), response.attrInt("sdtotalspace", 0))
        }
        return sdcardState
    }

    fun getSDCardInfoSync(): SdcardState? {
        val response = sendCommand("getsdstatus.cgi")
        if (response.success)
            return SdcardState(
                response.attrInt("sdstatus", 0),
                response.attrInt("sdfreespace", 0),
                response.attrInt("sdtotalspace", 0)
            )
        else
            return null
    }

    suspend fun getWifiInfoName() = sendCommandAsync("getwifi.cgi").attr("wifissid")

    suspend fun getWifiInfo(): Pair<String, String> {
        val response = sendCommandAsync("getwifi.cgi")
        return response.attr("wifissid") to response.attr("wifikey")
    }

    /**
     * Sends a single field: a non-empty password takes precedence, the name is sent only when the
     * password is empty, and both empty send an empty query.
     */
    suspend fun setWifiInfo(name: String, password: String) =
        sendCommandAsync(
            "setwifi.cgi",
            if (password.isNotEmpty()) "-wifikey=$password" else if (name.isNotEmpty()) "-wifissid=$name" else ""
        )

    fun getWifiInfoSync() = sendCommand("getwifi.cgi")

    suspend fun getParameterList(mode: String) =
        sendCommandAsync("getprimarymenuitem.cgi", "-workmode=$mode")

    fun getParameterListSync(mode: String) = sendCommand("getprimarymenuitem.cgi", "-workmode=$mode")

    /**
     * A failure gives an empty list; a successful reply without capability gives one empty string.
     */
    suspend fun getParameterItems(mode: String, name: String): List<String> =
        getRequestParams(
            mode,
            name,
            "getcamparamcapability.cgi",
            "getcommparamcapability.cgi"
        ).let {
            sendCommandAsync(it.first, it.second).takeIf { it.success }?.attr("capability")
                ?.split(",") ?: listOf()
        }

    fun getParameterItemsSync(mode: String, name: String): List<String> =
        getRequestParams(
            mode,
            name,
            "getcamparamcapability.cgi",
            "getcommparamcapability.cgi"
        ).let {
            sendCommand(it.first, it.second).takeIf { it.success }?.attr("capability")
                ?.split(",") ?: listOf()
        }

    /**
     * Chooses the CGI by mode alone, so a non-empty mode always uses getcamparam.cgi;
     * getParameterValueSync routes through getRequestParams instead.
     */
    suspend fun getParameterValue(mode: String = "", name: String): String =
        if (mode.isNotEmpty()) {
            sendCommandAsync("getcamparam.cgi", "-workmode=$mode&-type=$name")
        } else {
            sendCommandAsync("getcommparam.cgi", "-type=$name")
        }.attr("value")

    suspend fun getParameterValueMenu(mode: String = "", name: String): Response =
        if (mode.isNotEmpty()) {
            sendCommandAsync("getcamparamcapability.cgi", "-workmode=$mode&-type=$name")
        } else {
            sendCommandAsync("getcommparamcapability.cgi", "-type=$name")
        }

    fun getParameterValueSync(
        mode: String,
        name: String
    ): String =
        getRequestParams(mode, name, "getcamparam.cgi", "getcommparam.cgi").let {
            sendCommand(it.first, it.second)
        }.attr("value")

    suspend fun setParameterValue(
        mode: String = "",
        name: String,
        value: String
    ): Response =
        if (mode.isNotEmpty()) {
            sendCommandAsync("setcamparam.cgi", "-workmode=$mode&-type=$name&-value=$value")
        } else {
            sendCommandAsync("setcommparam.cgi", "-type=$name&-value=$value")
        }

    fun setParameterValueSync(
        mode: String,
        name: String,
        value: String
    ): Response =
        getRequestParams(mode, name, "setcamparam.cgi", "setcommparam.cgi").let {
            // Appends the value to the query chosen by getRequestParams, e.g.
            // -workmode=NORM_REC&-type=FLIP&-value=x.
            sendCommand(it.first, "${it.second}&-value=$value")
        }

    /**
     * Uses the camera CGI when name matches isCamParam or mode is empty, and the common CGI
     * otherwise. For example, (NORM_REC, FLIP) gives -workmode=NORM_REC&-type=FLIP, (NORM_REC,
     * GPS) gives -type=GPS, and an empty mode sends -workmode=&-type=name.
     */
    private fun getRequestParams(
        mode: String,
        name: String,
        camparamCgi: String,
        commparamCgi: String
    ): Pair<String, String> =
        when {
            isCamParam(name) || mode.isEmpty() -> {
                camparamCgi to "-workmode=$mode&-type=$name"
            }

            else -> {
                commparamCgi to "-type=$name"
            }
        }

    suspend fun getWorkMode() = sendCommandAsync("getworkmode.cgi").attr("workmode")

    fun getWorkModeSync() = sendCommand("getworkmode.cgi").attr("workmode")

    suspend fun setWorkMode(mode: String): Response =
        sendCommandAsync("setworkmode.cgi", "-workmode=$mode")

    /**
     * Until this is called, getLiveUrl and getVideoPreviewUrl return an empty string.
     */
    fun setLiveViewChannel(channel: String) {
        liveViewUrl = "$LIVE_VIEW_URI$channel"
    }

    fun getVideoPreviewUrl() = liveViewUrl

    suspend fun getAllWorkMode() = sendCommandAsync("getallworkmode.cgi")

    /**
     * Returns null unless the reply succeeded; running and emrrecord become true only for the text
     * true, ignoring case.
     */
    suspend fun getDeviceState(): DeviceState? =
        sendCommandAsync("getworkstate.cgi").takeIf { it.success }?.run {
            DeviceState(attr("workmode"), attrBool("running"), attrBool("emrrecord"))
        }

    /**
     * Returns true only when camnum is exactly the text 2.
     */
    suspend fun hasDoubleCam(): Boolean = sendCommandAsync("getcamnum.cgi").attr("camnum") == "2"

    suspend fun switchCam(): Response = sendCommandAsync("voswitch.cgi")

    suspend fun getPreviewVideoChannel(id: String): String =
        sendCommandAsync("getcamchnl.cgi", "-camid=$id").attr("camchnl")

    suspend fun getCamnum() = sendCommandAsync("getcamnum.cgi").attr("camnum")

    /**
     * 停止录制
     *
     * @return 是否停止成功
     */
    suspend fun checkStopWorking(): Boolean {
        // Sends stop only when the camera reports NORM_REC mode and running; any other state, or a
        // failed state query, returns false without a request.
        var result = false
        val state = getDeviceState()
        if (state?.mode == HI_WORK_MODE_VIDEO && state.working) {
            result = record(false).success
        }
        return result
    }

    suspend fun getMediaFileDirectory() = sendCommandAsync("getdircapability.cgi")

    suspend fun getMediaFiles(dir: String, startNum: Int, endNum: Int): Response =
        sendCommandAsync("getdirfilelist.cgi", arrayOf("-dir=$dir", "-start=$startNum", "-end=$endNum"))

    suspend fun getMediaFiles2(fileDir: String,startCount: String = "", endCount: String = ""): List<Media> =
        try {
            // Builds the query string itself and parses the list with
            // HiSiMediaFileResponseConverter; empty start and end values are still sent as
            // -start=&-end=.
            httpProtocol.getAsyncHaiSi(url, "getdirfilelist.cgi?&-dir=${fileDir}&-start=${startCount}&-end=${endCount}", HiSiMediaFileResponseConverter("http://$API_HOST_IP_HISI", true)).await()
        } catch (e: Exception) {
            e.printStackTrace()
            // On exception this returns the converter's result for null, which is an empty list.
            HiSiMediaFileResponseConverter("http://$API_HOST_IP_HISI", true).onConvert(null)
        }

    suspend fun getMediaFilesNoConvert(
        startNum: Int,
        endNum: Int,
        dir: String
    ): okhttp3.Response =
        sendCommandNoConverterAsync(
            "getdirfilelist.cgi",
            arrayOf("-dir=$dir", "-start=$startNum", "-end=$endNum")
        )

    /**
     * Returns 0 when count is missing, non-numeric or the reply failed.
     */
    suspend fun getMediaFilesSize(dir: String) =
        sendCommandAsync("getdirfilecount.cgi", "-dir=$dir").attrInt("count", 0)

    suspend fun deleteFile(path: String): Response =
        sendCommandAsync("deletefile.cgi", "-name=${formatDelPath(path)}")

    override suspend fun deleteMediaFile(path: String): Boolean {
        return false
    }

    override suspend fun deleteMediaFiles(paths: List<String>): Map<String, Boolean> {
        return mapOf()
    }

    /**
     * 原机删除需要的路径为最简短路径(sub_dir&file_name.jpg)
     */
    private fun formatDelPath(path: String) =
        if (path.startsWith("http")) {
            path.replace("http://$API_HOST_IP_HISI", "").removePrefix("/")
        } else {
            // For a path, every slash becomes '&', e.g. DCIM/MOVIE/x.jpg becomes DCIM&MOVIE&x.jpg.
            path.replace("/", "&")
        }

    /**
     * Holds the result code, an optional error text and the parsed key/value map.
     */
    data class Response(
        val code: Int = CODE_ERROR,
        val errorMsg: String? = null,
        val map: Map<String, String> = emptyMap()
    ) {
        val success = code == CODE_SUCCESS

        /**
         * attr hides values unless success, while attrBool and attrInt read the map regardless of
         * code.
         */
        fun attr(key: String) = if (success) map[key] ?: "" else ""
        fun attrBool(key: String) = map[key]?.toBoolean() ?: false
        fun attrInt(key: String, default: Int) = map[key]?.toIntOrNull() ?: default
    }

    override suspend fun getResolution(mode: String): String {
        return ""
    }

    override fun isPhotoMode(mode: String): Boolean {
        return false
    }
}
