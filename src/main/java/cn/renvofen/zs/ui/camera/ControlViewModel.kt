/*
 * Drives a camera control screen by sitting between a device object (case) and a host screen that
 * implements Event. Device callbacks such as SD card, battery, resolution and shutter results
 * arrive here and are passed on to the host. Capture, record, mode-switch and navigation commands
 * go from here to the device inside coroutines on scope. A LiveViewPlayer, built from the case's
 * player delegate and attached to the host's container, shows the stream; most commands cover or
 * stop it before talking to the device and play it again with the current work mode afterwards.
 * init must come first, because event is lateinit and nearly every path reads it.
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
import java.net.SocketException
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

/**
 * Implements Case.Event, so once init has called case.bindEvent(this) the device layer calls the
 * override methods below directly.
 */
class ControlViewModel(lifecycleOwner: LifecycleOwner,context: Context) : CaseViewModel(lifecycleOwner, context), Case.Event {
    /**
     * Assigned only in init; any command or callback that reaches it earlier throws
     * UninitializedPropertyAccessException.
     */
    lateinit var event: Event
    /**
     * Becomes true only when the shutter sample reports status 0 in the load listener;
     * releaseSound clears it again.
     */
    private var isLoaded = false
    var liveViewPlayer:LiveViewPlayer? = null
    private var loadFinished = false
    private var soundPool: SoundPool? = null
    /**
     * ON_RESUME sets this and ON_PAUSE and ON_STOP clear it; this class only writes it.
     */
    var isVisible = true
    private var vPid = -1
    /**
     * Handed to LiveViewPlayer.attach; the cover shown by other paths stays up for two seconds
     * after the first frame renders, and every completion, failed or not, triggers a restart.
     */
    private val playerListener = object : LiveStreamPlayerEvent {
        override fun onFirstFrameRender() {
            // Handler() uses the looper of the thread that delivers this callback, and
            // construction throws if that thread has none.
            Handler().postDelayed({
                event.showPlayCover(false)
            }, 2000)
            println("sugfujkdgfdsuh onFirstFrameRender")
        }

        override fun onPlayPrepare() {
            println("sugfujkdgfdsuh onPlayPrepare")
        }

        override fun onPlayComplete(error: Boolean) {
            println("sugfujkdgfdsuh onPlayComplete  $error")
            scope.launch {
                playCompleteRestart()

            }

        }

    }
    private var soundId = -1
    /**
     * Records that sound() asked for playback before the sample was ready; compareAndSet in the
     * load listener consumes it, so several early calls still produce one playback.
     */
    private val pendingPlayRequests = AtomicBoolean(false)

    /**
     * Drawable id to WorkMode, filled by getModeListIcon; every mode whose key is neither 5 nor 1
     * is stored under -1, so only the last such mode survives.
     */
    private val mapCaseMode = mutableMapOf<Int, WorkMode>()
    /**
     * Creates the pool lazily; releaseSound nulls it, so the next call builds a fresh one.
     */
    private fun getSoundPool(): SoundPool {
        if (soundPool == null) {
            soundPool = SoundPool.Builder().build()
        }
        return soundPool!!
    }

    /**
     * Stores the host and binds this object before anything else, so callbacks have a target.
     * initCameraState then runs in scope, and InitErrorHandler receives the completion cause,
     * which is null on normal completion and the thrown exception or cancellation otherwise.
     */
    @Throws(SocketException::class)
    fun init(event: Event) {
        this.event = event
        case.bindEvent(this)

        event.onShowLoading(true)
        scope.launch {
            initCameraState(event)
        }.invokeOnCompletion {
            InitErrorHandler(event)(it)
        }
    }

    /**
     * Builds a player only when none exists. If createPlayerDelegate returns null, nothing is
     * attached and liveViewPlayer stays null, so every later play and stop call is skipped by its
     * safe call.
     */
    fun setUpLiveViewPlayer(viewGroup: ViewGroup) {
        if (liveViewPlayer == null) {
           case.createPlayerDelegate()?.let {
                val player = LiveViewPlayer(scope, it)
                player.attach(viewGroup, playerListener)
                liveViewPlayer = player
            }
        }
    }

    /**
     * Updates the device's card state before telling the host. For deviceType 1, losing the card
     * also starts record with the key-1 work mode and true, in the background.
     */
    override fun onSdCardStatusChange(work: Boolean) {
        case.changeSDCardState(work)
        event.onSdCardStatusChange(work)
        if (case.deviceType == 1) {
            if (!work) {
                scope.launch {
                  case.record(case.getWorkModeByCase(1),true)
                }
            }
        }
    }

    /**
     * Waits two seconds before asking anything, and only devices with more than one camera,
     * deviceType 1 or a HisiCase are queried. isRecording runs in scope, and refreshStatus is
     * switched onto Main.
     */
    override fun onNeedRefreshStatus() {
        println("=====onNeedRefreshStatus")
        scope.launch {
            delay(2000)
            if (case.camNum > 1 || case.deviceType == 1 || case is HisiCase) {
                //记录 状态  和  摄像机数量状态
                val record = case.isRecording()
                withContext(Dispatchers.Main) {
                    refreshStatus(record)
                }
            }

        }
    }

    /**
     * Order matters: the cover with the last frame goes up before the stream stops, the device
     * state is refreshed, the UI is updated on Main, and only then does playback resume with the
     * current mode.
     */
    override fun onNeedRefreshCamState() {
        scope.launch {
            event.showPlayCover(true, liveViewPlayer?.bitmap)
            liveViewPlayer?.stop(true)
            case.refreshCamState()

            withContext(Dispatchers.Main) {
                refreshCamState()
            }
            liveViewPlayer?.play(case.currentWorkMode.value, true)
        }
    }

    /**
     * Recording changes reuse the host's SD card status handler.
     */
    override fun onRecordStateChange(work: Boolean) {
        event.onSdCardStatusChange(work)

    }

    /**
     * Switches with argument -1. When rtspswitch is set, the stream is covered and stopped before
     * the switch and played again after it, followed by a one-second wait. LyCase keeps the
     * loading indicator up 300 ms longer, and every branch ends by hiding it.
     */
    fun switchShot() {
        scope.launch {
            event.onShowLoading(true)
            if (case.rtspswitch) {
                event.showPlayCover(true, liveViewPlayer?.bitmap)
                liveViewPlayer?.stop(true)

            }
            case.switchCamera(-1)
            //切换摄像头
            if (case.rtspswitch) {
                liveViewPlayer?.play(case.currentWorkMode.value, true)
                delay(1000)
            }

            if (case is LyCase) {
                delay(300)
                event.onShowLoading(false)
            } else event.onShowLoading(false)
        }
    }

    val speedUnit: String get() {
        return case.speedUnit
    }

    /**
     * Three cases. Once loaded, it plays at once. The first call before loading sets the pending
     * flag, starts load and installs the listener that plays when the sample is ready. Further
     * calls before the load finishes only set the flag again, because soundId is no longer -1.
     */
    fun sound() {
        if (soundPool == null) {
            soundPool = getSoundPool()
        }

        val pool = soundPool ?: return  // 添加安全检查

        // 已加载完成，直接播放
        if (isLoaded && soundId != -1) {
            pool.play(soundId, 1.0f, 1.0f, 1, 0, 1.0f)
            return
        }

        // 标记播放请求
        pendingPlayRequests.set(true)

        // 未加载开始加载
        if (soundId == -1) {
            soundId = pool.load(
                App.sInstance.applicationContext,
                R.raw.photo_sound,
                1
            )

            // Status 0 is SoundPool's success value; comparing sampleId ignores completions for
            // any other sample.
            pool.setOnLoadCompleteListener { _, sampleId, status ->
                if (status == 0 && sampleId == soundId) {
                    isLoaded = true

                    // 处理待播放请求
                    if (pendingPlayRequests.compareAndSet(true, false)) {
                        pool.play(soundId, 1.0f, 1.0f, 1, 0, 1.0f)
                    }
                }
            }
        }
    }

    /**
     * Unloads the sample before release, then resets all three fields so the next sound() starts
     * from scratch.
     */
    fun releaseSound() {
        soundPool?.apply {
            if (soundId != -1) {
                unload(soundId)
            }
            release()
        }
        soundPool = null
        soundId = -1
        isLoaded = false
    }

    /**
     * The shot is refused only when all three conditions hold: a non-Hisi chip, no SD card, and at
     * most one camera. An MStart device with two cameras and no card therefore goes ahead.
     */
    fun shotImage() {
        if (case.getChip()!=Chip.Hisi&&!case.checkSdcard() && case.camNum <= 1) {
            event.onShowMessage(R.string.case_ui_core_no_scard)
            return
        }
        scope.launch {
            event.onShowLoading(true)
            // Hisi devices skip the state query and are treated as recording video
            val mode = if (case.getChip() != Chip.Hisi) case.getDeviceWorkState()
            else WorkState(WorkMode(1), true, 0, true, "")
            if (mode == null) {
                event.onShowLoading(false)
                event.onShowMessage(R.string.case_ui_core_operation_failed)
                return@launch
            }
            // MStart, Ly and Hisi capture directly in the key-5 mode. In the other two branches,
            // apply returns the capture Boolean as result, while the device is still put back into
            // key-1 mode and recording in every case.
            val result = when {

                case.getChip() == Chip.MStart || case.getChip() == Chip.Ly || case.getChip() ==Chip.Hisi ->
                    case.capture(
                            case.getWorkModeByCase(5), true
                        )

                // Already in key-5 mode: capture, then switch to key-1 and restart recording, with
                // a 300 ms pause.
                mode.mode.key == 5 -> {
                    case.capture(
                        case.getWorkModeByCase(5),
                        true
                    ).apply {
                        case.setWorkMode(case.getWorkModeByCase(1))
                        case.record(case.getWorkModeByCase(1), true)
                        delay(300)
                    }
                }

                else -> {

                    // Stops an ongoing recording, switches to key-5 and captures only if that
                    // switch succeeded, otherwise result is false.
                    mode.run {
                        //当前的状态是录像
                        if (recording) {
                            case.record(
                                case.getWorkModeByCase(1), false
                            )
                        }
                        if (case.setWorkMode(
                                case.getWorkModeByCase(5)
                            ).success
                        ) {
                            case.capture(
                                case.getWorkModeByCase(5),
                                true
                            )
                        } else false
                    }.apply {
                        case.setWorkMode(case.getWorkModeByCase(1))
                        case.record(case.getWorkModeByCase(1), true)
                        delay(300)

                    }
                }
            }
            // Playback resumes with the current mode before the user sees the outcome; the shutter
            // sound plays only on success.
            liveViewPlayer?.play(case.currentWorkMode.value, true)
            event.onShowLoading(false)
            if (result) {
                sound()
                event.onShowMessage(R.string.shot_success)
            } else event.onShowMessage(R.string.case_ui_core_operation_failed)
        }
    }


    /**
     * Writes the player's current frame as a JPEG at quality 100, with a millisecond timestamp in
     * the file name. Any exception inside try, including the !! when no player or frame exists,
     * makes saveRet false.
     */
    fun saveShotImage() {
        scope.launch {
            event.onShowLoading(true)
            val bitmap = liveViewPlayer?.bitmap
            val saveRet = try {
                val saveFile = File(
                    MediaStorage.getMediaDirectory(22).absolutePath,
                    "SHOT_IMAGE_" + System.currentTimeMillis() + ".JPG"
                )
                val path: String = saveFile.absolutePath
                val fos = FileOutputStream(saveFile)
                bitmap?.compress(Bitmap.CompressFormat.JPEG, 100, fos)
                fos.close()
                if (bitmap?.isRecycled!!) {
                    bitmap.recycle()
                }
                Log.d("123-->", "保存成功，已经保存到" + path)
                true
            } catch (e: Exception) {
                e.printStackTrace()
                Log.d("123-->", "保存失败" + e)
                false
            }
            // Keeps the loading indicator up for at least 500 ms before the result message.
            delay(500)
            event.onShowLoading(false)
            if (saveRet) {
                event.onShowMessage("截图已保存在本地相册")
            } else {
                event.onShowMessage("失败")
            }
        }
    }

    override fun onLifecycleChange(event: Lifecycle.Event) {
        super.onLifecycleChange(event)
        when (event) {
            // The heartbeat service connection starts first, then camera events start in scope.
            Lifecycle.Event.ON_CREATE -> {
                startHeart()
                scope.launch {
                    case.startCameraEvent()
                }

            }

            // Detaches the player and unbinds callbacks before the heartbeat service disconnects.
            Lifecycle.Event.ON_DESTROY -> {
                liveViewPlayer?.detach()

                case.unBindEvent()
                stopHeart()
            }

            Lifecycle.Event.ON_PAUSE -> {
                isVisible = false
            }

            // ON_STOP nulled the player, so it is rebuilt in the host container and played again.
            // The status refresh covers MsCase with several cameras or deviceType 1, and HisiCase.
            Lifecycle.Event.ON_RESUME -> {
                isVisible = true
                setUpLiveViewPlayer(this@ControlViewModel.event.getPlayerContainer())
                liveViewPlayer?.play(case.currentWorkMode.value, true)
                scope.launch {
                    case.startCameraEvent()
                    if ((case is MsCase && (case.camNum > 1 || case.deviceType == 1))||case is HisiCase) {
                        onNeedRefreshStatus()

                    }
                }
            }

            // GlobalScope is not tied to scope, so stopCameraEvent runs on its own, separate from
            // this view model's coroutines.
            Lifecycle.Event.ON_STOP -> {
                isVisible = false
                stopLivePlayer()
                println("123->  Lifecycle.Event.ON_STOP ")
                destroy()
            }

            else -> {}
        }
    }

    /**
     * The cover goes up with the last frame before stopping. The container is then cleared and the
     * field nulled, so setUpLiveViewPlayer creates a new player next time.
     */
    private fun stopLivePlayer() {
        event.showPlayCover(true, liveViewPlayer?.bitmap)
        liveViewPlayer?.stop(true)
        liveViewPlayer?.detach()
        event.getPlayerContainer().removeAllViews()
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
        GlobalScope.launch {
            case.stopCameraEvent()
        }

    }

    /**
     * An icon not in the map yields a default WorkMode(); setWorkMode(Int) skips any mode whose
     * key is -1.
     */
    fun getCaseMode(icon: Int): WorkMode {
        return mapCaseMode[icon] ?: WorkMode()
    }

    /**
     * Linear search returning the first icon whose mode key matches; returns -1 when nothing
     * matches, including before getModeListIcon has filled the map.
     */
    fun getModeIcon(mode: WorkMode): Int {
        mapCaseMode.iterator().forEach {
            if (it.value.key == mode.key) {
                return it.key
            }
        }
        return -1
    }

    /**
     * Example: modes with keys 1, 5, 3 give [ic_mode_video, ic_mode_capture, -1], and -1 is mapped
     * to the key-3 mode.
     */
    fun getModeListIcon(): Array<Int?> {
        val workModeList = case.getWorkModeList()
        val icons = arrayOfNulls<Int>(workModeList.size)
        for (i in workModeList.indices) {
            val workMode = workModeList[i]
            val icon = when (workMode.key) {
                5 -> R.drawable.ic_mode_capture
                1 -> R.drawable.ic_mode_video
                else -> -1
            }
            mapCaseMode[icon] = workMode
            icons[i] = icon
        }
        return icons
    }

    fun setWorkMode(icon: Int) {
        val caseMode = getCaseMode(icon)
        if (caseMode.key != -1) {
            setWorkMode(caseMode)
        }
    }

    /**
     * Playback switches to the new mode's value before success is checked; resolution and mode are
     * reported to the host only on success.
     */
    fun setWorkMode(mode: WorkMode) {
        event.onShowLoading(true)
        scope.launch {
            val result = case.setWorkMode(mode)
            liveViewPlayer?.play(mode.value, false)
            if (result.success) {
                val resolution = case.getResolution(mode.value)
                event.onResolutionChange(resolution)
                event.onWorkModeChange(mode)
            } else {
                event.onShowMessage(R.string.case_ui_core_operation_failed)
            }
            event.onShowLoading(false)
        }
    }

    /**
     * Stops recording only when the device reports recording in key-1 mode. A null state or any
     * other mode counts as success and goes straight to onSuccessToAlbum.
     */
    fun checkWorkMode() {
        scope.launch {
            var result = true
            case.getDeviceWorkState()?.takeIf {
                it.recording && it.mode.key == 1
            }?.also {
                result = case.record(
                    WorkMode(1, it.mode.value),
                    false
                )
            }
            if (result) {
                event.onSuccessToAlbum()
            } else {
                event.onShowMessage(R.string.case_ui_core_operation_failed)
            }
        }
    }

    /**
     * Needs an SD card. The host sees onShutter(true) at once, and onShutterResult clears it
     * later. Non-Hisi devices get a modePhoto callback that stops the stream unless capturing and
     * shows the cover only when not capturing.
     */
    fun shutter(mode: WorkMode, work: Boolean, isCapture: Boolean) {
        if (!case.checkSdcard()) {
            event.onShowMessage(R.string.case_ui_core_no_scard)
            return
        }
        event.onShutter(true)
        scope.launch {
            if (case is HisiCase) {
                shutter(isCapture, mode, work)
            } else {
                shutter(
                    isCapture, mode, work, modePhoto = {
                        if (!isCapture) {
                            liveViewPlayer?.stop(true)
                        }
                        event.showPlayCover(!isCapture, liveViewPlayer?.bitmap)

                    }
                )
            }
        }
    }

    /**
     * Action 3 leaves playback alone. MsCase results are rebuilt with action 1 but keep success,
     * mode key and work.
     */
    override fun onShutterResult(result: Case.ShutterResult) {
        if (result.action != 3) {
            liveViewPlayer?.play(case.currentWorkMode.value, false)
        }
        if (case is MsCase) event.onShutterResult(
            Case.ShutterResult(
                1,
                result.success,
                result.modeKey,
                result.work
            )
        ) else event.onShutterResult(result)
        event.onShutter(false)
        if (!result.success) {
            postMessage(result)
        }
    }

    /**
     * The device's own message wins; an empty one falls back to the errorCode mapping.
     */
    private fun postMessage(result: Case.ShutterResult) {
        if (result.msg.isEmpty()) {
            event.onShowMessage(getErrorMsg(result.errorCode))
        } else event.onShowMessage(result.msg)
    }

    /**
     * Resolution updates for a mode other than the current one are dropped.
     */
    override fun onResolutionChange(new: String, mode: Int) {
        if (case.currentWorkMode.key == mode) {
            event.onResolutionChange(new)
        }
    }

    override fun onBatteryLevelChange(level: Int) {
        println("=========onBatteryLevelChange:${level}")
        event.onBatteryLevelChange(level)
    }

    /**
     * Several cards ask the host to choose. One card switches to card 0 and sets selectCardType 0
     * for the album. For Hisi, both remaining paths also send record with WorkMode(2) and false,
     * wait 500 ms and set WorkMode(11), checking CaseManager.activeCase rather than case.
     */
    fun goToAlbum() {
        scope.launch {
            if (case.hasEMM && case.cardSize > 1) {
                event.onSelectCard()
            } else if (case.hasEMM && case.cardSize == 1) {
                event.onShowLoading(true)
                stopLivePlayer()
                case.switchEMMCCard(0)
                delay(300)
                if(CaseManager.activeCase is HisiCase){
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
                if(CaseManager.activeCase is HisiCase){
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

    /**
     * Stops the player and any recording before opening settings.
     */
    fun goToSettings() {
        scope.launch {
            event.onShowLoading(true)
            stopLivePlayer()
            case.apply {
                if (isRecording()) {
                    record(getWorkModeByCase(1), false)
                }
            }
            delay(300)
            event.onShowLoading(false)
            event.enterToSettings()
        }
    }

    /**
     * Recording is stopped before switching to card type; selectCardType is a static value that
     * CameraAlbumActivity reads.
     */
    fun changeCardToAlbum(type: Int) {
        event.onShowLoading(true)
        scope.launch {
            case.apply {
                if (isRecording()) {
                    record(getWorkModeByCase(1), false)
                }
                switchEMMCCard(type)
            }
            stopLivePlayer()
            delay(300)
            CameraAlbumActivity.selectCardType = type
            event.onShowLoading(false)
            event.enterToAlbum()
        }
    }

    /**
     * Codes 1 and 2 have their own strings; every other code, including 0, gives the generic
     * failure.
     */
    private fun getErrorMsg(errorCode: Int): Int {
        return when (errorCode) {
            1 -> R.string.case_ui_core_no_scard
            2 -> R.string.case_ui_core_storage_FULL
            else -> R.string.case_ui_core_operation_failed
        }
    }


    /**
     * Implemented by the host screen; getPlayerContainer supplies the ViewGroup the player
     * attaches to and that stopLivePlayer empties.
     */
    interface Event {

        fun getPlayerContainer(): ViewGroup
        fun showPlayCover(show: Boolean, bitmap: Bitmap? = null)
        fun onShowLoading(work: Boolean)
        fun onShowMessage(msg: String)
        fun onShowMessage(msg: Int)
        fun onShutter(work: Boolean)
        fun onShutterResult(result: Case.ShutterResult)
        fun onSdCardStatusChange(work: Boolean)
        fun onSelectCard()
        fun enterToAlbum()

        fun enterToSettings()

        fun onWorkModeChange(mode: WorkMode)

        fun onResolutionChange(resolution: String)

        fun onSuccessToAlbum()

        fun onShowCamNum(show: Boolean)

        fun onInitFinish(working: Boolean, error: Boolean)

        fun haveMapIcon(show: Boolean)

        fun onBatteryLevelChange(level: Int)
    }

}
