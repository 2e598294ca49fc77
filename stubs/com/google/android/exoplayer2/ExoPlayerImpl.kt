// Stand-in for ExoPlayer 2's player implementation: decodes and renders nothing. prepare checks
// that the item can be opened (a local file, an http(s) URL answering 2xx; rtsp is taken as live),
// then the player is ready; the position advances with SystemClock.uptimeMillis while playing and
// a known duration (MediaMetadataRetriever) ends in STATE_ENDED. Listeners are called through
// posts on the main looper.
package com.google.android.exoplayer2

import android.content.Context
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.TextureView
import java.io.File
import java.net.HttpURLConnection
import java.net.URL

/**
 * Plain player on its own clock. Use it from the main thread.
 */
internal class ExoPlayerImpl(private val context: Context) : ExoPlayer {

    private val mainHandler = Handler(Looper.getMainLooper())
    private val listeners = ArrayList<Player.Listener>()
    private var mediaItem: MediaItem? = null
    private var released = false
    /** Bumped whenever a pending source check must be dropped. */
    private var generation = 0
    private var live = false
    private var durationMs = C.TIME_UNSET
    private var basePositionMs = 0L
    private var startedAtMs = 0L
    private var clockRunning = false
    private var firstFrameReported = false
    private var textureView: TextureView? = null

    private val endRunnable = Runnable {
        if (clockRunning) {
            basePositionMs = durationMs
            clockRunning = false
            playbackState = Player.STATE_ENDED
            notifyListeners { it.onIsPlayingChanged(false) }
            notifyListeners { it.onPlaybackStateChanged(Player.STATE_ENDED) }
        }
    }

    override var playbackState = Player.STATE_IDLE
        private set

    override val isPlaying: Boolean
        get() = playWhenReady && playbackState == Player.STATE_READY

    override var playWhenReady = false
        set(value) {
            field = value
            updateClock()
        }

    override val currentPosition: Long
        get() {
            if (!clockRunning) return basePositionMs
            val position = basePositionMs + SystemClock.uptimeMillis() - startedAtMs
            return if (durationMs > 0) minOf(position, durationMs) else position
        }

    override val duration: Long
        get() = durationMs

    override fun addListener(listener: Player.Listener) {
        if (!released) listeners.add(listener)
    }

    override fun setMediaItem(mediaItem: MediaItem) {
        if (released) return
        val wasPrepared = playbackState != Player.STATE_IDLE
        toIdle(notify = false)
        this.mediaItem = mediaItem
        basePositionMs = 0
        durationMs = C.TIME_UNSET
        if (wasPrepared) prepare()
    }

    override fun prepare() {
        if (released || playbackState != Player.STATE_IDLE) return
        val uri = mediaItem?.localConfiguration?.uri ?: return
        setState(Player.STATE_BUFFERING)
        firstFrameReported = false
        val token = ++generation
        when (uri.scheme?.lowercase()) {
            "rtsp", "rtmp", "udp" -> mainHandler.post { onOpened(token, null, true, C.TIME_UNSET) }
            "http", "https" -> Thread {
                val error = httpError(uri.toString())
                val duration = if (error == null) probeDuration(uri) else C.TIME_UNSET
                mainHandler.post { onOpened(token, error, false, duration) }
            }.start()
            else -> {
                val error = if (canOpenLocal(uri)) null else
                    PlaybackException("Cannot open $uri", null, PlaybackException.ERROR_CODE_IO_FILE_NOT_FOUND)
                val duration = if (error == null) probeDuration(uri) else C.TIME_UNSET
                mainHandler.post { onOpened(token, error, false, duration) }
            }
        }
    }

    override fun play() {
        if (!released) playWhenReady = true
    }

    override fun pause() {
        if (!released) playWhenReady = false
    }

    override fun seekTo(positionMs: Long) {
        if (released || live) return
        val running = clockRunning
        stopClock()
        basePositionMs = if (durationMs > 0) positionMs.coerceIn(0, durationMs) else positionMs.coerceAtLeast(0)
        if (playbackState == Player.STATE_ENDED) setState(Player.STATE_READY)
        if (running || isPlaying) startClock(notify = !running)
    }

    override fun stop() {
        if (!released) toIdle(notify = true)
    }

    override fun release() {
        if (released) return
        toIdle(notify = false)
        released = true
        listeners.clear()
        textureView = null
    }

    override fun setVideoTextureView(textureView: TextureView?) {
        this.textureView = textureView
    }

    /** Main thread: the source check of prepare [token] ended. */
    private fun onOpened(token: Int, error: PlaybackException?, isLive: Boolean, duration: Long) {
        if (token != generation || playbackState != Player.STATE_BUFFERING) return
        if (error != null) {
            generation++
            playbackState = Player.STATE_IDLE
            notifyListeners { it.onPlayerError(error) }
            notifyListeners { it.onPlaybackStateChanged(Player.STATE_IDLE) }
            return
        }
        live = isLive
        durationMs = if (duration > 0) duration else C.TIME_UNSET
        setState(Player.STATE_READY)
        updateClock()
    }

    /** Starts or stops the clock to match [isPlaying]. */
    private fun updateClock() {
        if (isPlaying && !clockRunning) startClock(notify = true)
        else if (!isPlaying && clockRunning) {
            stopClock()
            notifyListeners { it.onIsPlayingChanged(false) }
        }
    }

    private fun startClock(notify: Boolean) {
        clockRunning = true
        startedAtMs = SystemClock.uptimeMillis()
        mainHandler.removeCallbacks(endRunnable)
        if (!live && durationMs > 0) {
            mainHandler.postDelayed(endRunnable, (durationMs - basePositionMs).coerceAtLeast(0))
        }
        if (notify) notifyListeners { it.onIsPlayingChanged(true) }
        if (!firstFrameReported) {
            firstFrameReported = true
            notifyListeners { it.onRenderedFirstFrame() }
        }
    }

    private fun stopClock() {
        basePositionMs = currentPosition
        clockRunning = false
        mainHandler.removeCallbacks(endRunnable)
    }

    /** Stops the clock and drops a pending check; [notify] reports the IDLE state. */
    private fun toIdle(notify: Boolean) {
        val wasPlaying = clockRunning
        stopClock()
        generation++
        live = false
        if (wasPlaying) notifyListeners { it.onIsPlayingChanged(false) }
        if (playbackState == Player.STATE_IDLE) return
        playbackState = Player.STATE_IDLE
        if (notify) notifyListeners { it.onPlaybackStateChanged(Player.STATE_IDLE) }
    }

    private fun setState(state: Int) {
        if (playbackState == state) return
        playbackState = state
        notifyListeners { it.onPlaybackStateChanged(state) }
    }

    /** Posts [call] to each listener on the main looper. */
    private fun notifyListeners(call: (Player.Listener) -> Unit) {
        val targets = listeners.toList()
        mainHandler.post { targets.forEach { if (!released) call(it) } }
    }

    private fun canOpenLocal(uri: Uri): Boolean {
        if (uri.scheme == "content") {
            return try {
                context.contentResolver.openFileDescriptor(uri, "r")?.use { true } ?: false
            } catch (e: Exception) {
                false
            }
        }
        if (uri.scheme != null && uri.scheme != "file") return false
        val file = File(uri.path.orEmpty())
        return file.isFile && file.canRead()
    }

    /** Duration in ms from MediaMetadataRetriever, [C.TIME_UNSET] when it yields none. */
    private fun probeDuration(uri: Uri): Long {
        val retriever = MediaMetadataRetriever()
        return try {
            when (uri.scheme) {
                "http", "https" -> retriever.setDataSource(uri.toString(), HashMap())
                "content" -> retriever.setDataSource(context, uri)
                else -> retriever.setDataSource(uri.path.orEmpty())
            }
            retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)?.toLongOrNull() ?: C.TIME_UNSET
        } catch (e: Exception) {
            C.TIME_UNSET
        } finally {
            try {
                retriever.release()
            } catch (e: Exception) {
            }
        }
    }

    /** Off the main thread: null when the server answers with a 2xx status. */
    private fun httpError(url: String): PlaybackException? {
        var connection: HttpURLConnection? = null
        return try {
            connection = URL(url).openConnection() as HttpURLConnection
            connection.connectTimeout = HTTP_TIMEOUT_MS
            connection.readTimeout = HTTP_TIMEOUT_MS
            val code = connection.responseCode
            if (code in 200..299) null else
                PlaybackException("HTTP $code for $url", null, PlaybackException.ERROR_CODE_IO_BAD_HTTP_STATUS)
        } catch (e: Exception) {
            PlaybackException("No answer from $url", e, PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED)
        } finally {
            connection?.disconnect()
        }
    }

    private companion object {
        const val HTTP_TIMEOUT_MS = 3000
    }
}
