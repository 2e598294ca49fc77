/*
 * Sends commands to a camera over HTTP and turns its replies into app values. It also receives the
 * camera's pushed events and passes them to a listener. Every command is a GET to baseUrl with a
 * query of the form "custom=1&cmd=X", plus an optional "&par=" or "&str=" part. The shared
 * converter turns the reply into a Response, and Response.attr reads a value from between tags.
 * Events flow differently: startCameraEvent opens a CameraEventMessage with this object as
 * listener, and each message goes through onEventMessage and processEvent to the cameraEvent
 * callbacks. queryLiveViewUrl must run first, because until then getLiveViewUrl and getLiveUrl
 * return the empty strings held in the live-view fields.
 */
package m.mifan.acase.ly

import android.util.Log
import java.io.File
import java.net.URLDecoder
import java.text.SimpleDateFormat
import java.util.Locale
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import m.mifan.acase.core.BaseProtocol
import m.mifan.acase.core.CameraEventMessage
import m.mifan.acase.core.HttpProtocol
import m.mifan.acase.core.Media
import m.mifan.acase.core.ProgressRequestListener
import m.mifan.acase.core.SdcardInfo
import m.mifan.acase.core.upload.Callback
import m.mifan.acase.core.upload.ProgressRequestBodyWrapper
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.Request
import okhttp3.RequestBody
import org.jsoup.Jsoup
import org.jsoup.nodes.Document

/**
 * One instance serves one camera address: ip builds the HTTP host and also names the peer of the
 * event connection, and every request goes through the single httpProtocol below.
 */
open class LyProtocol(private val ip: String) : BaseProtocol(),
    CameraEventMessage.EventMessage {

    /**
     * Inside this class processEvent is the only caller of these methods, and each call is skipped
     * while cameraEvent is null.
     */
    interface CameraEvent {
        fun onGpsUpdateState(state: Boolean)
        fun onRecordProtectUpdateState(state: Boolean)
        fun onBatteryLevelChange(level: Int)
        fun onShutterResult(mode: Int, work: Boolean)
        fun onRecordTimeUpdate(time: Int)
        fun onCardInsert()
        fun onCardRemove()
        fun onEmrRecordingChange(isEmr:Boolean)
        fun onCameraNumChange()
        fun onSocketException(message: String)
    }

    /**其他事件回调*/
    var cameraEvent: CameraEvent? = null
    /**
     * Shared by every request method in this class; release() releases it, so requests made after
     * release go through a released HttpProtocol.
     */
    private val httpProtocol = HttpProtocol(true)
    /**
     * Passed to LyMediaFileResponseConverter so that media entries can be built against the camera
     * host.
     */
    private val host = "http://$ip"
    /**
     * The trailing slash matters: command URLs are baseUrl plus an optional file path, and the
     * delete methods replace this exact prefix with a drive prefix.
     */
    private val baseUrl = "$host/"
    /**
     * Used for every request that returns a plain Response, so that all those replies are parsed
     * the same way.
     */
    private val converter = LyApiResponseConverter()
    /**
     * Null until startCameraEvent runs, and set back to null by stopCameraEvent so that the next
     * start creates a new connection.
     */
    private var cameraEventMessage: CameraEventMessage? = null

    /**
     * Both links stay empty until queryLiveViewUrl fills them; getLiveViewUrl returns them
     * unchanged.
     */
    private var liveViewUrlVideo = ""
    private var liveViewUrlPhoto = ""


    /**
     * Reuses an existing connection by calling connectTo on it again; otherwise it creates one to
     * port 3333 with this object as the event listener, stores it, and then connects.
     */
    suspend fun startCameraEvent() {
        cameraEventMessage?.run {
            connectTo()
        } ?: let {
            cameraEventMessage = CameraEventMessage(ip, 3333, this)
            cameraEventMessage!!.connectTo()
        }
    }

    /**
     * Disconnects first and then drops the reference, so a later startCameraEvent builds a new
     * CameraEventMessage and does not reconnect the old one.
     */
    suspend fun stopCameraEvent() {
        cameraEventMessage?.disconnect()
        cameraEventMessage = null
    }

    /**查询实时流链接*/
    suspend fun queryLiveViewUrl() {
        // The first element of the pair goes to the video link and the second to the photo link,
        // matching the order returned by getSupportLiveViewUrl.
        getSupportLiveViewUrl().also {
            liveViewUrlVideo = it.first
            liveViewUrlPhoto = it.second
        }
    }

    /**
     * The photo test runs first. For example "0" gives the photo link, a video mode gives the
     * video link, and a non-numeric mode such as "x" gives "".
     */
    fun getLiveViewUrl(workMode: String): String {
        return when {
            isPhotoMode(workMode) -> liveViewUrlPhoto
            isVideoMode(workMode) -> liveViewUrlVideo
            else -> ""
        }
    }

    /**
     * The mode is parsed as an integer; a non-numeric string becomes null, which matches none of
     * the three constants, so the result is false.
     */
    fun isVideoMode(mode: String): Boolean {
        return (mode.toIntOrNull().let {
            it == LY_WORK_MODE_VIDEO || it == LY_WORK_MODE_VIDEO_SLOW
        } || mode.toIntOrNull().let {
            it == LY_WORK_MODE_VIDEO_TIMELAPSE
        })
    }

    /**
     * An exact string match, so "0", "4" and "6" count but forms such as "00" or " 0" do not.
     */
    override fun isPhotoMode(mode: String): Boolean {
        return when (mode) {
            "0" ,"4",   "6" -> true
            else -> false
        }
    }

    override fun release() {
        httpProtocol.release()
    }

    override fun isResolutionParameter(name: String): Boolean {
        TODO("Not yet implemented")
    }

    /**
     * success is true only when code is 0, and the payload is exposed unchanged as data.
     */
    class Result<T : Any>(val code: Int = 0, private val d: T) {
        val success = code == 0
        val data = d
    }

    /**
     * success is fixed from code when the object is built; errorMsg is mutable and holds exception
     * text for failed requests.
     */
    class Response(val content: String, val code: Int = 0, var errorMsg: String = "") {

        val success = code == 0

        /**
         * Gives "" for a failed response. Otherwise it takes the text between "<name>" and
         * "</name>", and when the content holds a CDATA marker that text is narrowed again between
         * "![CDATA[" and "]]".
         */
        fun attr(name: String): String {
            return if (!success) "" else {
                if (content.contains("![CDATA[")) content.sub("<$name>", "</$name>").sub("![CDATA[", "]]")
                else content.sub("<$name>", "</$name>")
            }
        }

        override fun toString(): String {
            return "Response(content='$content', code=$code, errorMsg='$errorMsg', success=$success)"
        }
    }

    /**
     * Splits content at newlines and reads each line on its own. The text between "<" and ">"
     * becomes the name and the text between ">" and "<" becomes the value. Lines with an empty
     * name are dropped, and names that repeat are all kept in order.
     */
    class Element(val content: String) {

        data class Attr(val name: String, val value: String)

        val attrs = mutableListOf<Attr>()

        init {
            if (content.isNotEmpty()) {
                content.split("\\n".toRegex()).forEach {
                    var name = it.sub("<", ">")
                    if (name.isNotEmpty()) {
                        attrs.add(Attr(name, it.sub(">", "<")))
                    }
                }
            }
        }

        override fun toString(): String {
            return attrs.joinToString()
        }

        /**
         * Returns the value of the first attribute with this name, or "" when none matches.
         */
        fun attr(name: String): String {
            if (attrs.isEmpty()) return ""
            return attrs.firstOrNull {
                it.name == name
            }?.value ?: ""
        }

        /**
         * Returns every attribute with this name in document order, for example repeated entries
         * whose matching must not keep only the first.
         */
        fun attrs(name: String): List<Attr> {
            if (attrs.isEmpty()) return listOf()
            return attrs.filter {
                it.name == name
            }
        }
    }

    /**是否开启了gps*/
    suspend fun checkGpsEnable(): Boolean {
        // Two requests run in sequence. The parameter stored under key "8003" is read from the
        // full parameter list, with a missing or empty value treated as "0". Then command 8004 is
        // sent, and both values must be "1".
        val cameraParams = getParameterValues().data
        val gpsResult = cameraParams["8003"].let{
                if (it.isNullOrEmpty()) {
                    "0"
                } else {
                    it
                }
            }.equals("1")
        // A failed request makes attr return "", so the result is false and not an error.
        val gpsStatus = asyncSendCommandWith(8004).attr("Value").equals("1")
        return gpsResult && gpsStatus
    }

    /**是否支持记录保护*/
    suspend fun checkProtectEnable(): Boolean {
        // A failed request makes attr return "", so this method returns false instead of throwing.
        return asyncSendCommandWith(8008).attr("Value").equals("1")
    }

    /**发送心跳指令*/
    fun sendHeartMessage(): Unit {
        // Blocks the calling thread and discards the reply, so a failed request goes unnoticed
        // here.
        sendCommandWith(3016)
    }

    fun sendSaveMenuMessage(): Unit {
        sendCommandWith(CMD_SAVE_MENU)
    }

    suspend fun sendSaveMenuMessageAsync() {
        asyncSendCommandWith(CMD_SAVE_MENU)
    }

    /**检测停车监控开启状态*/
    suspend fun checkStopCarEnable(): Boolean {
        // Fetches the full parameter map and the version. The lower-cased version prefix then
        // picks the key: "k2" reads "3042", "ik5" reads "8309", and any other version, including
        // "" from a failed request, gives false.
        val cameraParams = getParameterValues().data
        val version = getVersion()
        Log.d("123->", "机器类型=$version")
        if (version.lowercase(Locale.getDefault())
                .startsWith("k2")
        ) {
            return (cameraParams["3042"] ?: "").equals("1")
        } else {
            if (version.lowercase(Locale.getDefault()).startsWith("ik5")) {
                return (cameraParams["8309"] ?: "").equals("1")
            }
        }
        return false
    }

    /**异步发送指令*/
    suspend fun asyncSendCommandWith(
        cmd: Any,
        par: Any? = null,
        str: String? = null
    ): Response {
        // par takes priority over str, and both are inserted without URL encoding. For example,
        // cmd 3001 with par 2 gives "custom=1&cmd=3001&par=2".
        val args = if (par != null) "&par=$par"
        else if (str != null) "&str=$str"
        else ""
        try {
            // Any exception is turned into Response("", -1, text), so callers only check success
            // and never need to catch.
            return httpProtocol.getAsync("$baseUrl", "custom=1&cmd=$cmd" + args, converter)
                .await()
        } catch (e: Exception) {
            println("custom=1&cmd=$cmd$args  Exception=$e")
            e.printStackTrace()
            return Response("", -1, e.toString())
        }
    }

    /**异步发送指令 快速*/
    suspend fun asyncQuickSendCommandWith(
        cmd: Any,
        par: Any? = null,
        str: String? = null
    ): Response {
        // Builds the query the same way as asyncSendCommandWith, but goes through getQuickAsync;
        // failures still come back as code -1.
        val args = if (par != null) "&par=$par"
        else if (str != null) "&str=$str"
        else ""
        try {
            return httpProtocol.getQuickAsync("$baseUrl", "custom=1&cmd=$cmd" + args, converter)
                .await()
        } catch (e: Exception) {
            println("custom=1&cmd=$cmd$args  Exception=$e")
            e.printStackTrace()
            return Response("", -1, e.toString())
        }
    }

    /**同步发送指令 阻塞*/
    fun sendCommandWith(
        cmd: Int,
        par: String? = null,
        str: String? = null
    ): Response {
        // Same query format as the suspend variants, but blocking: httpProtocol.get runs on the
        // calling thread.
        val args = if (par != null) "&par=$par"
        else if (str != null) "&str=$str"
        else ""
        return try {
            // The inner return leaves the method directly; on an exception the method returns a
            // code -1 Response holding the exception text.
            return httpProtocol.get("$baseUrl", "custom=1&cmd=$cmd" + args, converter)
        } catch (e: Exception) {
            println("custom=1&cmd=$cmd$args  Exception=$e")
            println(e)
            e.printStackTrace()
            return Response("", -1, e.toString())
        }
    }

    /**
     * Blocking variant with a caller-supplied converter. On failure the converter is called with
     * null, so every converter passed here must handle a null body.
     */
    fun <T> sendCommandWith(
        cmd: Int,
        par: String? = null,
        str: String? = null,
        converter: HttpProtocol.Converter<T>
    ): T {
        val args = if (par != null) "&par=$par"
        else if (str != null) "&str=$str"
        else ""
        return try {
            return httpProtocol.get("$baseUrl", "custom=1&cmd=$cmd" + args, converter)
        } catch (e: Exception) {
            println("custom=1&cmd=$cmd$args  Exception=$e")
            println(e)
            e.printStackTrace()
            return converter.onConvert(null)
        }
    }

    /**异步指令*/
    suspend fun <T> asyncSendCommand(
        cmd: Int, query: Array<String>,
        converter: (Document?) -> T
    ): T {
        // 将返回内容解析为 Document 后交给 converter
        val convert = object : HttpProtocol.Converter<T> {
            // A null body is passed on as a null Document, so converter also has to handle null.
            override fun onConvert(string: String?): T {
                return converter(string?.let { Jsoup.parse(it) })
            }
        }
        // Each entry of query is expected to be a complete "key=value" string. For example, cmd
        // 3015 with ["par=1"] gives "cmd=3015&par=1", and an empty array gives "cmd=3015".
        val args = query.run {
            if (isEmpty()) "cmd=$cmd"
            else "cmd=$cmd&${query.joinToString("&")}"
        }
        try {
            return httpProtocol.getAsync("$baseUrl", "custom=1&$args", convert).await()
        } catch (e: Exception) {
            e.printStackTrace()
            // On any exception the caller's converter gets null instead of the exception, so the
            // failure is only visible in the converted value.
            return converter(null)
        }
    }

    /**异步指令*/
    suspend fun <T> asyncSendCommandWith(
        cmd: Any,
        par: Any? = null,
        str: Any? = null,
        converter: HttpProtocol.Converter<T>
    ): T {
        // Same argument rules as the Response variant, except that str may be any type and is
        // added through its toString.
        val args = if (par != null) "&par=$par"
        else if (str != null) "&str=$str"
        else ""
        try {
            return httpProtocol.getAsync("$baseUrl", "custom=1&cmd=$cmd" + args, converter)
                .await()
        } catch (e: Exception) {
            println("custom=1&cmd=$cmd$args  Exception=$e")
            println(e)
            e.printStackTrace()
            return converter.onConvert(null)
        }
    }

    /**异步指令*/
    suspend fun <T> asyncSendCommandWith(
        filePath: String,
        cmd: Any,
        par: Any? = null,
        str: Any? = null,
        converter: HttpProtocol.Converter<T>
    ): T {
        // filePath is added after baseUrl, so the command is sent to that file's URL with the
        // usual command query.
        val args = if (par != null) "&par=$par"
        else if (str != null) "&str=$str"
        else ""
        try {
            return httpProtocol.getAsync("$baseUrl$filePath", "custom=1&cmd=$cmd" + args, converter)
                .await()
        } catch (e: Exception) {
            println("custom=1&cmd=$cmd$args  Exception=$e")
            println(e)
            e.printStackTrace()
            return converter.onConvert(null)
        }
    }

    /**获取文件信息*/
    suspend fun getFileInfo(
        filePath: String
    ): String {
        val str = URLDecoder.decode("_", "utf-8")
        val newStr = filePath.replace("_", str)
        // Uses command 4005 against the file's own path, and the shared converter produces a plain
        // Response.
        val result = asyncSendCommandWith(newStr, 4005, null, null, converter)

        return if (result.success) {
            // The first comma-separated field is expected to look like "a:b". The text after its
            // first ":" is returned, so "a:b,c" gives "b". A failed request, or a first field
            // without ":", gives "-1".
            val strs = result.attr("String").split(",")
            strs[0].split(":").getOrNull(1) ?: "-1"
        } else "-1"
    }

    /**异步获取版本名称*/
    suspend fun getVersion(): String {
        // Uses the quick request path; a failed request gives "" rather than an exception.
        val result = asyncQuickSendCommandWith(3012)
        return if (result.success) {
            result.attr("String")
        } else ""
    }

    /**同步获取版本名称*/
    fun getVersionSync(): String {
        // Blocking version of getVersion with the same fallback to "".
        val result = sendCommandWith(3012)
        return if (result.success) {
            result.attr("String")
        } else ""
    }

    /**设置工作模式*/
    suspend fun setWorkMode(mode: Any): Response {
        return asyncSendCommandWith(3001, par = mode)
    }

    /**查询工作模式*/
    suspend fun getWorkMode(): Int {
        // Values 0, 1 and 2 are folded into 1, 4 is mapped to 0, and any other value passes
        // through unchanged. A failed request or a non-numeric Value gives -1; for example "2"
        // gives 1, "4" gives 0 and "5" gives 5.
        val result = asyncSendCommandWith(3037)
        return if (result.success) {
            var data = result.attr("Value").toIntOrNull() ?: -1
            if (data in 0..2) 1
            else {
                if (data == 4) {
                    data = 0
                }
                data
            }
        } else -1
    }

    /**设置功能参数值*/
    open suspend fun setParameterValue(cmd: Any, value: Any): Response {
        // The value is sent as par, so it is added to the URL through its toString.
        return asyncSendCommandWith(cmd, value)
    }

    /**设置功能参数值 Str*/
    suspend fun setParameterValueStr(cmd: Any, value: String): Response {
        // The value is sent as str, which only takes effect when no par is given, and par is
        // always null here.
        return asyncSendCommandWith(cmd, str = value)
    }

    /**查询功能参数值*/
    suspend fun getParameterValue(cmd: Any): Response {
        return asyncSendCommandWith(cmd)
    }

    /**同步查询功能参数值*/
    suspend fun getParameterValueSync(cmd: Int): Response {
        // Although declared suspend, it calls the blocking sendCommandWith and so holds the
        // calling coroutine's thread until the reply arrives.
        return sendCommandWith(cmd)
    }

    /**查询全部功能参数值*/
    suspend fun getParameterValues(): Result<Map<String, String>> {
        // Walks the attributes in order. A "Cmd" sets the pending key, and the next "Status" is
        // stored under that key, after which the key is cleared. A Status with no preceding Cmd is
        // ignored, and a later duplicate key overwrites the earlier value. For example, Cmd 2002
        // followed by Status 1 gives {"2002":"1"}.
        return asyncSendCommandWith(CMD_GET_ALL_SUPPORT_VALUE).let {
            if (it.success) {
                //直接解析
                val map = linkedMapOf<String, String>()
                var key = ""
                it.toElement().attrs.run {
                    forEach { attr ->
                        if (attr.name == "Cmd") key = attr.value
                        else if (attr.name == "Status") {
                            if (key.isNotEmpty()) {
                                map[key] = attr.value
                                key = ""
                            }
                        }
                    }
                }
                // The linked map keeps the camera's order; a failed request gives an empty map but
                // still carries its code.
                Result(it.code, map)
            } else Result(it.code, mapOf())
        }
    }

    /**同步查询全部功能参数值*/
    suspend fun getParameterValuesSync(): Result<Map<String, String>> {
        // Same parsing as getParameterValues, but the request blocks the calling thread.
        return sendCommandWith(CMD_GET_ALL_SUPPORT_VALUE).let {
            if (it.success) {
                //直接解析
                val map = linkedMapOf<String, String>()
                var key = ""
                it.toElement().attrs.run {
                    forEach { attr ->
                        if (attr.name == "Cmd") key = attr.value
                        else if (attr.name == "Status") {
                            if (key.isNotEmpty()) {
                                map[key] = attr.value
                                key = ""
                            }
                        }
                    }
                }
                Result(it.code, map)
            } else Result(it.code, mapOf())


        }
    }


    /**格式化SD卡 "A:\" */
    suspend fun format(id: String):
            Response {

        // The id goes out as par, so the camera receives whatever string the caller supplies.
        return asyncSendCommandWith(3010, id)
    }


    /**格式化SD卡 "A:\" */
    suspend fun format():
            Response {

        return asyncSendCommandWith(3010,1 )
    }



    /**关机*/
    suspend fun shutdown(): Response {
        return asyncSendCommandWith(3007, 4)
    }

    /**恢复出厂设置*/
    suspend fun reset(): Response {
        return asyncSendCommandWith(3011, 1)
    }

    /**设置日期时间*/
    suspend fun setDate(date: Long): Response {
        // SimpleDateFormat uses the default time zone. The date is sent first, and the time is
        // sent only if the date succeeded, so a failed first step returns its Response and the
        // clock is not touched. For example 0L in UTC gives "1970-01-01" and then "00:00:00".
        val ymd = SimpleDateFormat("yyyy-MM-dd").format(date)
        val result = asyncSendCommandWith(3005, str = ymd)
        if (!result.success) {
            return result
        } else {
            val hms = SimpleDateFormat("HH:mm:ss").format(date)
            return asyncSendCommandWith(3006, str = hms)
        }
    }

    /**获取回放文件列表*/
    suspend fun getMediaFiles(
        type: Int = -1
    ): List<Media> {
        // Each request has its own converter holding the type (-1 keeps all): the album's pages
        // ask at the same time.
        val mediaFileConverter = LyMediaFileResponseConverter(host).also { it.type = type }
        // A null from the converter becomes an empty list, so callers always get a list.
        return asyncSendCommandWith(3015, converter = mediaFileConverter) ?: emptyList()
    }

    /**删除文件*/
    override suspend fun deleteMediaFile(path: String): Boolean {
        // Turns a media URL into a camera path on drive A. For example baseUrl + "DCIM/x.mp4"
        // becomes "A:\DCIM\x.mp4"; a path that does not start with baseUrl only has its slashes
        // turned into backslashes.
        return asyncSendCommandWith(
            4003,
            str = path.replace(baseUrl, "A:\\").replace("/", "\\")
        ).success
    }

    /**删除文件*/
    suspend fun deleteMediaFile2(path: String): Boolean {
        // Same conversion as deleteMediaFile, but onto the "B:\" drive prefix.
        return asyncSendCommandWith(
            4003,
            str = path.replace(baseUrl, "B:\\").replace("/", "\\")
        ).success
    }

    override suspend fun deleteMediaFiles(paths: List<String>): Map<String, Boolean> {
        TODO("Not yet implemented")
    }

    /**删除文件*/
    fun syncDeleteMediaFile(path: String): Response {
        // Blocking form of deleteMediaFile that returns the whole Response instead of only
        // success.
        return sendCommandWith(
            4003,
            str = path.replace(baseUrl, "A:\\").replace("/", "\\")
        )
    }

    override suspend fun getResolution(mode:String): String {
        TODO("Not yet implemented")
    }

    /**预览流地址*/
    override suspend fun getLiveUrl(): String {
        // Always resolves mode "1" through getLiveViewUrl, so it returns "" until queryLiveViewUrl
        // has filled the links.
        return getLiveViewUrl("1")
    }

    /**拍照*/
    suspend fun capture(work: Boolean): Response {
        // Sends par 1 when work is true and 0 otherwise.
        return asyncSendCommandWith(1001, if (work) 1 else 0)
    }


    /**触发紧急录像*/
    suspend fun trigger(): Response {
        return asyncSendCommandWith(2017)
    }

    /**触发紧急录像*/
    suspend fun setEmrRecording(): Response {
        return asyncSendCommandWith(2027)
    }

    /**录像*/
    suspend fun record(work: Boolean): Response {
        // Sends par 1 when work is true and 0 otherwise, through command 2001.
        return asyncSendCommandWith(2001, if (work) 1 else 0)
    }

    /**查询sdcard状态*/
    suspend fun hasSdcard(): Boolean {
        val result = asyncSendCommandWith(CMD_GET_CARD_STATE)
        // Only a Value of exactly "0" counts as no card. A missing Value reads as "", which counts
        // as a card present, while a failed request gives false.
        return result.success && result.attr("Value") != "0"
    }

    suspend fun getSDCardEMMC(): SDCardEMMCWrapper {
        // The reply is parsed by a dedicated converter instead of the shared Response converter.
        return asyncSendCommandWith(8018, converter = LySDCardEMMCResponseConverter())
    }
    suspend fun switchEMMCCard(type:Int): Boolean {
        // The type goes out as par, and only success is reported back.
        val result = asyncSendCommandWith(8019,type)
        return result.success
    }

    /**查询紧急录像状态*/
    suspend fun isEMRRecording(): Boolean {
        println("isEMRRecording 2028 star")
        val result = asyncSendCommandWith(2028)
        println("isEMRRecording 2028 end")
        // True only when the request succeeds and Value is exactly "1".
        return result.success && result.attr("Value") == "1"
    }

    /**查询sdcard状态*/
    suspend fun getCardState(): Int {
        val result = asyncSendCommandWith(CMD_GET_CARD_STATE)
        return if (result.success) {
            // A failed request and a non-numeric Value both give 0, so callers cannot tell them
            // apart from a real 0 state.
            result.attr("Value").toIntOrNull() ?: 0
        } else 0
    }

    /**同步查询sdcard状态*/
    fun getCardStateSync(): Int {
        val result = sendCommandWith(CMD_GET_CARD_STATE)
        return if (result.success) {
            result.attr("Value").toIntOrNull() ?: 0
        } else 0
    }

    /**查询可以空间*/
    suspend fun getSdcardFreeSpace(): SdcardInfo {
        // Expects String in the form "total|remain". used is total minus remain, and all three are
        // divided by 1000 before narrowing to Int. For example "8000000|3000000" gives
        // SdcardInfo(1, 5000, 3000, 8000). Any other shape, a failed request or an exception gives
        // all zeros.
        val response = asyncSendCommandWith(CMD_GET_SDCARD_FREE_SPACE)
        if (!response.success) {
            return SdcardInfo(1, 0, 0, 0)
        } else {
            return try {
                val getValue = response.attr("String")
                println("=============getValue=$getValue")
                val values = getValue.split("|")
                if (values.size == 2) {
                    val total = values[0].toLongOrNull() ?: 0
                    val remain = values[1].toLongOrNull() ?: 0
                    val used = total - remain
                    SdcardInfo(
                        1,
                        (used.div(1000)).toInt(),
                        (remain.div(1000)).toInt(),
                        (total.div(1000)).toInt()
                    ).also {
                        // formatBean receives the raw values before the division by 1000.
                        it.formatBean(total, remain, used)
                    }
                } else {
                    SdcardInfo(1, 0, 0, 0)
                }
            } catch (e: Exception) {
                e.printStackTrace()
                SdcardInfo(1, 0, 0, 0)
            }
        }
    }

    /**同步查询可以空间*/
    fun getSdcardFreeSpaceSync(): Long {
        // Reads "Value" as a Long; a failed request or an unparsable value gives 0.
        val result = sendCommandWith(CMD_GET_SDCARD_FREE_SPACE)
        return if (result.success) {
            return result.attr("Value").toLongOrNull() ?: 0
        } else 0
    }

    /**查询录像时长*/
    suspend fun getRecordTime(): Int {
        // A failed request and a non-numeric Value both give 0.
        val result = asyncSendCommandWith(2016)
        return if (result.success) {
            result.attr("Value").toIntOrNull() ?: 0
        } else 0
    }

    suspend fun switchCamera(id: Int): Response {
        return asyncSendCommandWith(3028, id)
    }


    /**设置照片分辨率*/
    suspend fun setCameraImageSize(sizeType: Int): Response {
        return asyncSendCommandWith(CMD_PHOTO_RESOLUTION, sizeType)
    }

    /**是否支持指令*/
    suspend fun isSupportCmd(cmd: Any
    ): Boolean {
        // A plain substring test on the raw reply, so any occurrence of the command's digits
        // counts; for example asking for 30 also matches a listed 3001.
        val result = asyncSendCommandWith(3002)
        return if (result.success) {
            result.content.contains("$cmd")
        } else false
    }

    /**获取WIFI信息 ssid passwords*/
    suspend fun getWifiInfo():
        Pair<String, String> {
        val result = asyncSendCommandWith(CMD_GET_WIFI_INFO)
        return if (result.success) {
            // On failure both parts are "", so an empty SSID can also mean the request failed.
            result.attr("SSID") to result.attr("PASSPHRASE")
        } else "" to ""
    }

    /**同步获取WIFI信息 ssid passwords*/
    fun getWifiInfoSync():
        Pair<String, String> {
        val result = sendCommandWith(CMD_GET_WIFI_INFO)
        return if (result.success) {
            result.attr("SSID") to result.attr("PASSPHRASE")
        } else "" to ""
    }

    /**设置wifi ssid和passwords*/
    suspend fun setWifi(ssid: String, password: String): Response {
        // Both length limits are checked before any request is sent; a value that is too long
        // returns code -1 with an empty errorMsg.
        if (ssid.length > 32) {
            log("wifi ssid 长度不能超过32")
            return Response("", -1)
        }
        if (password.length > 26) {
            log("wifi password 长度不能超过26")
            return Response("", -1)
        }

        // SSID and password travel together as one "ssid:password" str. After success the settings
        // are saved with CMD_SAVE_MENU, and that save's Response is the one returned.
        var result =
            asyncSendCommandWith(CMD_SET_WIFI_SSID_PASS, str = "$ssid:$password")
        if (!result.success) {
            return result
        } else {
            return asyncSendCommandWith(CMD_SAVE_MENU)
        }
    }

    /**设置wifi ssid*/
    suspend fun setWifiSSID(ssid: String): Response {
        if (ssid.length > 32) {
            log("wifi ssid 长度不能超过32")
            return Response("", -1)
        }

        // Sets the SSID and then saves; if setting fails, the save is skipped and the failed
        // Response is returned.
        var result =
            asyncSendCommandWith(CMD_SET_WIFI_SSID, str = ssid)
        if (!result.success) {
            return result
        } else {
            return asyncSendCommandWith(CMD_SAVE_MENU)
        }
    }

    /**设置wifi passwords*/
    suspend fun setWifiPassword(password: String): Response {
        if (password.length > 26) {
            log("wifi password 长度不能超过26")
            return Response("", -1)
        }

        // Sets the password and then saves; if setting fails, the save is skipped and the failed
        // Response is returned.
        var result =
            asyncSendCommandWith(CMD_SET_WIFI_PASS, str = password)
        if (!result.success) {
            return result
        } else {
            return asyncSendCommandWith(CMD_SAVE_MENU)
        }
    }

    /**查询全部设置菜单*/
    suspend fun getSettingMenu():
            Map<String, LyMenuItem> {
        // Asks for every menu by passing str "all"; the result is keyed by the strings that the
        // menu converter produces.
        return asyncSendCommandWith(
            CMD_GET_SETTING_MENU,
            str = "all",
            converter = LyMenuResponseConverter()
        )
    }

    /**恢复快捷菜单*/
    suspend fun resetShortcutMenu():
            Boolean {
        return asyncSendCommandWith(CMD_RESET_SHORTCUT_MENU).success
    }

    /**查询全部分辨率*/
    fun getAllSupportResolution():
            List<LyResItem> {
        // Blocking request parsed by the resolution converter.
        return sendCommandWith(CMD_GET_RESOLUTION, converter = LyResolutionResponseConverter())
    }

    /**查询实时预览链接地址*/
    suspend fun getSupportLiveViewUrl():
            Pair<String, String> {
        // Each link falls back to its constant on its own, so a reply with only a video link still
        // gets LY_URL_PHOTO for photos; a failed request gives both constants.
        val response = asyncSendCommandWith(2019)
        println("getSupportLiveViewUrl=$response")
        return if (response.success) {
            val videoLink = response.attr("MovieLiveViewLink")
            val photoLink = response.attr("PhotoLiveViewLink")

            (if (videoLink.isEmpty()) {
                LY_URL_VIDEO
            } else videoLink) to

                    (if (photoLink.isEmpty()) LY_URL_PHOTO else
                        photoLink)

        } else LY_URL_VIDEO to LY_URL_PHOTO
    }

    /**查询全部照片分辨率*/
    suspend fun getAllSupportPhotoResolution():
            LyMenuItem {
        // Fetches the whole menu each time and picks the entry under "1002"; if the entry is
        // missing, an empty LyMenuItem is returned instead of null.
        return  getSettingMenu().get("1002")
            ?: LyMenuItem()
    }

    /**查询全部视频分辨率*/
    suspend fun getAllSupportVideoResolution():
            LyMenuItem {
        // Fetches the whole menu each time and picks the entry under "2002", with the same
        // empty-item fallback.
        return  getSettingMenu().get("2002")
            ?: LyMenuItem()
    }


    /**
     * Messages containing "processException" are not parsed as events; the text after their last
     * ":" goes to onSocketException. For example "processException:timeout" passes "timeout". All
     * other messages, including null, go through the converter's getCmd and getStatus.
     */
    private fun processEvent(data: String?) {
        if (data != null && data.contains("processException")) {
            cameraEvent?.onSocketException(data.split(":").last())
        } else {
            val cmd = LyApiResponseConverter.getCmd(data)
            val value = LyApiResponseConverter.getStatus(data)
            log("processEvent:cmd=$cmd , status=$value")
            when (cmd) {
                CAMERA_ACTION_NOTIFICATION -> {
                    // The checks under this branch are independent ifs, not else-ifs, so one
                    // status can fire more than one callback if the constants share a value.
                    if (value == NOTIFICATION_RECORD_START || value == NOTIFICATION_RECORD_STOP) {
                        cameraEvent?.onShutterResult(1, value == NOTIFICATION_RECORD_START)
                    }

                    if (value == NOTIFICATION_SENSOR_NUM_CHANGE) cameraEvent?.onCameraNumChange()
                    if (value == NOTIFICATION_CARD_INSERT_START) cameraEvent?.onCardInsert()
                    if (value == NOTIFICATION_CARD_REMOVE_START) cameraEvent?.onCardRemove()
                    if (value == NOTIFICATION_RECORD_EMR) cameraEvent?.onEmrRecordingChange(true)
                    if (value == NOTIFICATION_RECORD_NORMAL) cameraEvent?.onEmrRecordingChange(false)
                    if (value == NOTIFICATION_RECORD_PROTECT_OPEN_START) cameraEvent?.onRecordProtectUpdateState(true)
                    if (value == NOTIFICATION_RECORD_PROTECT_CLOSE_START) cameraEvent?.onRecordProtectUpdateState(false)
                }
                NOTIFICATION_BATTERY_CHANGE -> {
                    // For this command the parsed status value itself is the battery level.
                    cameraEvent?.onBatteryLevelChange(value)
                }

                RECORD_TIME_NOTIFICATION -> {
                    // For this command the parsed status value is passed on as the recording time.
                    cameraEvent?.onRecordTimeUpdate(value)
                }
            }
        }

    }

    /**
     * Entry point for CameraEventMessage, which calls it with this object as its listener.
     */
    override fun onEventMessage(data: String?) {
        processEvent(data)
    }

    /**查询电池电量*/
    suspend fun getBatteryInfo(): Result<Int> {
        // A failed request or a non-numeric Value gives -1, while the code still carries the
        // request's own result.
        return asyncSendCommandWith(3019).let{
            if(it.success){
                Result(it.code,it.attr("Value").toIntOrNull()?:-1)
            }else{
                Result(it.code,-1)
            }
        }
    }

    suspend fun uploadFirmware(
        file: File,
        name: String?,
        callback: Callback?
    ): Response {
        // Sends the file as one multipart part named "filename" to the fixed address
        // API_HOST_IP_LY. When a callback is given, the body is wrapped so that progress can be
        // reported.
        val MEDIA_TYPE = "application/octet-stream".toMediaTypeOrNull()
        val built = MultipartBody.Builder()
            .setType(MultipartBody.FORM)
            .addFormDataPart(
                "filename",
                name,
                RequestBody.create(MEDIA_TYPE, file)
            )
            .build()
        val request = Request.Builder()
            .url("http://$API_HOST_IP_LY")
            .post(if (callback != null) ProgressRequestBodyWrapper(built, callback) else built)
            .build()

        // LyNoConverter turns the reply into a Response; exceptions from the post are not caught
        // here and reach the caller.
        return httpProtocol.postAsync(request,LyNoConverter()).await()
    }


    suspend fun uploadFile(
        uploadUrl: String?,
        file: File,
        name: String?,
        callback: Callback?
    ): Response {
        // Same multipart form as uploadFirmware but with the part named "fileName". A null
        // uploadUrl falls back to the default host with a trailing slash.
        val MEDIA_TYPE = "application/octet-stream".toMediaTypeOrNull()
        val built = MultipartBody.Builder()
            .setType(MultipartBody.FORM)
            .addFormDataPart(
                "fileName",
                name,
                RequestBody.create(MEDIA_TYPE, file)
            )
            .build()
        val request = Request.Builder()
            .url(if (uploadUrl == null) "http://$API_HOST_IP_LY/" else uploadUrl)
            .post(built)
            .build()

        // Exceptions are not caught here, so the caller must handle a failed upload.
        return httpProtocol.uploadPostAsync(request,LyNoConverter()).await()
    }

    /**异步发送指令 带超时*/
    suspend fun asyncSendCommandWithTimeout(
        cmd: Any,
        par: Any? = null,
        str: String? = null, timeout: Int
    ): Response {
        // Builds the query like asyncSendCommandWith but has no try/catch, so timeouts and other
        // failures reach the caller as exceptions instead of a code -1 Response.
        val args = if (par != null) "&par=$par"
        else if (str != null) "&str=$str"
        else ""
        return httpProtocol.getAsyncWithTimeout(
            "$baseUrl",
            "custom=1&cmd=$cmd" + args, timeout, converter
        ).await()
    }

    /**获取相机的产品名称、版本号*/
    suspend fun getEDogVersion(): Pair<String, String> {
        // Sends the same command as getVersion but reads Product and Edog_Ver. Edog_Ver is kept
        // only if it parses as an Int, so "12" stays "12" while "1.2" or "" gives "0"; product is
        // returned either way.
        val result = asyncSendCommandWith(3012)
        val edogVersion =  result.attr("Edog_Ver")
        val product =  result.attr("Product")

        try {
            Integer.parseInt(edogVersion)
            return  product to edogVersion
        }catch (e:Exception){
            return  product to "0"
        }

    }
    /**获取相机的产品名称、版本号*/
    fun getEDogVersionSync(): Pair<String, String> {
        // Blocking form of getEDogVersion with the same rule of falling back to "0".
        val result = sendCommandWith(3012)
        val edogVersion =  result.attr("Edog_Ver")
        val product =  result.attr("Product")

        try {
            Integer.parseInt(edogVersion)
            return  product to edogVersion
        }catch (e:Exception){
            return  product to "0"
        }

    }

    fun getEDogInfo(): Response {
        // Returns the unparsed reply to command 3012, so callers read attributes from it
        // themselves.
        return sendCommandWith(3012)
    }

    /**查询固件信息*/
    suspend fun getFWInfo():
            Response {
        return asyncSendCommandWith(3012)
    }


    /**查询上传地址*/
    suspend fun getUploadUrl():
            Response {
        // The try/catch wraps a call that already turns exceptions into a code -1 Response, so
        // this catch only adds another fallback.
        try {
            return asyncSendCommandWith(3040)
        }catch (e:Exception){
            e.printStackTrace()
            return Response("",-1)
        }
    }



    /**查询固件上传地址*/
    suspend fun getFWUploadUrl(size:Int, fileName:String, id:Int):
            Response {
        try {
            // Fields are joined with "-"; for example size 1024, name "fw.bin" and id 3 give
            // "1024-fw.bin-3", sent as str.
            val uploadInfo = "$size-$fileName-$id"
            return asyncSendCommandWith(3026,null,uploadInfo)
        }catch (e:Exception){
            e.printStackTrace()
            return Response("",-1)
        }
    }

    /**查询文件上传结果*/
    suspend fun uploadFileResult():
            Pair<Int, String> {
        val result = asyncSendCommandWith(3027)
        // A failed request or a non-numeric Status is mapped to 404, which falls into the "Unknown
        // error" case below.
        val error =  if (result.success) {
            result.attr("Status").toIntOrNull() ?: 404
        } else 404

        return when (error) {
            0 -> error to "upload file ok"
            -1 -> error to "upload file fail because of file exist"
            -2 -> error to "receive data has some error"
            -3 -> error to "write file has some error"
            -4 -> error to "file name is empty"
            else -> error to "Unknown error"
        }
    }

    /**
     * 上传文件
     * @param uploadUrl
     * @param file
     * @param name
     * @param listener
     */
    suspend fun uploadFwFile(
        uploadUrl: String?,
        file: File,
        name: String?,
        listener: ProgressRequestListener?
    ):String {

        // Filled exactly once: with the body text on success, or with the exception text on
        // failure, so callers cannot tell them apart by type.
        val result = CompletableDeferred<String>()

        // 在 IO 线程上传，结果写入 result
        withContext(Dispatchers.IO) {
            try {
                val built = MultipartBody.Builder()
                    .setType(MultipartBody.FORM)
                    .addFormDataPart(
                        "fileName",
                        name,
                        RequestBody.create("application/octet-stream".toMediaTypeOrNull(), file)
                    )
                    .build()
                val request = Request.Builder()
                    .url(uploadUrl ?: "http://$API_HOST_IP_LY/")
                    .post(built)
                    .build()
                // Awaiting inside the IO block means the upload has finished before this block
                // returns.
                result.complete(httpProtocol.uploadPostAsync(request, LyNoConverter()).await().content)
            } catch (e: Exception) {
                e.printStackTrace()
                result.complete(e.toString())
            }
        }

        // result is already complete when the IO block returns, so awaiting here on the Main
        // dispatcher does not suspend for long and only moves the return onto the main thread.
        return withContext(Dispatchers.Main){
            result.await()
        }


    }
}
