// Stand-in for the HiSilicon HiCamPlayer SDK player: decodes and draws nothing. prepare() blocks
// while it checks the source (rtsp is taken as a live stream; a local file must exist; an http(s)
// URL must answer 2xx) and throws IOException when it cannot be opened. State changes, errors and
// the end of a file (its MediaMetadataRetriever duration) are posted to the listener on the main
// looper.
package com.hisilicon.camplayer

import android.media.MediaMetadataRetriever
import android.os.Handler
import android.os.Looper
import android.view.SurfaceHolder
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.nio.ByteBuffer

/**
 * Camera stream player. May be driven from a worker thread.
 */
class HiCamPlayer {

    enum class HiCamPlayerState {
        HICAMPLAYER_STATE_IDLE,
        HICAMPLAYER_STATE_PREPARED,
        HICAMPLAYER_STATE_PLAY,
        HICAMPLAYER_STATE_PAUSE,
        HICAMPLAYER_STATE_STOP,
        HICAMPLAYER_STATE_ERROR
    }

    /** Player events, called on the main thread. */
    interface HiCamPlayerStateListener {
        /** The picture's aspect ratio changed. */
        fun onASRChange(player: HiCamPlayer?)

        fun onBufferingUpdate(player: HiCamPlayer?, percent: Int)

        fun onError(player: HiCamPlayer?, msg: String, extra: Int)

        /** A file reached its end. */
        fun onFinish(player: HiCamPlayer?)

        fun onStateChange(player: HiCamPlayer?, state: HiCamPlayerState?)
    }

    private val mainHandler = Handler(Looper.getMainLooper())
    @Volatile
    private var listener: HiCamPlayerStateListener? = null
    @Volatile
    private var state = HiCamPlayerState.HICAMPLAYER_STATE_IDLE
    @Volatile
    private var released = false
    private var url: String? = null
    private var display: SurfaceHolder? = null
    private var durationMs = 0L

    private val finishRunnable = Runnable {
        if (state == HiCamPlayerState.HICAMPLAYER_STATE_PLAY) {
            setState(HiCamPlayerState.HICAMPLAYER_STATE_STOP)
            listener?.onFinish(this)
        }
    }

    val isPlaying: Boolean
        get() = state == HiCamPlayerState.HICAMPLAYER_STATE_PLAY

    fun setHiCamPlayerListener(listener: HiCamPlayerStateListener?) {
        this.listener = listener
    }

    fun reset() {
        mainHandler.removeCallbacks(finishRunnable)
        url = null
        durationMs = 0
        setState(HiCamPlayerState.HICAMPLAYER_STATE_IDLE)
    }

    fun setDataSource(url: String) {
        this.url = url
    }

    fun setDisplay(holder: SurfaceHolder?) {
        display = holder
    }

    /** Opens the source, blocking; throws IOException when it cannot be opened. */
    @Throws(IOException::class)
    fun prepare() {
        val source = url ?: throw IllegalStateException("no data source")
        val scheme = source.substringBefore("://", "").lowercase()
        val error = when (scheme) {
            "rtsp", "rtmp", "udp" -> null
            "http", "https" -> httpError(source)
            else -> if (File(source.removePrefix("file://")).isFile) null else "cannot open $source"
        }
        if (error != null) {
            setState(HiCamPlayerState.HICAMPLAYER_STATE_ERROR)
            post { it.onError(this, error, -1) }
            throw IOException(error)
        }
        durationMs = if (scheme == "rtsp" || scheme == "rtmp" || scheme == "udp") 0 else probeDuration(source)
        setState(HiCamPlayerState.HICAMPLAYER_STATE_PREPARED)
    }

    fun start() {
        if (state != HiCamPlayerState.HICAMPLAYER_STATE_PREPARED && state != HiCamPlayerState.HICAMPLAYER_STATE_PAUSE) return
        setState(HiCamPlayerState.HICAMPLAYER_STATE_PLAY)
        if (durationMs > 0) mainHandler.postDelayed(finishRunnable, durationMs)
    }

    fun stop() {
        if (state == HiCamPlayerState.HICAMPLAYER_STATE_IDLE || released) return
        mainHandler.removeCallbacks(finishRunnable)
        setState(HiCamPlayerState.HICAMPLAYER_STATE_STOP)
    }

    fun release() {
        if (released) return
        mainHandler.removeCallbacks(finishRunnable)
        state = HiCamPlayerState.HICAMPLAYER_STATE_IDLE
        released = true
        listener = null
        display = null
    }

    /** Copies the last decoded video frame into [buffer] and returns its size; 0 as none is decoded. */
    fun getRecordVideo(@Suppress("UNUSED_PARAMETER") buffer: ByteBuffer): Int = 0

    private fun setState(newState: HiCamPlayerState) {
        if (released || state == newState) return
        state = newState
        post { it.onStateChange(this, newState) }
    }

    /** Posts [call] to the listener on the main looper unless released first. */
    private fun post(call: (HiCamPlayerStateListener) -> Unit) {
        mainHandler.post { if (!released) listener?.let(call) }
    }

    private fun probeDuration(source: String): Long {
        val retriever = MediaMetadataRetriever()
        return try {
            if (source.startsWith("http")) retriever.setDataSource(source, HashMap())
            else retriever.setDataSource(source.removePrefix("file://"))
            retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)?.toLongOrNull() ?: 0L
        } catch (e: Exception) {
            0L
        } finally {
            try {
                retriever.release()
            } catch (e: Exception) {
            }
        }
    }

    /** Null when the server answers with a 2xx status, else the reason. */
    private fun httpError(source: String): String? {
        var connection: HttpURLConnection? = null
        return try {
            connection = URL(source).openConnection() as HttpURLConnection
            connection.connectTimeout = HTTP_TIMEOUT_MS
            connection.readTimeout = HTTP_TIMEOUT_MS
            val code = connection.responseCode
            if (code in 200..299) null else "HTTP $code for $source"
        } catch (e: Exception) {
            "no answer from $source"
        } finally {
            connection?.disconnect()
        }
    }

    private companion object {
        const val HTTP_TIMEOUT_MS = 3000
    }
}
