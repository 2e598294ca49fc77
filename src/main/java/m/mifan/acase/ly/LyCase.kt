/*
 * Adapts a camera reached through INOVLyProtocol to the shared Case interface. Most overrides pass
 * the call to the protocol and turn its Response.success into a Result or Boolean. A little
 * connection state is kept alongside: card presence, camera index, delete mode and the
 * setting-menu cache. connectTo must run first, because it fills hasSdcard, cameraId,
 * settingMenuCache, camNum and hasEMM, which getDeviceWorkState, switchCamera, checkSdcard and
 * getParameterList later read. Device events arrive through cameraEvent, which init registers on
 * the protocol. Several calls change device state as a side effect: connectTo and
 * getDeviceWorkState start recording, getParameterList stops it, and album listing switches to
 * mode 2.
 */
package m.mifan.acase.ly

import android.content.Context
import android.util.Log
import java.io.File
import java.io.UnsupportedEncodingException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import m.mifan.acase.R
import m.mifan.acase.core.BatteryInfo
import m.mifan.acase.core.CASE_MODE_PHOTO
import m.mifan.acase.core.CASE_MODE_PHOTO_BLURT
import m.mifan.acase.core.CASE_MODE_PHOTO_TIMER
import m.mifan.acase.core.CASE_MODE_VIDEO
import m.mifan.acase.core.CASE_MODE_VIDEO_SLOW
import m.mifan.acase.core.CASE_MODE_VIDEO_TIMELAPSE
import m.mifan.acase.core.Case
import m.mifan.acase.core.Chip
import m.mifan.acase.core.DeviceInfo
import m.mifan.acase.core.LiveViewPlayer
import m.mifan.acase.core.Media
import m.mifan.acase.core.Result
import m.mifan.acase.core.SdcardInfo
import m.mifan.acase.core.WifiInfo
import m.mifan.acase.core.WorkMode
import m.mifan.acase.core.WorkState
import m.mifan.acase.core.fw.FWUpdateStatus
import m.mifan.acase.core.preferences.Preference
import m.mifan.acase.core.upload.Callback
import m.mifan.acase.hisi.DeviceAttr
import m.mifan.acase.ly.innovv.INOVLyProtocol
import m.mifan.acase.mstare.player.IJKPlayerDelegate

const val API_HOST_LY = "192.168.1.254"


class LyCase : Case() {
    override fun getChip(): Chip {
        return Chip.Ly
    }

    init {
        deviceType = DEVICE_TYPE_LY
    }

    /**
     * Only names 1002 and 2002 count as resolution settings. 2002 is also the cmd getParameterList
     * gives its synthetic video-size menu item.
     */
    override fun isResolutionParameter(name: String): Boolean {
        return name == "1002" || name == "2002"
    }

    /**
     * One protocol instance is shared by every call here and by the player delegate from
     * createPlayerDelegate. It is public because the deleteMediaFilesBlock extension calls it
     * directly.
     */
    val protocol: INOVLyProtocol = INOVLyProtocol(
        API_HOST_IP_LY
    )

    /**
     * The two work modes offered to callers, keys 1 and 5. getWorkModeByCase maps any other key
     * back to the key-1 mode.
     */
    private val supportWorkModeList = arrayOf(
        WorkMode(1, "1"),
        WorkMode(5, "0")
    )

    /**
     * Handler for pushed device events once startCameraEvent runs. Only onShutterResult reaches
     * caseEvent; the other callbacks print or do nothing.
     */
    private val cameraEvent = object : LyProtocol.CameraEvent {
        override fun onSocketException(message: String) {

        }

        // mode is only logged, so work alone drives caseEvent's record state. With a null
        // caseEvent the event is dropped.
        override fun onShutterResult(mode: Int, work: Boolean) {
            protocol.log("cameraEvent onShutterResult:mode=$mode , work=$work")
            caseEvent?.onRecordStateChange(work)
            println("sakhfujaksfhsaukhuakf ${caseEvent.toString()}")
        }

        override fun onRecordTimeUpdate(time: Int) {
            println("===onRecordTimeUpdate:time=$time")
        }

        override fun onCardInsert() {
            println("===onCardInsert")
        }

        override fun onCardRemove() {
            println("===omCardRemove")
        }

        override fun onCameraNumChange() {
            println("===onCameraNumChange")
        }

        override fun onEmrRecordingChange(isEmr: Boolean) {
            println("===onEmrRecordingChange isEmr=$isEmr")
        }

        override fun onBatteryLevelChange(level: Int) {
        }

        override fun onGpsUpdateState(state: Boolean) {
        }

        override fun onRecordProtectUpdateState(state: Boolean) {
        }

    }

    /**
     * This block must stay below the cameraEvent initializer. Kotlin runs initializers in
     * declaration order, so placed earlier it would assign a not yet initialized (null) value.
     */
    init {
        protocol.cameraEvent = cameraEvent
    }

    /**
     * The base-class hook runs before the protocol starts listening for events.
     */
    override suspend fun startCameraEvent() {
        super.startCameraEvent()
        println("asfuhgauisfhasuifa startCameraEvent")
        protocol.startCameraEvent()
    }

    override suspend fun stopCameraEvent() {
        super.stopCameraEvent()
        protocol.stopCameraEvent()
    }

    /**
     * Returns the flag cached by connectTo without asking the device, so a card inserted later is
     * only seen after the next connect.
     */
    override fun checkSdcard(): Boolean {
        return hasSdcard
    }

    override fun release() {
        protocol.release()
    }

    override fun getVideoPreviewUrl(): String {
        TODO("Not yet implemented")
    }

    override fun createPlayerDelegate(): LiveViewPlayer.Delegate {
        return IJKPlayerDelegate(protocol, deviceType)
    }

    /**
     * true switches the device to playback mode and false back to video mode. The result is only
     * whether the device accepted; no local state changes.
     */
    override suspend fun playback(on: Boolean): Boolean {
        return if (on) {
            protocol.setWorkMode(LY_WORK_MODE_PLAYBACK).success
        } else {
            protocol.setWorkMode(LY_WORK_MODE_VIDEO).success
        }
    }

    /**
     * Set only in connectTo. checkSdcard and getDeviceWorkState read it.
     */
    private var hasSdcard = false
    /**
     * Stays -1 until connectTo reads parameter 3028, which gives 0 when that value is missing or
     * non-numeric. switchCamera then advances it.
     */
    private var cameraId = -1

    /**
     * Handshake that ends with the camera recording in mode 1. The clock is synced and parameters
     * and menu are read before the mode check. The caches below all depend on systemParams and
     * settingMenuCache, so these reads must come first.
     */
    override suspend fun connectTo(): DeviceInfo? {
        println("connection2.1===${System.currentTimeMillis()}")
        syncTime()
        val systemParams = protocol.getParameterValues().data
        settingMenuCache = protocol.getSettingMenu()
        var currentWorkMode = protocol.getWorkMode()
        println("connection2.2===${System.currentTimeMillis()}")
        // A work mode of -1 is treated as no usable device. Nothing below is cached and the caller
        // gets null.
        if (currentWorkMode == -1) return null
        hasSdcard = protocol.hasSdcard()
        protocol.queryLiveViewUrl()
        println("connection2.4===${System.currentTimeMillis()}")
        val sdCardEMMC = protocol.getSDCardEMMC()
        // An eMMC status of "0" sets hasEMM, which getParameterList later uses to add a
        // storage-space entry.
        hasEMM = sdCardEMMC.status == "0"
        cardSize = sdCardEMMC.list.size
        if (settingMenuCache.containsKey("9129")) {
            // The stored value of parameter 9129 indexes that menu item's options, so "1" picks
            // the second option's name. A missing or non-numeric value picks the first option, and
            // a null name gives an empty string.
            speedUnit = settingMenuCache["9129"]?.list?.get(
                    systemParams["9129"]?.toIntOrNull() ?: 0
                )?.name ?: ""
        }
        haveParkAlbum =
            settingMenuCache.containsKey("9137") || settingMenuCache.containsKey("9968") || settingMenuCache.containsKey(
                "9001"
            )
        println("asfyusahfgaysuf ==${haveParkAlbum} ")
        println("aoshifuiasfhau ${settingMenuCache.keys}")
        // A menu entry for 3028 means two cameras. cameraId takes that parameter's current value,
        // or 0 when it is unset.
        camNum = if (settingMenuCache.containsKey("3028")) 2 else 1
        cameraId = systemParams["3028"]?.toIntOrNull() ?: 0
        val time = protocol.getRecordTime()
        // A positive record time is the test for recording already running, as in isRecording and
        // checkStopWorking.
        var isRecording = time > 0
        // When the device is in mode 2 and not recording, the media list is fetched and a 300 ms
        // pause follows, before the mode change below.
        if (!isRecording && currentWorkMode == 2) {
            protocol.getMediaFiles()
            delay(300)
        }
        // Both branches end in mode 1 and recording. In mode 1 only a stopped recording is
        // started. Any other mode is first switched to 1, and recording is then started
        // unconditionally.
        if (currentWorkMode == 1) {
            if (!isRecording) {
                setWorkMode(WorkMode(1, "1"))
                record(WorkMode(1, "1"), true)
            }
        } else {
            setWorkMode(WorkMode(1, "1"))
            currentWorkMode = 1
            record(WorkMode(1, "1"), true)
        }
        println("connection2.3===${System.currentTimeMillis()}")
        // currentWorkMode is always 1 by this point, so the base class is told the mode is 1.
        syncCurrentWorkMode(currentWorkMode.toString())
        // version is whatever getDeviceAttr last stored; this method does not call getDeviceAttr.
        return DeviceInfo(version, currentWorkMode.toString(), getChip(),cameraId.toString())
    }

    private fun isNewerVersion(num1: String, num2: String): Boolean {
        println("123->  uploadFW   num1=$num1    num2=$num2")
        var result = false
        try {
            if (num1.startsWith("V", true) && num2.startsWith("V", true)) {
                val strs1 = num1.split("-")
                val strs2 = num2.split("-")

                println(" strs1.size=${strs1.size}  strs2 size=${strs2.size}")
                if (strs1.size > 1 && strs2.size > 1) {
                    val num1_1 = (strs1[1].toIntOrNull() ?: -1)
                    val num2_1 = (strs2[1].toIntOrNull() ?: -1)
                    if (num1_1 > num2_1)
                        return true
                }
                val versions_num1 = strs1[0].replace("V", "")
                val versions_num2 = strs2[0].replace("V", "")

                val strs_num1 = versions_num1.split(".")
                val strs_num2 = versions_num2.split(".")
                val total = versions_num1.split(".").size
                if (total > 1) {
                    for (i in 0 until total) {
                        if (!result) {
                            val num1_1 = (strs_num1[i].toIntOrNull() ?: -1)
                            val num2_1 = (strs_num2[i].toIntOrNull() ?: -1)
                            result = num1_1 > num2_1
                        }
                    }
                } else {
                    val num1_1 = (versions_num1.toIntOrNull() ?: -1)
                    val num2_1 = (versions_num2.toIntOrNull() ?: -1)
                    result = num1_1 > num2_1
                }
                return result
            } else {
                if (num2.contains("null"))
                    return true
                val strs1 = num1.split("-")
                val strs2 = num2.split("-")
                val num1_1 = (strs1[1].toIntOrNull() ?: -1)
                val num2_1 = (strs2[1].toIntOrNull() ?: -1)
                result = num1_1 > num2_1
            }
        } catch (e: Exception) {
            println("123->  uploadFW  error=$e")
        }
        return result
    }

    /**
     * The id argument is not read. The next index cycles 0→1→2→0 from the cached cameraId, and -1
     * (before connect) goes to 0. The cache advances only when the device accepts the switch.
     */
    override suspend fun switchCamera(id: Int): Boolean {
        val nextId = when (this.cameraId) {
            0 -> 1
            1 -> 2
            else -> 0
        }
        val result = protocol.switchCamera(nextId)
        if (result.success) {
            this.cameraId = nextId
        }
        return result.success
    }

    /**
     * Reads parameter 3028 live from the device rather than the cached cameraId. Gives -1 when the
     * value is missing or non-numeric.
     */
    override suspend fun getCameraId(): String {
        return (getParameterValues("")["3028"]?.toIntOrNull() ?: -1).toString()
    }

    override suspend fun switchEMMCCard(type: Int): Boolean {
        return protocol.switchEMMCCard(type)
    }

    override suspend fun getSDCardEMMC(): SDCardEMMCWrapper {
        return protocol.getSDCardEMMC()
    }

    /**
     * Stores the firmware version used by connectTo's DeviceInfo and by the preference builder. An
     * empty version is treated as failure and yields null.
     */
    override suspend fun getDeviceAttr(): DeviceAttr? {
        val version = protocol.getVersion()
        this.version = version
        if (version.isEmpty())
            return null
        return DeviceAttr("1", version)
    }


    /**
     * Sets the device clock to the phone's current epoch milliseconds.
     */
    override suspend fun syncTime() {
        protocol.setDate(System.currentTimeMillis())
    }

    override suspend fun formatSDCard(): Result {
        return Result(protocol.format().success)
    }

    override suspend fun formatSDCard(id: String): Result {
        return Result(protocol.format(id).success)
    }

    override suspend fun reset(): Result {
        return Result(protocol.reset().success)
    }

    /**
     * Name 3003 sets the SSID and 3004 the password; any other name uses an empty Response. The
     * Wi-Fi restart command is sent for every name, followed by a 2 s pause, before the result is
     * returned.
     */
    override suspend fun setWifiInfo(name: String, setValue: String): Result {
        val result = when (name) {
            "3003" -> {
                protocol.setWifiSSID(setValue)
            }

            "3004" -> {
                protocol.setWifiPassword(setValue)
            }

            else -> LyProtocol.Response("")
        }
        protocol.asyncSendCommandWith(CMD_RESTART_WIFI)
        delay(2000)
        return Result(result.success)
    }

    override suspend fun getWifiInfo(): WifiInfo {
        val (ssid, password) = protocol.getWifiInfo()
        return WifiInfo(ssid, password)
    }

    override suspend fun getSdcardInfo(): SdcardInfo {
        TODO("Not yet implemented")
    }

    /**
     * id is not read; the result always comes from the protocol's free-space query.
     */
    override suspend fun getSdcardInfo(id: String): SdcardInfo {
        return protocol.getSdcardFreeSpace()
    }

    /**
     * A running recording is stopped while the album is open; true when one was.
     */
    override suspend fun checkStopWorking(): Boolean {
        // && short-circuits, so the stop command is sent only while the record time is positive. A
        // refused stop also returns false.
        return protocol.getRecordTime() > 0 && protocol.record(false).success
    }

    override suspend fun resetWorkMode(): Boolean {
        TODO("Not yet implemented")
    }

    /**
     * Keys other than 1 and 5 fall back to the key-1 mode.
     */
    override fun getWorkModeByCase(key: Int): WorkMode {
        return when (key) {
            1 -> WorkMode(1, "1")
            5 -> WorkMode(5, "0")
            else -> WorkMode(1, "1")
        }
    }


    override fun getWorkModeList(): Array<WorkMode> {
        return supportWorkModeList
    }


    /**
     * Passes straight through; nothing in this class schedules it.
     */
    fun sendHeartMessage() {
        protocol.sendHeartMessage()
    }

    /**
     * 是否是EMR录像
     */
    suspend fun isEMRRecording(): Boolean {
        return protocol.isEMRRecording()
    }

    override suspend fun isRecording(): Boolean {
        return protocol.getRecordTime() > 0
    }

    override suspend fun getResolution(mode: String): String {
        return ""
    }

    suspend fun setEmrRecording(): Boolean {
        return protocol.setEmrRecording().success
    }

    /**
     * Asking for the work state restarts recording. If the record time is not positive and
     * connectTo saw a card, record(true) is sent and recordTime becomes 1. The state then reports
     * recording with a time of 1. The mode is always reported as 1.
     */
    override suspend fun getDeviceWorkState(): WorkState {
        var recordTime = protocol.getRecordTime()
        if (recordTime <= 0 && hasSdcard) {
            protocol.record(true)
            recordTime = 1
        }
        return WorkState(
            WorkMode(1, "1"),
            recordTime > 0,
            recordTime,
            hasSdcard,
            ""
        )
    }

    @Throws(UnsupportedEncodingException::class)
    suspend fun getVideoFileInfo(filePath: String): String {
        return protocol.getFileInfo(filePath)
    }

    /**
     * Every mode and work value sends the same trigger. The result comes back after a fixed 500 ms
     * pause.
     */
    override suspend fun capture(mode: WorkMode, work: Boolean): Boolean {
        val response = protocol.trigger()
        delay(500)
        return response.success
    }

    /**
     * After the 500 ms pause, the base class's setShutterResult receives the mode value, the
     * requested state and the device's answer. The boolean is returned afterwards.
     */
    override suspend fun record(mode: WorkMode, work: Boolean): Boolean {
        val response = protocol.record(work)
        delay(500)
        setShutterResult(mode.value, work, response.success)
        return response.success
    }

    /**
     * Non-numeric strings and device modes not listed here map to -1.
     */
    override fun workModeToCaseMode(mode: String): Int {
        return when (mode.toIntOrNull()) {
            LY_WORK_MODE_PHOTO -> CASE_MODE_PHOTO
            LY_WORK_MODE_VIDEO -> CASE_MODE_VIDEO
            LY_WORK_MODE_VIDEO_TIMELAPSE -> CASE_MODE_VIDEO_TIMELAPSE
            LY_WORK_MODE_PHOTO_TIMER -> CASE_MODE_PHOTO_TIMER
            LY_WORK_MODE_VIDEO_SLOW -> CASE_MODE_VIDEO_SLOW
            LY_WORK_MODE_PHOTO_BLURT -> CASE_MODE_PHOTO_BLURT
            else -> -1
        }
    }

    /**
     * page is not read. Without a card the result is empty and the mode is left alone. Otherwise
     * setWorkMode switches to mode 2, which also syncs the base's current mode, and every file of
     * the type is returned.
     */
    override suspend fun getMediaFiles(
        type: Int,
        page: Int
    ): List<Media> {
        if (!protocol.hasSdcard()) return emptyList()
        setWorkMode(WorkMode(2, "2"))
        return protocol.getMediaFiles(type)
    }

    override suspend fun getMediaFiles(
        type: Int,
        page: Int,
        rearDir: Boolean
    ): List<Media> {
        TODO("Not yet implemented")
    }

    override suspend fun getMediaFiles(
        type: Int,
        page: Int,
        rearDir: Boolean,
        firstRequest: Boolean
    ): List<Media> {
        // The firstRequest switch goes straight through the protocol, so unlike the overload above
        // the base's current mode is not synced. Pages after 0 always return empty.
        if (page == 0 && firstRequest) {
            protocol.setWorkMode(2)
        }
        if (page > 0) return emptyList()
        val mediaList = protocol.getMediaFiles(type)
        println("asgfysafgysafsdgfsd list=${mediaList.size}")
        if (mediaList.isNotEmpty()) {
            // The first file's raw path sets the delete mode for later deletions: a B: prefix
            // selects 2 and anything else 1. An empty list keeps the previous value.
            deleteType =
                if (mediaList[0].originPath.startsWith("B:")) 2 else 1
        }
        // Splitting happens only when the first path contains A. or B. (any case). For example,
        // with X_A.MP4 and X_B.MP4, rearDir true keeps only X_B.MP4. Files with neither marker are
        // dropped on both sides. Without a marker on the first path, the whole list is returned.
        val newList = if (mediaList.isNotEmpty() && (mediaList[0].path.contains(
                "B.",
                true
            ) || mediaList[0].path.contains("A.", true))
        ) {
            val newList = ArrayList<Media>()
            if (rearDir) {
                for (media in mediaList) {
                    if (media.path.contains("B.", true))
                        newList.add(media)
                }
            } else {
                for (media in mediaList) {
                    if (media.path.contains("A.", true))
                        newList.add(media)
                }
            }
            newList
        } else {
            mediaList
        }
        println("asgfysafgysafsdgfsd newList=${newList.size}")
        return newList
    }

    /**
     * Chooses which protocol delete call deleteMediaFile and deleteMediaFilesBlock use: 1 selects
     * deleteMediaFile, 2 selects deleteMediaFile2. Public so the extension can read it.
     */
    var deleteType = 1

    override suspend fun deleteMediaFile(path: String): Boolean {
        Log.d("123->", "删除文件：$path")
        // Paths matching this local folder check are deleted with File, and true is returned
        // whatever File.delete gives. This test is narrower than deleteMediaFilesBlock's, which
        // matches any path containing DCIM.
        return if (path.contains("DCIM/INNOVV", true)) {
            File(path).delete()
            true
        } else {
            if (deleteType == 1) {
                protocol.deleteMediaFile(path)
            } else {
                protocol.deleteMediaFile2(path)
            }
        }
    }

    override suspend fun deleteMediaFiles(paths: List<String>): Map<String, Boolean> {
        Log.d("123->", "2删除文件：$paths")
        // The batch runs on the IO dispatcher, and its paths are processed one after another.
        return withContext(Dispatchers.IO) {
            deleteMediaFilesBlock(paths)
        }
    }


    private val shortcutMenuCmd = arrayOf(8220, 2020, 8312, 8313, 8314, 8319)

    private var maxLoopRecordTime = -1

    /**
     * mode is not read, and unlike the two-argument overload there is no special handling for
     * Wi-Fi commands.
     */
    override suspend fun setParameterValue(mode: String, name: String, value: String): Result {
        return Result(protocol.setParameterValue(name, value).success)
    }

    override suspend fun setParameterValue(name: String, value: String): Result {

        if (name == "2003") {
            updateMaxLoopRecordTime(value)
        }
        return Result(
            when (name.toIntOrNull()) {
                // A non-numeric name gives null from toIntOrNull and so reaches the generic
                // setter.
                CMD_SET_WIFI_SSID -> protocol.setWifiSSID(value).success
                CMD_SET_WIFI_PASS -> protocol.setWifiPassword(value).success
                else -> protocol.setParameterValue(name, value).success
            }
        )
    }

    private suspend fun updateMaxLoopRecordTime(index: String) {
    }

    override fun getMaxLoopRecordTime(): Int {
        return maxLoopRecordTime
    }


    /**
     * mode is not read. Each call queries the device afresh; nothing is cached.
     */
    override suspend fun getParameterValues(mode: String): Map<String, String> {
        return protocol.getParameterValues().data
    }

    override suspend fun setWorkMode(mode: WorkMode): Result {
        println("===================setWorkMode:" + mode)
        val result = protocol.setWorkMode(mode.value)
        println("protocol.setWorkMode=${result.success}   mode=" + mode)
        // The base's current mode is synced only when the device accepts, so a refused switch
        // leaves it unchanged.
        if (result.success) syncCurrentWorkMode(mode)
        return Result(result.success)
    }

    /**
     * Filled by connectTo with menu items keyed by cmd. getParameterList fetches its own fresh
     * menu rather than reading this.
     */
    var settingMenuCache: Map<String, LyMenuItem> = mapOf()

    /**
     * Builds the settings screen on the IO dispatcher. mode is not read.
     */
    override suspend fun getParameterList(
        mode: String,
        context: Context
    ): List<Preference> {
        val defaultXmlId = R.raw.ly_preferences
        if (defaultXmlId == -1) return emptyList()
        // Taken before the thread switch so the builder holds the application context rather than
        // the caller's.
        val applicationContext = context.applicationContext
        return withContext(Dispatchers.IO) {
            val systemParams = protocol.getParameterValuesSync().data
            val recordTime = systemParams["2016"]?.toIntOrNull() ?: -1
            // A recording (parameter 2016 positive) is stopped before settings are read. Nothing
            // here restarts it; getDeviceWorkState does on its next call.
            if (recordTime > 0) {
                protocol.record(false)
            }
            val settingMenu = protocol.getSettingMenu()

            val menuItems = ArrayList<LyMenuItem>()

            val supportResolution = protocol.getAllSupportResolution()
            val videoMenuItem = LyMenuItem().apply {
                cmd = "2002"
                name = "VIDEO_SIZE"
                list = supportResolution.map { LyMenuItem.Option(it.index, it.name) }
            }
            // The synthetic video-size item always comes first. Menu items follow in the map's
            // iteration order, with 3028 left out.
            menuItems.add(videoMenuItem)

            settingMenu.entries.forEach {
                if (it.key == "3028") return@forEach
                menuItems.add(it.value)
            }

            // Insertion order keeps the device's parameter order before entry 3017 is added.
            val cacheParams = LinkedHashMap<String, String>()

            cacheParams.putAll(systemParams)
            if (hasEMM) {
                val eMMCSDCard = protocol.getSDCardEMMC()
                val eMMCParameter = eMMCSDCard.list
                val eMMCFreeSize: String
                // With two or more storage entries, the first is labelled eMMC and the second TF
                // Card, each shown as free/total and joined by a newline; any further entries are
                // ignored.
                if (eMMCParameter.size > 1) {
                    eMMCFreeSize =
                        "eMMC:${eMMCParameter[0].format(eMMCParameter[0].freeSize)}/${
                            eMMCParameter[0].format(
                                eMMCParameter[0].totalSize
                            )
                        }\nTF Card:${eMMCParameter[1].format(eMMCParameter[1].freeSize)}/${
                            eMMCParameter[1].format(
                                eMMCParameter[1].totalSize
                            )
                        }"
                    cacheParams["3017"] = eMMCFreeSize
                } else {
                    val freeSize =
                        eMMCParameter[0].format(eMMCParameter[0].freeSize)
                    val totalSize =
                        eMMCParameter[0].format(eMMCParameter[0].totalSize)
                    // A single entry gets the eMMC label only if its name contains eMMC (any
                    // case). Otherwise it is plain free/total.
                    val hasEMMCEntry = eMMCParameter.any {
                        it.name.contains(
                            "eMMC",
                            true
                        )
                    }
                    if (hasEMMCEntry) {
                        cacheParams["3017"] = "eMMC:$freeSize/$totalSize"
                    } else {
                        cacheParams["3017"] = "$freeSize/$totalSize"
                    }
                }
            }
            LYPreferenceBuilder(version, applicationContext, cacheParams, menuItems, protocol)
                .loadForMenuXml(defaultXmlId)
        }
    }

    private var mapMenuXmlCache: Map<String, LyMenuItem> = emptyMap()
    private suspend fun loadMenuXml(): Map<String, LyMenuItem> {
        if (mapMenuXmlCache.isEmpty()) {
            mapMenuXmlCache = protocol.getSettingMenu()
        }
        return mapMenuXmlCache
    }

    /**
     * No battery level is reported through Case; updateFirmware queries the protocol for battery
     * itself.
     */
    override suspend fun getBatteryInfo(): BatteryInfo? {
        return null
    }


    /**
     * Checks run in order, and each failure returns a status with a message: no card, then battery
     * (a failed query counts as low), then the file's MD5 on the IO dispatcher, where empty means
     * failure. Then comes the upload with progress, then command 3013 carrying the MD5 with
     * timeout argument 35. Exceptions from the upload or the upgrade command are caught and
     * returned as failed, with the exception text.
     */
    override suspend fun updateFirmware(
        file: File,
        progressCallback: Callback
    ): Pair<Int, String> {
        if (!protocol.hasSdcard()) {
            return FWUpdateStatus.noSdcard to ""
        }
        val batteryResult = protocol.getBatteryInfo()
        if (!batteryResult.success || batteryResult.data == LY_BATTERY_EMPTY || batteryResult.data == LY_BATTERY_LOW) {
            return FWUpdateStatus.lowBattery to ""
        }
        val md5 = withContext(Dispatchers.IO) {
            updateFirmwareMd5(file)
        }
        if (md5.isEmpty()) {
            return FWUpdateStatus.failed to "文件MD5计算异常"
        }
        val response: LyProtocol.Response = try {
            protocol.uploadFirmware(file, file.name, progressCallback)
        } catch (e: Exception) {
            return FWUpdateStatus.failed to "固件上传失败，$e"
        }
        if (!response.success) {
            return FWUpdateStatus.failed to "固件上传失败，${response.content}"
        }
        val upgradeResponse: LyProtocol.Response = try {
            protocol.asyncSendCommandWithTimeout(3013, null, md5, 35)
        } catch (e: Exception) {
            return FWUpdateStatus.failed to "固件升级失败，$e"
        }
        if (!upgradeResponse.success) {
            return FWUpdateStatus.failed to "固件升级失败，${upgradeResponse.content}"
        }
        return FWUpdateStatus.success to ""
    }
}
