/*
 * Plays a live stream with IjkMediaPlayer onto this TextureView and restarts the stream when it
 * fails to render or stalls. The texture listener hands each new Surface to the player.
 * lowDelayConf applies device-specific options at construction and again on a play() that follows
 * a stop(). play() then sets the URL and calls prepareAsync, and start-on-prepared, set in every
 * branch, starts playback. Player callbacks report to LiveStreamPlayerEvent and drive two
 * watchdogs: a one-shot 6 s check after prepare, and checkRunnable, which reposts itself every 3
 * s. The flags isStop, videoRenderingStart, needCheck and lastStreamTime are shared by play, stop,
 * the listeners and both watchdogs.
 */
package m.mifan.acase.mstare.player

import android.content.Context
import android.graphics.Bitmap
import android.graphics.SurfaceTexture
import android.view.Surface
import android.view.TextureView
import cn.renvofen.caeuicore.LogEx
import cn.renvofen.caeuicore.MediaCodeEx
import m.mifan.acase.core.Case
import tv.danmaku.ijk.media.player.IMediaPlayer
import tv.danmaku.ijk.media.player.IjkMediaPlayer

class IjkLivePlayerView(
    context: Context,
    private var tcpMode: Boolean = false,
    private val mute: Boolean = false,
    private val deviceType: Int = 0,
    private val event: LiveStreamPlayerEvent
) : TextureView(context) {

    /**
     * One native player serves the view for its whole life: stop() resets it for reuse, while
     * release() and onDetachedFromWindow() free it.
     */
    private val ijkMediaPlayer: IjkMediaPlayer = IjkMediaPlayer()
    /**
     * Null until the texture first becomes available; a play() after a stop hands it back to the
     * reset player.
     */
    private var mSurface: Surface? = null
    /**
     * Kept so that both watchdogs can restart the same stream.
     */
    private var currentUrl = ""
    /**
     * Cleared by each play() and set on MEDIA_INFO_VIDEO_RENDERING_START; while it is false the 6
     * s watchdog may restart the stream and the stall check never fires.
     */
    private var videoRenderingStart = false
    /**
     * True from stop() until the next play(); both watchdogs skip their restart while it is set,
     * and play() resets the player when it finds it set.
     */
    private var isStop: Boolean = false
    private var lastFrameBitmap: Bitmap? = null
    /**
     * Wall-clock time in ms of the last info event with what 0 and extra 0; it stays 0 until such
     * an event arrives, which keeps the stall check from firing.
     */
    private var lastStreamTime = 0L
    /**
     * Whether checkRunnable posts itself again when it does not restart; set on the first rendered
     * frame and cleared by stop(), release() and detach.
     */
    private var needCheck = false

    init {
        ijkMediaPlayer.reset()
        ijkMediaPlayer.setScreenOnWhilePlaying(true)
        surfaceTextureListener = object : SurfaceTextureListener {
            override fun onSurfaceTextureAvailable(
                surfaceTexture: SurfaceTexture,
                width: Int,
                height: Int
            ) {
                // A new Surface wraps each available texture, so the player gets a target whether
                // the texture appears before or after play().
                mSurface = Surface(surfaceTexture)
                ijkMediaPlayer.setSurface(mSurface)
                keepScreenOn = true
            }

            override fun onSurfaceTextureSizeChanged(
                surfaceTexture: SurfaceTexture,
                width: Int,
                height: Int
            ) {
            }

            // Returning false tells TextureView not to release the SurfaceTexture itself; only the
            // Surface wrapper is released here.
            override fun onSurfaceTextureDestroyed(surfaceTexture: SurfaceTexture): Boolean {
                mSurface?.release()
                return false
            }

            override fun onSurfaceTextureUpdated(surfaceTexture: SurfaceTexture) {
            }
        }

        // Options go on before any data source is set; play() applies them again after a stop
        // because stop() resets the player.
        lowDelayConf()

        ijkMediaPlayer.setOnCompletionListener {
            println("==========ijkMediaPlayer Completion")
            LogEx.logTag("==========ijkMediaPlayer Completion", "http")
            // A normal end is reported with error false.
            event.onPlayComplete(false)
        }

        ijkMediaPlayer.setOnErrorListener { mp: IMediaPlayer?, arg1: Int, arg2: Int ->
            println("==========ijkMediaPlayer Error")
            LogEx.logTag("==========ijkMediaPlayer Error", "http")
            // Errors reach the same callback with error true.
            event.onPlayComplete(true)
            false
        }

        ijkMediaPlayer.setOnPreparedListener {
            println("==========ijkMediaPlayer Prepared")
            LogEx.logTag("==========ijkMediaPlayer Prepared", "http")
            // Called when preparation finishes, which comes before
            // MEDIA_INFO_VIDEO_RENDERING_START rather than on an actual rendered frame.
            event.onFirstFrameRender()
            // Restart if nothing has been rendered 6 s after preparing
            postDelayed({
                try {
                    // Example: the stream is prepared at t=0, no frame arrives by t=6 s and no
                    // stop() happens in between, so the view stops and replays currentUrl; a frame
                    // at t=2 s or a stop() skips the restart.
                    if (!videoRenderingStart && !isStop) {
                        println("ijkMediaPlayer live 未渲染重新播放")
                        // stop() resets the player, so the play() that follows passes its
                        // isPlaying check and sets the surface and options again.
                        stop()
                        play(currentUrl)
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }

            }, 6000)
        }

        ijkMediaPlayer.setOnInfoListener { mp, what, extra ->
            when (what) {
                0 -> {
                    if (extra == 0) {
                        // This is the only event that updates the timestamp the stall check
                        // compares against.
                        lastStreamTime = System.currentTimeMillis()
                        //收到数据
                    }
                }
                IMediaPlayer.MEDIA_INFO_BUFFERING_START -> {
                    println("ijkMediaPlayer live onInfo ——> MEDIA_INFO_BUFFERING_START：STATE_BUFFERING_PLAYING")
                }
                IMediaPlayer.MEDIA_INFO_BUFFERING_END -> {
                    println("ijkMediaPlayer live onInfo ——> MEDIA_INFO_BUFFERING_END： STATE_PAUSED")
                }
                IMediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START -> {
                    println("ijkMediaPlayer live onInfo ——> MEDIA_INFO_VIDEO_RENDERING_START：STATE_PLAYING")
                    LogEx.logTag("==========ijkMediaPlayer media_info_video_rendering_start", "http")
                    // Marks the first rendered frame. This disables the 6 s restart and lets the
                    // stall check keep running; it is armed again here, as the check play()
                    // scheduled may already have run before this frame and stopped.
                    videoRenderingStart = true
                    needCheck = true
                    removeCallbacks(checkRunnable)
                    startCheck()
                }
                IMediaPlayer.MEDIA_INFO_VIDEO_ROTATION_CHANGED -> {
                    // 视频旋转角度，extra 可能是 0, 90, 180, 270
                    println("ijkMediaPlayer live 视频旋转角度：$extra")
                }
                IMediaPlayer.MEDIA_INFO_NOT_SEEKABLE -> {
                    println("ijkMediaPlayer live 视频不能seekTo，为直播视频")
                }
            }
            // Returning true marks every info event as handled.
            true
        }
    }

    /**
     * Ignored while the player is playing, even for a different URL, so switching streams needs
     * stop() first.
     */
    fun play(url: String) {
        if (ijkMediaPlayer.isPlaying) {
            return
        }
        println("==play $url")
        LogEx.logTag("==========ijkMediaPlayer play  $url", "http")
        // Reported before the try block, so the listener hears it even when setting the source
        // fails.
        event.onPlayPrepare()
        try {
            // After stop() the player was reset, so the surface and the device options are set
            // again; the first play() relies on those set in init.
            if (isStop) {
                ijkMediaPlayer.reset()
                ijkMediaPlayer.setSurface(mSurface)
                lowDelayConf()
            }
            videoRenderingStart = false
            currentUrl = url
            ijkMediaPlayer.dataSource = url
            // prepareAsync returns at once, and the prepared, info and error listeners carry on
            // from there.
            ijkMediaPlayer.prepareAsync()
        } catch (e: Exception) {
            e.printStackTrace()
        }
        // Cleared even when the try block failed, so the watchdogs treat the view as active.
        isStop = false
        // Schedules one stall check 3 s out; it repeats only while needCheck is set, which the
        // first rendered frame does.
        startCheck()
    }

    fun stop() {
        LogEx.logTag("==========ijkMediaPlayer stop", "http")
        // Grabs the current picture from the TextureView before the player is reset.
        lastFrameBitmap = this.bitmap
        // Marks the view as stopped, so pending watchdog runs skip their restart and the next
        // play() resets the player.
        isStop = true
        ijkMediaPlayer.stop()
        ijkMediaPlayer.reset()
        ijkMediaPlayer.dataSource = ""
        // Ends the stall-check chain; the next play() starts it again.
        needCheck = false
        removeCallbacks(checkRunnable)
    }

    /**
     * Unlike stop(), this frees the native player, and nothing in this class creates a new one;
     * onDetachedFromWindow() does the same cleanup.
     */
    fun release() {
        println("ijkMediaPlayer live  release")
        needCheck = false
        removeCallbacks(checkRunnable)
        ijkMediaPlayer.release()
    }

    // Restarts playback when no stream data has arrived for more than 3 s
    private val checkRunnable = Runnable {
        try {
            // Example: last data at 10 000 ms and now 13 500 ms gives 3 500 > 3 000, so the stream
            // restarts; a lastStreamTime of 0 or no rendered frame yet skips the restart. play()
            // clears videoRenderingStart but not lastStreamTime, so a restarted stream is not
            // judged until it renders again.
            if (videoRenderingStart && lastStreamTime != 0L && System.currentTimeMillis() - lastStreamTime > 3000 && !isStop) {
                println("ijkMediaPlayer live 卡住重新播放")
                stop()
                play(currentUrl)
            } else if (needCheck) {
                startCheck()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Posts a single run 3 s out, and each run decides whether to post the next. Example: checks
     * at 0, 3 and 6 s with data last seen at 0.1 s give a gap of 2.9 s at 3 s and 5.9 s at 6 s, so
     * a stall is caught between 3 and 6 s after the last data.
     */
    private fun startCheck() {
        postDelayed(checkRunnable, 3000)
    }

    /**
     * Picks one option set by deviceType, then adds settings common to all types: HEVC and
     * hardware decoding by codec support, audio off when muted, and TCP RTSP transport when
     * tcpMode holds.
     */
    private fun lowDelayConf() {

        when(deviceType) {
            Case.DEVICE_TYPE_0 -> {
                println("=====================  ijkMediaPlayer.setOption  DEVICE_TYPE_0")
                println("skip_loop_filter 0")

                // For DEVICE_TYPE_0, the fast, skip_frame, no_delay and low_delay options are
                // turned on only when MediaCodeEx.isHaisiCodec() holds; otherwise no_delay is set
                // to 0.
                if (MediaCodeEx.isHaisiCodec()) {
                    ijkMediaPlayer.setOption(
                        IjkMediaPlayer.OPT_CATEGORY_PLAYER,
                        "fast",
                        1
                    )
                    ijkMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_CODEC, "skip_frame", 0)
                    ijkMediaPlayer.setOption(
                        IjkMediaPlayer.OPT_CATEGORY_PLAYER,
                        "no_delay",
                        1
                    )
                    ijkMediaPlayer.setOption(
                        IjkMediaPlayer.OPT_CATEGORY_CODEC,
                        "flags",
                        "low_delay"
                    )
                } else {
                    ijkMediaPlayer.setOption(
                        IjkMediaPlayer.OPT_CATEGORY_PLAYER,
                        "no_delay",
                        0
                    )
                }

                ijkMediaPlayer.setOption(
                    IjkMediaPlayer.OPT_CATEGORY_FORMAT,
                    "analyzeduration",
                    1
                )
                ijkMediaPlayer.setOption(
                    IjkMediaPlayer.OPT_CATEGORY_FORMAT,
                    "fflags",
                    "nobuffer"
                ) // 禁用缓冲
                ijkMediaPlayer.setOption(
                    IjkMediaPlayer.OPT_CATEGORY_FORMAT,
                    "analyzemaxduration",
                    3000
                )
                ijkMediaPlayer.setOption(
                    IjkMediaPlayer.OPT_CATEGORY_FORMAT,
                    "flush_packets",
                    1
                ) // 启用数据包刷新
                // Probe size is 4096 here, against 10240 for DEVICE_TYPE_1_OL and 1024 for other
                // types.
                ijkMediaPlayer.setOption(
                    IjkMediaPlayer.OPT_CATEGORY_FORMAT,
                    "probesize",
                    4096
                ) // 设置探测大小

                ijkMediaPlayer.setOption(
                    IjkMediaPlayer.OPT_CATEGORY_PLAYER,
                    "start-on-prepared",
                    1
                )
                ijkMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "packet-buffering", 0)
                ijkMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "infbuf", 1)
                ijkMediaPlayer.setOption(
                    IjkMediaPlayer.OPT_CATEGORY_PLAYER,
                    "framedrop",
                    5
                ) //丢帧
                ijkMediaPlayer.setOption(
                    IjkMediaPlayer.OPT_CATEGORY_PLAYER,
                    "fps",
                    30
                )     //最大拉流的fps
                ijkMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "dns_cache_clear", 1)
                ijkMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_CODEC, "skip_loop_filter", 0)
                ijkMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "http-detect-range-support", 0)
                // The buffer cap is 10240 here, against 4194304 for DEVICE_TYPE_1_OL and 1024 for
                // other types.
                ijkMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "max-buffer-size", 10240)
                ijkMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "min-frames", 5)
                ijkMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "max_cached_duration", 300)
                // Only DEVICE_TYPE_0 sets the reconnect options.
                ijkMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "reconnect", 2)
                ijkMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "reconnect_interval_max", 1)
            }
            // This set uses a longer analyzeduration (1000), skips more work in decoding
            // (skip_loop_filter 48, skip_frame 8), caps frame rate with max-fps rather than fps,
            // and sets no_delay and low_delay unconditionally.
            Case.DEVICE_TYPE_1_OL -> {
                println("=====================  ijkMediaPlayer.setOption  DEVICE_TYPE_1_OL")
                println("skip_loop_filter 48")
                ijkMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "analyzeduration", 1000)        //缩短探测开销
                ijkMediaPlayer.setOption(
                    IjkMediaPlayer.OPT_CATEGORY_FORMAT,
                    "fflags",
                    "nobuffer"
                ) // 禁用缓冲
                ijkMediaPlayer.setOption(
                    IjkMediaPlayer.OPT_CATEGORY_FORMAT,
                    "analyzemaxduration",
                    5000
                )
                ijkMediaPlayer.setOption(
                    IjkMediaPlayer.OPT_CATEGORY_FORMAT,
                    "flush_packets",
                    1
                ) // 启用数据包刷新
                ijkMediaPlayer.setOption(
                    IjkMediaPlayer.OPT_CATEGORY_FORMAT,
                    "probesize",
                    10240
                ) // 设置探测大小

                ijkMediaPlayer.setOption(
                    IjkMediaPlayer.OPT_CATEGORY_PLAYER,
                    "start-on-prepared",
                    1
                )
                ijkMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "packet-buffering", 0)
                ijkMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "infbuf", 1)
                ijkMediaPlayer.setOption(
                    IjkMediaPlayer.OPT_CATEGORY_PLAYER,
                    "framedrop",
                    1
                ) //丢帧
                ijkMediaPlayer.setOption(
                    IjkMediaPlayer.OPT_CATEGORY_PLAYER,
                    "no_delay",
                    1
                )
                ijkMediaPlayer.setOption(
                    IjkMediaPlayer.OPT_CATEGORY_CODEC,
                    "flags",
                    "low_delay"
                )
                ijkMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "dns_cache_clear", 1)
                ijkMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_CODEC, "skip_loop_filter", 48)
                ijkMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "http-detect-range-support", 0)
                ijkMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "max-buffer-size", 4194304)
                ijkMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "min-frames", 2)
                ijkMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "max_cached_duration", 300)
                ijkMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "max-fps", 30)
                ijkMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_CODEC, "skip_frame", 8)
                ijkMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_CODEC, "max-reference-frame", 2)
                ijkMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "sync-av-start", 0)
            }
            else -> {
                println("=====================  ijkMediaPlayer.setOption  DEVICE_TYPE_LY")
                // Forcing tcpMode off here means the rtsp_transport tcp option at the end is only
                // set for DEVICE_TYPE_0 and DEVICE_TYPE_1_OL, and the change persists for later
                // calls.
                tcpMode = false
                ijkMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "analyzeduration", 1)
                ijkMediaPlayer.setOption(
                    IjkMediaPlayer.OPT_CATEGORY_FORMAT,
                    "fflags",
                    "nobuffer"
                ) // 禁用缓冲
                ijkMediaPlayer.setOption(
                    IjkMediaPlayer.OPT_CATEGORY_FORMAT,
                    "analyzemaxduration",
                    1000
                )
                ijkMediaPlayer.setOption(
                    IjkMediaPlayer.OPT_CATEGORY_FORMAT,
                    "flush_packets",
                    1
                ) // 启用数据包刷新
                ijkMediaPlayer.setOption(
                    IjkMediaPlayer.OPT_CATEGORY_FORMAT,
                    "probesize",
                    1024
                ) // 设置探测大小
                ijkMediaPlayer.setOption(
                    IjkMediaPlayer.OPT_CATEGORY_PLAYER,
                    "start-on-prepared",
                    1
                )
                ijkMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "packet-buffering", 0)
                ijkMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "infbuf", 1)
                ijkMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "framedrop", 5)
                ijkMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "fps", 30)
                ijkMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "fast", 1)
                ijkMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "no_delay", 1)
                ijkMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_CODEC, "flags", "low_delay")
                ijkMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "dns_cache_clear", 1)
                ijkMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_CODEC, "skip_loop_filter", 0)
                ijkMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "http-detect-range-support", 0)
                // Other types keep the smallest buffer (1024) and the shortest cache
                // (max_cached_duration 200, against 300 for the other two types).
                ijkMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "max-buffer-size", 1024)
                ijkMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "min-frames", 2)
                ijkMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "max_cached_duration", 200)
                ijkMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "videotoolbox", 0)
                ijkMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "http-detect-range-support", 0)
            }
        }

        // HEVC decoding follows H.265 support alone, independent of the mediacodec switch below.
        ijkMediaPlayer.setOption(
            IjkMediaPlayer.OPT_CATEGORY_PLAYER,
            "mediacodec-hevc",
            if (MediaCodeEx.isSupportH265Codec()) 1L else 0L
        )

        println("kasghuiasgfayu ${MediaCodeEx.isSupportH265Codec()}")
        // Hardware decoding is on only when MediaCodec is supported, H.265 is supported and
        // isHaisiCodec() holds; if any of them is false, mediacodec and its auto-rotate and
        // resolution-change handling are turned off.
        if (MediaCodeEx.isSupportMediaCodec && MediaCodeEx.isSupportH265Codec() && MediaCodeEx.isHaisiCodec()) {
            println("开启硬解码")
            ijkMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "mediacodec", 1)
            ijkMediaPlayer.setOption(
                IjkMediaPlayer.OPT_CATEGORY_PLAYER,
                "mediacodec-auto-rotate",
                1
            )
            ijkMediaPlayer.setOption(
                IjkMediaPlayer.OPT_CATEGORY_PLAYER,
                "mediacodec-handle-resolution-change",
                1
            )
        } else {
            println("关闭硬解码")
            ijkMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "mediacodec", 0)
            ijkMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "mediacodec-auto-rotate", 0)
            ijkMediaPlayer.setOption(
                IjkMediaPlayer.OPT_CATEGORY_PLAYER,
                "mediacodec-handle-resolution-change",
                0
            )
        }
        // 静音
        if (mute) {
            // With mute set, audio is turned off through the an option; views built by
            // IJKPlayerDelegate always pass mute true.
            ijkMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "an", 1)
        }
        if (tcpMode) {
            ijkMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "rtsp_transport", "tcp")
        }
    }

    /**
     * Captures the TextureView's current picture through getBitmap() on each call.
     */
    fun getLastFrame() = bitmap
    fun getBitRate() = ijkMediaPlayer.bitRate
    fun isPlaying() = ijkMediaPlayer.isPlaying

    /**
     * Does the same cleanup as release(), so removing the view from its window frees the player.
     */
    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        println("ijkMediaPlayer live  onDetachedFromWindow")
        needCheck = false
        removeCallbacks(checkRunnable)
        ijkMediaPlayer.release()
    }

}
