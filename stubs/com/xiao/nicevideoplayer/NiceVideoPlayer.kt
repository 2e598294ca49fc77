// Stand-in for NiceVideoPlayer's NiceVideoPlayer (the app's changed copy; members taken from its
// callers): a FrameLayout that plays its URL on the IjkMediaPlayer stand-in and reports the play
// states to its TxVideoPlayerController. Renders no video: a NiceTextureView is put into the
// content view as the player's surface.
package com.xiao.nicevideoplayer

import android.content.Context
import android.graphics.Bitmap
import android.graphics.SurfaceTexture
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.view.Surface
import android.view.TextureView
import android.view.ViewGroup
import android.widget.FrameLayout
import java.io.File
import java.io.FileOutputStream
import java.util.concurrent.FutureTask
import java.util.concurrent.TimeUnit
import tv.danmaku.ijk.media.player.IjkMediaPlayer

/**
 * Video player view. setUp gives the URL, start() prepares and plays it; the controller is told
 * each state (STATE_*) change.
 */
class NiceVideoPlayer @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    private val mainHandler = Handler(Looper.getMainLooper())
    private var playerType = TYPE_IJK
    private var contentView: ViewGroup? = null
    private var url: String? = null
    private var mediaPlayer: IjkMediaPlayer? = null
    private var textureView: NiceTextureView? = null
    private var surface: Surface? = null
    private var currentState = STATE_IDLE
    private var currentMode = MODE_NORMAL

    /** The controller given by setController. */
    lateinit var playerController: TxVideoPlayerController
        private set

    val isPlaying: Boolean
        get() = currentState == STATE_PLAYING

    val isBufferingPlaying: Boolean
        get() = currentState == STATE_BUFFERING_PLAYING

    val isPaused: Boolean
        get() = currentState == STATE_PAUSED

    val isBufferingPaused: Boolean
        get() = currentState == STATE_BUFFERING_PAUSED

    /** Duration in ms, 0 while unknown. */
    val duration: Long
        get() = mediaPlayer?.duration ?: 0L

    /** Position in ms. */
    val currentPosition: Long
        get() = mediaPlayer?.currentPosition ?: 0L

    /** Player kernel; only TYPE_IJK is used. */
    fun setPlayerType(playerType: Int) {
        this.playerType = playerType
    }

    /** The view group the video surface goes into; this view when none is set. */
    fun setContentView(view: ViewGroup?) {
        contentView = view
    }

    /** Sets the URL (file path or http URL) that start() plays; headers are not used. */
    fun setUp(url: String, @Suppress("UNUSED_PARAMETER") headers: Map<String, String>?) {
        this.url = url
    }

    /** Shows [controller] over the video and reports the states to it. */
    fun setController(controller: TxVideoPlayerController) {
        if (::playerController.isInitialized) removeView(playerController)
        playerController = controller
        addView(controller, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
    }

    /** Prepares and plays the URL; does nothing unless idle. */
    fun start() {
        if (currentState != STATE_IDLE) return
        val source = url ?: return
        val player = IjkMediaPlayer()
        mediaPlayer = player
        player.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "start-on-prepared", 0)
        player.setOnPreparedListener {
            setState(STATE_PREPARED)
            player.start()
            setState(STATE_PLAYING)
        }
        player.setOnCompletionListener { setState(STATE_COMPLETED) }
        player.setOnErrorListener { _, _, _ ->
            setState(STATE_ERROR)
            true
        }
        attachTextureView(player)
        try {
            player.dataSource = source
            player.prepareAsync()
            setState(STATE_PREPARING)
        } catch (e: IllegalStateException) {
            setState(STATE_ERROR)
        }
    }

    /** Resumes after pause; after completion or an error, opens the URL again. */
    fun restart() {
        when (currentState) {
            STATE_PAUSED -> {
                mediaPlayer?.start()
                setState(STATE_PLAYING)
            }
            STATE_BUFFERING_PAUSED -> {
                mediaPlayer?.start()
                setState(STATE_BUFFERING_PLAYING)
            }
            STATE_COMPLETED, STATE_ERROR -> {
                releaseStop()
                start()
            }
        }
    }

    fun pause() {
        when (currentState) {
            STATE_PLAYING -> {
                mediaPlayer?.pause()
                setState(STATE_PAUSED)
            }
            STATE_BUFFERING_PLAYING -> {
                mediaPlayer?.pause()
                setState(STATE_BUFFERING_PAUSED)
            }
        }
    }

    /** Stops and frees the media player; the URL, controller and mode stay. */
    fun releaseStop() {
        mediaPlayer?.release()
        mediaPlayer = null
        textureView?.let { (it.parent as? ViewGroup)?.removeView(it) }
        textureView = null
        setState(STATE_IDLE)
    }

    /** Frees the media player; the controller shows its cover again. */
    fun release() {
        releaseStop()
    }

    fun isFullScreen(): Boolean = currentMode == MODE_FULL_SCREEN

    /** MODE_NORMAL or MODE_FULL_SCREEN; the screen changes the orientation itself. */
    fun setCurrentMode(mode: Int) {
        currentMode = mode
    }

    /** Saves the current frame as a JPEG in [directory]; nothing when no frame is available. */
    fun shotImage(directory: String) {
        val bitmap = currentFrame() ?: return
        try {
            val file = File(directory, "SHOT_IMAGE_" + System.currentTimeMillis() + ".JPG")
            val written = FileOutputStream(file).use { bitmap.compress(Bitmap.CompressFormat.JPEG, 100, it) }
            if (!written) file.delete()
        } catch (e: Exception) {
        } finally {
            bitmap.recycle()
        }
    }

    private fun attachTextureView(player: IjkMediaPlayer) {
        val view = NiceTextureView(context)
        view.surfaceTextureListener = object : TextureView.SurfaceTextureListener {
            override fun onSurfaceTextureAvailable(texture: SurfaceTexture, width: Int, height: Int) {
                surface = Surface(texture).also { player.setSurface(it) }
            }

            override fun onSurfaceTextureSizeChanged(texture: SurfaceTexture, width: Int, height: Int) {
            }

            override fun onSurfaceTextureDestroyed(texture: SurfaceTexture): Boolean {
                player.setSurface(null)
                surface?.release()
                surface = null
                return true
            }

            override fun onSurfaceTextureUpdated(texture: SurfaceTexture) {
            }
        }
        (contentView ?: this).addView(view, 0, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        textureView = view
    }

    /** The texture view's frame, read on the main thread; null when it has none. */
    private fun currentFrame(): Bitmap? {
        val view = textureView ?: return null
        if (Looper.myLooper() == Looper.getMainLooper()) return view.bitmap
        val task = FutureTask { view.bitmap }
        mainHandler.post(task)
        return try {
            task.get(2, TimeUnit.SECONDS)
        } catch (e: Exception) {
            null
        }
    }

    private fun setState(state: Int) {
        if (currentState == state) return
        currentState = state
        if (::playerController.isInitialized) playerController.onPlayStateChanged(state)
    }

    companion object {
        const val TYPE_IJK = 111

        const val MODE_NORMAL = 10
        const val MODE_FULL_SCREEN = 11

        const val STATE_ERROR = -1
        const val STATE_IDLE = 0
        const val STATE_PREPARING = 1
        const val STATE_PREPARED = 2
        const val STATE_PLAYING = 3
        const val STATE_PAUSED = 4
        const val STATE_BUFFERING_PLAYING = 5
        const val STATE_BUFFERING_PAUSED = 6
        const val STATE_COMPLETED = 7
    }
}
