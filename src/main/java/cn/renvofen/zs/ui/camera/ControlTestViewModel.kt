/*
 * Drives a camera-control screen. It binds itself to the case as its Case.Event listener, passes
 * device callbacks on to the screen through Event, and runs capture, record, mode-switch and
 * navigation steps as coroutines in scope. The live view player is built on ON_RESUME. It is torn
 * down by stopLivePlayer on ON_STOP and before leaving for the album or settings. Its last bitmap
 * serves as a cover while playback is stopped. init must run before lifecycle callbacks or case
 * events arrive, because nearly every path reads the lateinit event. A lazily built SoundPool
 * plays a shutter sound after a successful capture.
 */
package cn.renvofen.zs.ui.camera

import android.content.Context
import android.graphics.Bitmap
import android.media.SoundPool
import android.os.Handler
import android.util.Log
import android.view.ViewGroup
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import cn.renvofen.caeuicore.album.MediaStorage
import cn.renvofen.zs.App
import cn.renvofen.zs.R
import cn.renvofen.zs.ui.camera.album.CameraAlbumActivity
import java.io.File
import java.io.FileOutputStream
import java.util.LinkedHashMap
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import m.mifan.acase.core.Case
import m.mifan.acase.core.CaseManager
import m.mifan.acase.core.Chip
import m.mifan.acase.core.LiveViewPlayer
import m.mifan.acase.core.WorkMode
import m.mifan.acase.core.WorkState
import m.mifan.acase.core.viewmodel.CaseViewModel
import m.mifan.acase.hisi.HisiCase
import m.mifan.acase.ly.LyCase
import m.mifan.acase.mstare.MsCase
import m.mifan.acase.mstare.player.LiveStreamPlayerEvent

class ControlTestViewModel(
    lifecycleOwner: LifecycleOwner,
    context: Context,
) : CaseViewModel(lifecycleOwner, context), Case.Event {

    private var vPid: Int = -1
    /**
     * Set only in init; Kotlin throws UninitializedPropertyAccessException if any method reads it
     * before then.
     */
    lateinit var event: ControlTestViewModel.Event
    var isVisible: Boolean = true
    private var loadFinished = false
    var liveViewPlayer: LiveViewPlayer? = null
    /**
     * Given to the player in setUpLiveViewPlayer: the cover is hidden after the first frame, and
     * playComplete runs in scope when playback ends.
     */
    private val playerListener = object : LiveStreamPlayerEvent {
        override fun onPlayPrepare() {
            println("sugfujkdgfdsuh onPlayPrepare")
        }

        override fun onFirstFrameRender() {
            // The no-argument Handler posts to the calling thread's looper, so the cover is hidden
            // on that thread 2000 ms after the first frame.
            Handler().postDelayed({
                event.showPlayCover(false)
            }, 2000)
            println("sugfujkdgfdsuh onFirstFrameRender")
        }

        override fun onPlayComplete(error: Boolean) {
            println("sugfujkdgfdsuh onPlayComplete  $error")
            scope.launch {
                playComplete()
            }
        }
    }
    private var soundPool: SoundPool? = null
    private var soundId = -1
    private var isLoaded = false  // 标记音效是否加载完成
    private val pendingPlayRequests = AtomicBoolean(false) // 是否有待播放请求

    /**
     * Builds the pool on first use with default builder settings; after releaseSound nulls it, the
     * next call builds a new one.
     */
    private fun getSoundPool(): SoundPool {
        if (soundPool == null) {
            soundPool = SoundPool.Builder()
                .build()
        }
        return soundPool!!
    }

    /**
     * Maps an icon resource id to a work mode and is filled by getModeListIcon; every mode whose
     * key is neither 5 nor 1 is stored under -1, so only the last of them is kept there.
     */
    private val mapCaseMode = LinkedHashMap<Int, WorkMode>()

    /**
     * Binding here makes this object receive Case.Event callbacks until ON_DESTROY calls
     * unBindEvent.
     */
    fun init(event: Event) {
        this.event = event
        case.bindEvent(this)
        event.haveMapIcon(true)
    }

    /**
     * If the case returns no player delegate, nothing is attached and liveViewPlayer stays null,
     * so every later liveViewPlayer?. call is skipped; stopLivePlayer nulls the field so this can
     * build a new player.
     */
    fun setUpLiveViewPlayer(viewGroup: ViewGroup) {
        if (liveViewPlayer == null) {
            val delegate = case.createPlayerDelegate() ?: return
            LiveViewPlayer(scope, delegate).also {
                it.attach(viewGroup, playerListener)
                liveViewPlayer = it
            }
        }
    }

    override fun onSdCardStatusChange(work: Boolean) {
        case.changeSDCardState(work)
        event.onSdCardStatusChange(work)
        // Only for deviceType 1 with work false is a record request launched with the key-1 mode
        // and true; other device types only update the case and the screen.
        if (case.deviceType == 1) {
            if (!work) {
                scope.launch { case.record(case.getWorkModeByCase(1), true) }
            }
        }
    }

    override fun onNeedRefreshStatus() {
        println("=====onNeedRefreshStatus")
        scope.launch {
            // Waits 2 s, then only multi-camera cases, deviceType 1 or HisiCase read the recording
            // state and pass it to refreshStatus on the main thread.
            delay(2000)
            if (!(case.camNum > 1 || case.deviceType == 1 || case is HisiCase)) {
                return@launch
            }
            val isRecording = case.isRecording()
            withContext(Dispatchers.Main) {
                refreshStatus(isRecording)
            }
        }
    }

    override fun onNeedRefreshCamState() {
        scope.launch {
            // The last frame covers the view while the player is stopped, the camera state is
            // refreshed, and then playback restarts in the current mode.
            event.showPlayCover(true, liveViewPlayer?.bitmap)
            liveViewPlayer?.stop(true)//停止播放
            case.refreshCamState()
            withContext(Dispatchers.Main) {
                refreshCamState()
            }
            liveViewPlayer?.play(case.currentWorkMode.value, true)
        }
    }

    override fun onRecordStateChange(work: Boolean) {
        event.onSdCardStatusChange(work)
    }

    fun switchShot() {
        scope.launch {
            // Non-Ly cases clear the loading state as soon as switchCamera(-1) returns; Ly cases
            // keep it 300 ms longer.
            val isLy: Boolean = case is LyCase
            event.onShowLoading(true)
            case.switchCamera(-1)
            //非Ly板不需要延时
            if (!isLy) {
                event.onShowLoading(false)
                return@launch
            }
            delay(300)
            event.onShowLoading(false)
        }
    }

    val speedUnit: String get() {
        return case.speedUnit
    }

    /**
     * The first call starts loading R.raw.photo_sound and sets the pending flag. Calls made while
     * loading only set the flag again, so several quick shots give one play when loading ends.
     * After loading, each call plays at once.
     */
    fun sound() {
        if (soundPool == null) {
            soundPool = getSoundPool()
        }
        val pool = soundPool ?: return

        // 如果音效已加载，直接播放
        if (isLoaded && soundId != -1) {
            pool.play(soundId, 1f, 1f, 1, 0, 1f)
        } else {
            // 标记有待播放请求（加载完成后自动播放）
            pendingPlayRequests.set(true)
            if (soundId == -1) {
                // 第一次调用，加载音效
                soundId = pool.load(App.sInstance.applicationContext, R.raw.photo_sound, 1)
                // The listener compares sampleId with the id that load has just returned and
                // ignores any status other than 0.
                pool.setOnLoadCompleteListener { soundPool, sampleId, status ->
                    if (status == 0 && sampleId == soundId) {
                        isLoaded = true
                        // 如果有待播放请求，立即播放
                        if (pendingPlayRequests.compareAndSet(true, false)) {
                            soundPool.play(soundId, 1f, 1f, 1, 0, 1f)
                        }
                    }
                }
            }
        }
    }

    /**
     * Clears the pool, id and loaded flag, so the next sound call loads the sample again.
     */
    fun releaseSound() {
        soundPool?.let {
            // 卸载音效
            if (soundId != -1) {
                it.unload(soundId)
            }
            // 释放 SoundPool
            it.release()
        }
        // 清空资源
        soundPool = null
        soundId = -1
        isLoaded = false
    }

    fun shotImage() {
        // Refuses only when all three hold: the chip is not Hisi, the card check fails and there
        // is at most one camera.
        if (case.getChip() != Chip.Hisi && !case.checkSdcard() && case.camNum <= 1) {
            event.onShowMessage(R.string.case_ui_core_no_scard)
            return
        }

        scope.launch {
            event.onShowLoading(true)
            // Hisi skips the device query and uses a fixed state of mode key 1 marked as
            // recording.
            val workState: WorkState? = if (case.getChip() != Chip.Hisi) {
                case.getDeviceWorkState()
            } else {
                WorkState(WorkMode(1), true, 0, true, "")
            }
            if (workState == null) {
                event.onShowLoading(false)
                event.onShowMessage(R.string.case_ui_core_operation_failed)
                return@launch
            }

            val chip: Chip = case.getChip()
            var result: Boolean = false

            //MSTAR板和Ly板和Hisi板，可以直接执行
            if (chip == Chip.MStart || chip == Chip.Ly || chip == Chip.Hisi) {
                result = case.capture(case.getWorkModeByCase(5), true)
            } else {
                //非MSTAR板、Ly板和Hisi板,做模式切换
                //如果正在录像，则先停止录像
                if (workState.mode.key == 5) {
                    result = case.capture(case.getWorkModeByCase(5), true)
                } else {
                    if (workState.recording)
                        case.record(case.getWorkModeByCase(1), false)
                    if (case.setWorkMode(case.getWorkModeByCase(5)).success)
                        result = case.capture(case.getWorkModeByCase(5), true)
                }
                //切回录像模式并重新开始录像
                case.setWorkMode(case.getWorkModeByCase(1))
                case.record(case.getWorkModeByCase(1), true)
                delay(300)
            }

            // Playback resumes in the current mode on every chip path, before the loading state is
            // cleared.
            liveViewPlayer?.play(case.currentWorkMode.value, true)
            event.onShowLoading(false)

            // The shutter sound plays only after a successful capture.
            if (result) {
                sound()
                event.onShowMessage(R.string.shot_success)
            } else {
                event.onShowMessage(R.string.case_ui_core_operation_failed)
            }
        }
    }

    fun saveShotImage() {
        // Writes the live-view bitmap as a quality-100 JPEG into
        // MediaStorage.getMediaDirectory(22), named with the current millisecond time. Any
        // exception becomes the failure message.
        scope.launch {
            event.onShowLoading(true)
            val bitmap: Bitmap? = liveViewPlayer?.bitmap
            val result = try {
                val file = File(MediaStorage.getMediaDirectory(22)
                    .absolutePath, "SHOT_IMAGE_${System.currentTimeMillis()}.JPG")
                var picPath = file.absolutePath
                //创建输出流
                val out = FileOutputStream(file)
                //对原图片进行质量处理
                bitmap?.compress(Bitmap.CompressFormat.JPEG, 100, out)
                //关闭输出流
                out.close()

                //回收对象（bitmap 为空时抛出异常，按保存失败处理）
                if (bitmap?.isRecycled!!) {
                    bitmap?.recycle()
                }

                Log.d("123-->", "保存成功，已经保存到$picPath")
                true
            } catch (e: Exception) {
                e.printStackTrace()
                Log.d("123-->", "保存失败$e")
                false
            }
            // The 500 ms wait runs on success and failure, so the loading state stays up at least
            // that long.
            delay(500)
            event.onShowLoading(false)
            if (result)
                event.onShowMessage("截图已保存在本地相册")
            else
                event.onShowMessage("失败")
        }
    }

    override fun onLifecycleChange(event: Lifecycle.Event) {
        // super runs first, so the parent handles every event before this screen does.
        super.onLifecycleChange(event)
        when (event) {
            // As ControlViewModel: the heartbeat from ON_CREATE, the live view and the camera
            // events while started.
            Lifecycle.Event.ON_CREATE -> startHeart()
            Lifecycle.Event.ON_RESUME -> {
                // this.event is the screen callback; the parameter named event hides it inside
                // this method.
                setUpLiveViewPlayer(this.event.playerContainer)
                liveViewPlayer?.play(case.currentWorkMode.value, true)
                scope.launch { case.startCameraEvent() }
            }
            Lifecycle.Event.ON_PAUSE -> {

            }
            // Drops the player and stops camera events; ON_RESUME rebuilds both, because
            // setUpLiveViewPlayer then finds a null player.
            Lifecycle.Event.ON_STOP -> {
                stopLivePlayer()
                destroy()
            }
            Lifecycle.Event.ON_DESTROY -> {
                case.unBindEvent()
                stopHeart()
            }
            else -> {

            }
        }
    }

    /**
     * Takes the cover bitmap before stopping the player, then empties the container so the next
     * setUpLiveViewPlayer attaches a new player.
     */
    private fun stopLivePlayer() {
        event.showPlayCover(true, liveViewPlayer?.bitmap)
        liveViewPlayer?.stop(true)
        liveViewPlayer?.detach()
        event.playerContainer.removeAllViews()
        liveViewPlayer = null
    }

    private fun startHeart() {
        App.sInstance.connectService()
    }

    private fun stopHeart() {
        App.sInstance.disConnectService()
    }

    private fun destroy() {
        Log.d("123->", "stopCameraEvent")
        // Launched in GlobalScope, so this request does not depend on the lifetime of scope.
        GlobalScope.launch { case.stopCameraEvent() }
    }

    fun getCaseMode(icon: Int): WorkMode {
        // Falls back to WorkMode() for icons not in the map, including any call made before
        // getModeListIcon has run.
        return mapCaseMode[icon] ?: WorkMode()
    }

    fun getModeIcon(mode: WorkMode): Int {
        // Linear search by key that returns the first matching icon, or -1 when no mode matches.
        for (entry in mapCaseMode.entries) {
            if (entry.value.key == mode.key) {
                return entry.key
            }
        }
        return -1
    }

    fun getModeListIcon(): Array<Int?> {
        // Example: modes with keys 1, 5 and 3 give [ic_mode_video, ic_mode_capture, -1], and the
        // map gets entries for both drawables and for -1.
        var icons: Array<Int?> = arrayOfNulls(case.getWorkModeList().size)
        for (i in case.getWorkModeList().indices) {
            val icon = when (case.getWorkModeList()[i].key) {
                5 -> R.drawable.ic_mode_capture
                1 -> R.drawable.ic_mode_video
                else -> -1
            }

            mapCaseMode[icon] = case.getWorkModeList()[i]
            icons[i] = icon
        }
        return icons
    }

    fun setWorkMode(icon: Int) {
        val caseMode = getCaseMode(icon)
        // Only modes whose key is not -1 are applied.
        if (caseMode.key != -1) {
            setWorkMode(caseMode)
        }
    }

    fun setWorkMode(mode: WorkMode) {
        event.onShowLoading(true)
        scope.launch {
            val result = case.setWorkMode(mode)
            // Playback restarts with the requested mode's value even when the switch fails; the
            // resolution and mode callbacks fire only on success.
            liveViewPlayer?.play(mode.value, false)
            if (!result.success)
                event.onShowMessage(R.string.case_ui_core_operation_failed)
            else {
                val resolution = case.getResolution(mode.value)
                event.onResolutionChange(resolution)
                event.onWorkModeChange(mode)
            }
            event.onShowLoading(false)
        }
    }

    fun checkWorkMode() {
        scope.launch {
            var stopResult = true
            val workState: WorkState? = case.getDeviceWorkState()
            if (workState != null) {
                // Only a recording in mode key 1 is stopped. With no device state, or when nothing
                // is recording, stopResult stays true and the screen goes to the album.
                if (workState.recording && workState.mode.key == 1) {
                    stopResult = case.record(WorkMode(1, workState.mode.value), false)
                }
            }
            if (stopResult)
                event.onSuccessToAlbum()
            else
                event.onShowMessage(R.string.case_ui_core_operation_failed)
        }
    }

    fun shutter(mode: WorkMode, work: Boolean, isCapture: Boolean) {
        // The card check comes before onShutter(true), so a missing card never enters the shutter
        // state; onShutterResult clears that state later.
        if (!case.checkSdcard()) {
            event.onShowMessage(R.string.case_ui_core_no_scard)
            return
        }
        event.onShutter(true)
        scope.launch {
            // Calls the inherited shutter, which takes its arguments in a different order.
            shutter(isCapture, mode, work)
        }
    }

    override fun onShutterResult(result: Case.ShutterResult) {
        // Action 3 leaves playback untouched; any other action restarts it in the current mode.
        if (result.action != 3) {
            liveViewPlayer?.play(case.currentWorkMode.value, false)
        }

        // For MsCase the result is rebuilt with action 1, keeping success, mode key and work.
        if (case is MsCase) {
            val newResult = Case.ShutterResult(
                1,
                result.success,
                result.modeKey,
                result.work
            )
            event.onShutterResult(newResult)
        } else {
            event.onShutterResult(result)
        }

        event.onShutter(false)

        if (!result.success) {
            postMessage(result)
        }
    }

    private fun postMessage(shotResult: Case.ShutterResult) {
        // An empty message falls back to the text that getErrorMsg gives for the error code.
        if (shotResult.msg.isEmpty())
            event.onShowMessage(getErrorMsg(shotResult.errorCode))
        else
            event.onShowMessage(shotResult.msg)
    }

    override fun onResolutionChange(new: String, mode: Int) {
        // Resolution changes reported for a mode other than the current one are ignored.
        if (case.currentWorkMode.key == mode)
            event.onResolutionChange(new)
    }

    override fun onBatteryLevelChange(level: Int) {
        println("=========onBatteryLevelChange:$level")
        event.onBatteryLevelChange(level)
    }

    fun goToAlbum() {
        scope.launch {
            // With EMM and more than one card, the screen chooses the card. With exactly one, card
            // 0 is switched in and selectCardType is set to 0. Without EMM, selectCardType is left
            // as it was.
            if (case.hasEMM && case.cardSize > 1) {
                event.onSelectCard()
            } else if (case.hasEMM && case.cardSize == 1) {
                event.onShowLoading(true)
                stopLivePlayer()
                case.switchEMMCCard(0)
                delay(300)
                // This checks CaseManager.activeCase rather than case; Hisi cases stop recording
                // with WorkMode(2) and then set WorkMode(11) before the album opens.
                if (CaseManager.activeCase is HisiCase) {
                    case.record(WorkMode(2), false)
                    delay(500)
                    case.setWorkMode(WorkMode(11))
                }
                event.onShowLoading(false)
                CameraAlbumActivity.selectCardType = 0
                event.enterToAlbum()
            } else {
                event.onShowLoading(true)
                stopLivePlayer()
                if (CaseManager.activeCase is HisiCase) {
                    case.record(WorkMode(2), false)
                    delay(500)
                    case.setWorkMode(WorkMode(11))
                }
                delay(300)
                event.onShowLoading(false)
                event.enterToAlbum()
            }
        }
    }

    fun goToSettings() {
        scope.launch {
            event.onShowLoading(true)
            stopLivePlayer()
            if (case.isRecording()) {
                case.record(case.getWorkModeByCase(1), false)
            }
            delay(300)
            event.onShowLoading(false)
            event.enterToSettings()
        }
    }

    fun changeCardToAlbum(type: Int) {
        event.onShowLoading(true)
        scope.launch {
            // Unlike goToAlbum, recording is stopped before the card switch, and the player is
            // stopped after it.
            if (case.isRecording()) {
                case.record(case.getWorkModeByCase(1), false)
            }
            case.switchEMMCCard(type)
            stopLivePlayer()
            delay(300)
            CameraAlbumActivity.selectCardType = type
            event.onShowLoading(false)
            event.enterToAlbum()
        }
    }

    private fun getErrorMsg(errorCode: Int): Int {
        // Error code 1 maps to the no-card text, 2 to storage full, and any other code to the
        // generic failure.
        return when (errorCode) {
            1 -> R.string.case_ui_core_no_scard
            2 -> R.string.case_ui_core_storage_FULL
            else -> R.string.case_ui_core_operation_failed
        }
    }

    /**
     * Implemented by the hosting screen; playerContainer holds the live view and is emptied by
     * stopLivePlayer.
     */
    interface Event {
        val playerContainer: ViewGroup
        fun showPlayCover(show: Boolean, bitmap: Bitmap? = null)
        fun haveMapIcon(show: Boolean)
        fun onShowLoading(work: Boolean)
        fun onShowMessage(msg: Int)
        fun onShowMessage(msg: String)
        fun onShowCamNum(show: Boolean)
        fun onWorkModeChange(mode: WorkMode)
        fun onSdCardStatusChange(work: Boolean)
        fun onInitFinish(working: Boolean, error: Boolean)
        fun onShutter(work: Boolean)
        fun onShutterResult(result: Case.ShutterResult)
        fun onBatteryLevelChange(level: Int)
        fun onResolutionChange(resolution: String)
        fun onSelectCard()
        fun enterToAlbum()
        fun enterToSettings()
        fun onSuccessToAlbum()
    }

}
