/*
 * Defines the contract for camera backends: an abstract Case with suspend calls to connect, switch
 * work modes, capture and record, read and format storage, list and delete media, and read or set
 * parameters. It also declares the state, battery, action and error codes these calls share.
 * Shared state is the current work mode plus plain device flags that subclasses fill in.
 * Notifications go out through at most one bound Event: a caller binds it, subclasses report
 * through the helper methods, and unbinding clears it.
 */
@file:JvmName("CaseKt")
@file:JvmMultifileClass

package m.mifan.acase.core

import android.content.Context

import java.io.File
import java.io.IOException
import java.net.SocketException
import java.text.ParseException

import m.mifan.acase.core.preferences.Preference
import m.mifan.acase.core.upload.Callback
import m.mifan.acase.hisi.DeviceAttr
import m.mifan.acase.ly.SDCardEMMCWrapper

import org.json.JSONException

const val SD_STATE_NONE = 1
const val SD_STATE_NOCARD = 2
const val SD_STATE_NORMAL = 3

/**
 * BATTERY_UNAVAILABLE is negative, which keeps it apart from the other codes, all of them 0 or
 * above.
 */
const val BATTERY_UNAVAILABLE = -1
const val BATTERY_EMPTY = 0
const val BATTERY_MAX = 1
const val BATTERY_HEIGHT = 2
const val BATTERY_MID = 3
const val BATTERY_LOW = 4
const val BATTERY_CHARGE = 5

/**
 * Action codes produced by getShutterAction and carried in ShutterResult.action.
 */
const val ActionStart = 1 //开始执行
const val ActionStop = 2 //停止执行
const val ActionOneShot = 3 //即时动作
const val ActionOneShotTimer = 4 //定时单次动作
const val ActionAutoCaptureStart = 5 //自动连拍开始
const val ActionAutoCaptureStop = 6 //自动连拍结束

/**
 * ShutterResult.errorCode defaults to -1, which is none of these codes, so a result built without
 * an explicit code carries none of them.
 */
const val SHUTTER_ERROR_CODE_NONE = 0  // 无错误
const val SHUTTER_ERROR_CODE_NOCARD = 1  //无卡
const val SHUTTER_ERROR_CODE_STORAGE_FULL = 2  //存储满

abstract class Case {
    companion object {
        const val DEVICE_TYPE_0 = 0

        const val DEVICE_TYPE_1_OL = 1
        const val DEVICE_TYPE_LY = 2
    }

    var deviceType: Int = DEVICE_TYPE_0

    /**
     * 当前工作模式
     */
    var currentWorkMode: WorkMode = WorkMode(-1, "")
        /**
         * The setter is protected, so outside code can only read the mode. It starts as a
         * placeholder built from -1 and an empty string until a subclass syncs a real one.
         */
        protected set

    var version = ""

    var camNum = 1

    var isNotGKCase = false

    /**
     * 是否有EMMC 卡
     */
    var hasEMM = false

    var cardSize = 0

    var isRTK = false

    var isRearDir = false

    var rtspswitch = false

    var haveParkAlbum = false

    var speedUnit = ""

    var startLoginTime = 0L;

    protected fun syncCurrentWorkMode(mode: WorkMode) {
        currentWorkMode = mode
    }

    /**
     * Looks the value up in getWorkModeList(). If nothing matches, the elvis return leaves
     * currentWorkMode unchanged instead of clearing it. With duplicate values, the first match
     * wins.
     */
    protected fun syncCurrentWorkMode(modeValue: String) {
        currentWorkMode =
            (getWorkModeList().find { it.value == modeValue } ?: return)
    }

    open fun changeSDCardState(work: Boolean) {}

    /**
     * The base version ignores key and always returns a fresh default WorkMode.
     */
    open fun getWorkModeByCase(key: Int) = WorkMode()

    abstract suspend fun setWorkMode(mode: WorkMode): Result

    abstract suspend fun resetWorkMode(): Boolean

    abstract suspend fun checkStopWorking(): Boolean

    abstract suspend fun connectTo(): DeviceInfo?

    abstract suspend fun getBatteryInfo(): BatteryInfo?

    /**
     * 开始录像
     * 或者开始拍照
     */
    abstract suspend fun capture(mode: WorkMode, work: Boolean): Boolean

    abstract suspend fun getCameraId(): String

    abstract fun createPlayerDelegate(): LiveViewPlayer.Delegate?

    abstract fun getVideoPreviewUrl(): String
    abstract fun getChip(): Chip

    abstract suspend fun record(mode: WorkMode, work: Boolean): Boolean

    /**
     * Optional capabilities default to doing nothing and returning false, unless a backend
     * overrides them.
     */
    open suspend fun playback(on: Boolean): Boolean {
        return false
    }

    /**
     * 是否是录像状态
     */
    open suspend fun isRecording(): Boolean = false

    open suspend fun playbackSetting(on: Boolean): Boolean {
        return false
    }

    open suspend fun startCameraEvent(){}

    open suspend fun refreshCamState(){}

    open suspend fun stopCameraEvent(){}

    /**
     * @param id 1 前摄像头，2 后摄像头
     */
    open suspend fun switchCamera(id: Int): Boolean = false

    open suspend fun switchEMMCCard(type: Int): Boolean = false;

    abstract suspend fun setWifiInfo(name: String, password: String): Result


    /**
     * Depends only on the key: it is true for the four photo keys 5 to 8, so CASE_MODE_VIDEO_LOOP
     * (3) or CASE_MODE_SETT_ENTER (9) give false.
     */
    fun isPhotoMode(mode: Int): Boolean =
        mode == CASE_MODE_PHOTO || mode == CASE_MODE_PHOTO_TIMER || mode == CASE_MODE_PHOTO_AUTO
                || mode == CASE_MODE_PHOTO_BLURT

    abstract suspend fun getWifiInfo(): WifiInfo?

    abstract suspend fun getSdcardInfo(): SdcardInfo?

    open suspend fun getSdcardInfo(id: String): SdcardInfo? {
        return null;
    }

    open suspend fun getSDCardEMMC(): SDCardEMMCWrapper {
        return SDCardEMMCWrapper()
    }

    abstract fun checkSdcard(): Boolean

    abstract suspend fun formatSDCard(): Result

    abstract suspend fun formatSDCard(id: String): Result

    /**
     * The default returns the pair (1, "") without reading the file or calling progressCallback.
     */
    open suspend fun updateFirmware(file: File, progressCallback: Callback): Pair<Int, String> =
        Pair(1, "")

    open suspend fun updateFirmwareByByte(
        byteArray: ByteArray,
        fileName: String,
        progressCallback: Callback
    ): Pair<Int, String> =
        Pair(1, "")

    abstract suspend fun getDeviceAttr(): DeviceAttr?

    abstract suspend fun getMediaFiles(type: Int, page: Int, rearDir: Boolean = false, firstRequest : Boolean): List<Media>
    abstract suspend fun getMediaFiles(type: Int, page: Int, rearDir: Boolean = false): List<Media>
    /**
     * -1 is returned when a backend does not override this.
     */
    open fun getMaxLoopRecordTime(): Int = -1

    @Throws(IOException::class, ParseException::class, JSONException::class)
    abstract suspend fun getMediaFiles(type: Int, page: Int): List<Media>

    abstract suspend fun deleteMediaFile(path: String): Boolean

    abstract suspend fun deleteMediaFiles(paths: List<String>): Map<String, Boolean>

    abstract suspend fun getDeviceWorkState(): WorkState?

    abstract suspend fun getParameterList(mode: String, context: Context): List<Preference>

    abstract suspend fun getParameterValues(mode: String): Map<String, String>

    open suspend fun getParameterEnableStateList(mode: String): Map<String, Boolean> = mapOf()

    abstract suspend fun setParameterValue(mode: String, name: String, value: String): Result

    abstract suspend fun setParameterValue(name: String, value: String): Result

    abstract suspend fun getResolution(mode: String): String

    abstract fun isResolutionParameter(name: String): Boolean

    //同步时间到摄像头
    abstract suspend fun syncTime()

    abstract fun getWorkModeList(): Array<WorkMode>

    open val fwVersion: String get() = ""

    open suspend fun getParameterCurrentValue(id: String): String = ""

    abstract suspend fun reset(): Result

    @Throws(SocketException::class)
    open fun bindEvent(event: Event): Boolean {
        if (caseEvent != null) {
            return false
        }
        caseEvent = event
        return true
    }

    open fun unBindEvent() {
        caseEvent = null
    }

    /**
     * Like the other notify helpers, this uses a safe call, so with no bound Event the result is
     * dropped silently.
     */
    fun setShutterResult(result: ShutterResult) {
        caseEvent?.onShutterResult(result)
    }

    /**
     * Maps a mode key and the start/stop flag to an action code. Example: CASE_MODE_PHOTO_AUTO (8)
     * with work=false gives ActionAutoCaptureStop (6), and CASE_MODE_VIDEO_SLOW (2) with work=true
     * gives ActionStart (1).
     */
    fun getShutterAction(modeKey: Int, work: Boolean): Int {
        return when (modeKey) {
            // Single and timer photos give the same action whatever the work flag is.
            CASE_MODE_PHOTO -> {
                if (work) {
                    ActionOneShot
                } else {
                    ActionOneShot
                }
            }
            CASE_MODE_PHOTO_TIMER -> {
                if (work) {
                    ActionOneShotTimer
                } else {
                    ActionOneShotTimer
                }
            }
            CASE_MODE_PHOTO_AUTO -> {
                if (work) {
                    ActionAutoCaptureStart
                } else {
                    ActionAutoCaptureStop
                }
            }
            CASE_MODE_VIDEO,
            CASE_MODE_VIDEO_LOOP,
            CASE_MODE_VIDEO_SLOW,
            CASE_MODE_VIDEO_TIMELAPSE -> {
                if (work) {
                    ActionStart
                } else {
                    ActionStop
                }
            }
            // Burst photo ignores work and is always a one-shot action.
            CASE_MODE_PHOTO_BLURT -> {
                ActionOneShot
            }
            else -> {
                ActionStop
            }
        }
    }

    fun setShutterResult(modeValue: String, work: Boolean, success: Boolean) {
        // The base workModeToCaseMode always returns -1. Unless a subclass overrides it, every
        // result from this overload carries modeKey -1 and ActionStop.
        val modeKey = workModeToCaseMode(modeValue)
        setShutterResult(ShutterResult(getShutterAction(modeKey, work), success, modeKey, work))
    }

    fun setShutterResult(modeKey: Int, work: Boolean, success: Boolean) {
        setShutterResult(ShutterResult(getShutterAction(modeKey, work), success, modeKey, work))
    }

    /**
     * 分辨率改变事件通知
     */
    fun resolutionChange(
        new: String,
        mode: Int,
    ) {
        caseEvent?.onResolutionChange(
            new,
            mode
        )
    }

    /**
     * The base conversions return an empty name and -1, the same value as CASE_MODE_NONE.
     */
    open fun caseModeToWorkMode(mode: Int) = ""
    open fun workModeToCaseMode(mode: String) = -1

    open fun setBatteryLevel(level: Int) {
        caseEvent?.onBatteryLevelChange(level)
    }

    open fun onNeedRefreshStatus() {}

    /**
     * Capability flags default to false.
     */
    open fun hasRecordTimeChangeEvent() = false
    open fun hasBatteryEvent() = false

    /**
     * Only shutter, resolution and battery callbacks have wrappers here. Record-state, card-state
     * and cam-state refresh notifications must be sent by subclasses through this field directly.
     */
    protected var caseEvent: Event? = null

    abstract fun release()

    open fun needExitPlayback() = false

    /**
     * onNeedRefreshStatus has an empty default body, so implementers may skip it. Every other
     * callback must be implemented.
     */
    interface Event {
        fun onRecordStateChange(work: Boolean)
        fun onShutterResult(result: ShutterResult)

        /**
         * 工作模式分辨率变化通知
         */
        fun onResolutionChange(resolutionValue: String, mode: Int)
        fun onBatteryLevelChange(level: Int)
        fun onSdCardStatusChange(work: Boolean)
        /**
         * 分辨率模式需要刷新
         */
        fun onNeedRefreshStatus() {}

        /***
         * 通知界面刷新
         */
        fun onNeedRefreshCamState()
    }

    /**
     * value and errorCode default to -1, and msg starts empty and can be set after construction.
     * toString shows only action, success and modeKey, so a successful auto-capture stop prints
     * ShutterResult[action=6,success=true,mode=8].
     */
    class ShutterResult(
        val action: Int,
        val success: Boolean,
        val modeKey: Int,
        val work: Boolean, //录像or拍照
        val value: Int = -1,
        val errorCode: Int = -1,
    ) {
        var msg = ""


        override fun toString(): String {
            return "ShutterResult[action=$action,success=$success,mode=$modeKey]"
        }
    }
}
