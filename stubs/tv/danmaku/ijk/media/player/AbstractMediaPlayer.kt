// Stand-in for IJKPlayer's AbstractMediaPlayer: holds the listeners and a plain playback clock
// shared by IjkMediaPlayer and IjkExoMediaPlayer. Decodes and renders nothing: prepare checks that
// the source can be opened (a local file, an http(s) URL that answers 2xx; rtsp is taken as live),
// then prepared / info / completion / error are posted on the main looper.
package tv.danmaku.ijk.media.player

import android.content.Context
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.Surface
import java.io.File
import java.net.HttpURLConnection
import java.net.URL

/**
 * Base player: state, position clock and listeners. The position advances with
 * SystemClock.uptimeMillis while started; a known duration ends in completion.
 */
abstract class AbstractMediaPlayer : IMediaPlayer {

    private enum class State { IDLE, INITIALIZED, PREPARING, PREPARED, STARTED, PAUSED, COMPLETED, STOPPED, ERROR, END }

    private val mainHandler = Handler(Looper.getMainLooper())
    private var onPreparedListener: IMediaPlayer.OnPreparedListener? = null
    private var onCompletionListener: IMediaPlayer.OnCompletionListener? = null
    private var onErrorListener: IMediaPlayer.OnErrorListener? = null
    private var onInfoListener: IMediaPlayer.OnInfoListener? = null

    private var state = State.IDLE
    private var source: String? = null
    private var sourceContext: Context? = null
    /** Bumped whenever pending callbacks of an earlier source must be dropped. */
    private var generation = 0
    private var live = false
    private var durationMs = 0L
    private var basePositionMs = 0L
    private var startedAtMs = 0L
    private var renderingReported = false
    private var surface: Surface? = null

    private val completionRunnable = Runnable {
        if (state == State.STARTED) {
            basePositionMs = durationMs
            state = State.COMPLETED
            onCompletionListener?.onCompletion(this)
        }
    }

    /** Whether playback starts by itself once prepared. */
    protected open val startOnPrepared: Boolean
        get() = false

    override var dataSource: String?
        get() = source
        set(value) {
            check(state == State.IDLE) { "setDataSource in state $state" }
            source = value
            sourceContext = null
            state = State.INITIALIZED
        }

    /** Sets a content, file or network Uri as the source; [context] opens content Uris. */
    fun setDataSource(context: Context, uri: Uri) {
        dataSource = if (uri.scheme == null || uri.scheme == "file") uri.path else uri.toString()
        sourceContext = context
    }

    override val isPlaying: Boolean
        get() = state == State.STARTED

    override val currentPosition: Long
        get() {
            if (state != State.STARTED) return basePositionMs
            // Here the position is only the uptime elapsed since start, added to the saved base
            // and capped at the duration. IJKPlayer instead reports the position of the decoded
            // media, which stops advancing while a stream stalls or buffers.
            val position = basePositionMs + SystemClock.uptimeMillis() - startedAtMs
            return if (durationMs > 0) minOf(position, durationMs) else position
        }

    override val duration: Long
        get() = durationMs

    override fun setSurface(surface: Surface?) {
        // Here the surface is only stored and nothing is ever drawn to it, unlike IJKPlayer, which
        // renders decoded video frames onto the surface it is given.
        this.surface = surface
    }

    override fun prepareAsync() {
        check(state == State.INITIALIZED || state == State.STOPPED) { "prepareAsync in state $state" }
        state = State.PREPARING
        basePositionMs = 0
        renderingReported = false
        val token = ++generation
        val path = source.orEmpty()
        val scheme = path.substringBefore("://", "").lowercase()
        when (scheme) {
            "rtsp", "rtmp", "udp" -> mainHandler.post { onOpened(token, true, true, 0) }
            "http", "https" -> Thread {
                val ok = httpAnswers(path)
                val duration = if (ok) probeDuration(path) else 0L
                mainHandler.post { onOpened(token, ok, false, duration) }
            }.start()
            else -> {
                val ok = canOpenLocal(path)
                val duration = if (ok) probeDuration(path) else 0L
                mainHandler.post { onOpened(token, ok, false, duration) }
            }
        }
    }

    override fun start() {
        if (state != State.PREPARED && state != State.PAUSED && state != State.COMPLETED) return
        if (state == State.COMPLETED) basePositionMs = 0
        state = State.STARTED
        startedAtMs = SystemClock.uptimeMillis()
        scheduleCompletion()
        if (!renderingReported) {
            renderingReported = true
            // Here rendering start is reported on the first start after prepare even though no
            // frame is decoded. IJKPlayer sends this info only once the first video frame is
            // actually rendered.
            postCurrent { onInfoListener?.onInfo(this, IMediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START, 0) }
        }
    }

    override fun pause() {
        if (state != State.STARTED) return
        basePositionMs = currentPosition
        state = State.PAUSED
        mainHandler.removeCallbacks(completionRunnable)
    }

    override fun stop() {
        if (state !in listOf(State.PREPARING, State.PREPARED, State.STARTED, State.PAUSED, State.COMPLETED)) return
        basePositionMs = currentPosition
        state = State.STOPPED
        cancelPending()
    }

    override fun seekTo(msec: Long) {
        if (live || state !in listOf(State.PREPARED, State.STARTED, State.PAUSED, State.COMPLETED)) return
        basePositionMs = if (durationMs > 0) msec.coerceIn(0, durationMs) else msec.coerceAtLeast(0)
        if (state == State.COMPLETED) state = State.PAUSED
        if (state == State.STARTED) {
            startedAtMs = SystemClock.uptimeMillis()
            scheduleCompletion()
        }
    }

    override fun reset() {
        if (state == State.END) return
        cancelPending()
        state = State.IDLE
        source = null
        sourceContext = null
        live = false
        durationMs = 0
        basePositionMs = 0
    }

    override fun release() {
        reset()
        state = State.END
        surface = null
        onPreparedListener = null
        onCompletionListener = null
        onErrorListener = null
        onInfoListener = null
    }

    override fun setOnPreparedListener(listener: IMediaPlayer.OnPreparedListener?) {
        onPreparedListener = listener
    }

    override fun setOnCompletionListener(listener: IMediaPlayer.OnCompletionListener?) {
        onCompletionListener = listener
    }

    override fun setOnErrorListener(listener: IMediaPlayer.OnErrorListener?) {
        onErrorListener = listener
    }

    override fun setOnInfoListener(listener: IMediaPlayer.OnInfoListener?) {
        onInfoListener = listener
    }

    /** Main thread: the source check of prepare [token] ended. */
    private fun onOpened(token: Int, ok: Boolean, isLive: Boolean, duration: Long) {
        if (token != generation || state != State.PREPARING) return
        if (!ok) {
            state = State.ERROR
            val handled = onErrorListener?.onError(this, IMediaPlayer.MEDIA_ERROR_UNKNOWN, IMediaPlayer.MEDIA_ERROR_IO) ?: false
            if (!handled && state == State.ERROR) onCompletionListener?.onCompletion(this)
            return
        }
        live = isLive
        durationMs = duration
        state = State.PREPARED
        onPreparedListener?.onPrepared(this)
        if (startOnPrepared && state == State.PREPARED && token == generation) start()
    }

    private fun scheduleCompletion() {
        mainHandler.removeCallbacks(completionRunnable)
        if (!live && durationMs > 0) {
            mainHandler.postDelayed(completionRunnable, (durationMs - basePositionMs).coerceAtLeast(0))
        }
    }

    private fun cancelPending() {
        generation++
        mainHandler.removeCallbacks(completionRunnable)
    }

    /** Posts [block] on the main looper unless the source changes first. */
    private fun postCurrent(block: () -> Unit) {
        val token = generation
        mainHandler.post { if (token == generation) block() }
    }

    private fun canOpenLocal(path: String): Boolean {
        if (path.startsWith("content://")) {
            val resolver = sourceContext?.contentResolver ?: return false
            return try {
                resolver.openFileDescriptor(Uri.parse(path), "r")?.use { true } ?: false
            } catch (e: Exception) {
                false
            }
        }
        val file = File(path.removePrefix("file://"))
        return file.isFile && file.canRead()
    }

    /** Duration in ms from MediaMetadataRetriever, 0 when it yields none. */
    private fun probeDuration(path: String): Long {
        val retriever = MediaMetadataRetriever()
        return try {
            val context = sourceContext
            when {
                path.startsWith("http") -> retriever.setDataSource(path, HashMap())
                path.startsWith("content://") && context != null -> retriever.setDataSource(context, Uri.parse(path))
                else -> retriever.setDataSource(path.removePrefix("file://"))
            }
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

    /** Off the main thread: true when the server answers with a 2xx status. */
    private fun httpAnswers(url: String): Boolean {
        var connection: HttpURLConnection? = null
        return try {
            connection = URL(url).openConnection() as HttpURLConnection
            connection.connectTimeout = HTTP_TIMEOUT_MS
            connection.readTimeout = HTTP_TIMEOUT_MS
            connection.responseCode in 200..299
        } catch (e: Exception) {
            false
        } finally {
            connection?.disconnect()
        }
    }

    private companion object {
        const val HTTP_TIMEOUT_MS = 3000
    }
}
