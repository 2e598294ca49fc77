package m.mifan.exoplayer

import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import android.view.TextureView
import android.view.ViewGroup
import android.widget.FrameLayout
import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.PlaybackException
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.ui.StyledPlayerView
import java.io.File
import java.io.FileOutputStream
import java.util.concurrent.FutureTask
import java.util.concurrent.TimeUnit

/**
 * Plays one source at a time on an ExoPlayer shown in [playerView]. The video goes to
 * [textureView], which is put into the player view; preparation, errors and the play state are
 * reported through [event] on the main thread.
 */
class ExoSimplePlayer(
    private val playerView: StyledPlayerView,
    private val event: Event,
    private val textureView: TextureView
) {

    /** What the player reports to its screen. */
    interface Event {
        /** A new source is being prepared. */
        fun onPrepare()

        /** Preparation ended; [error] is true when the source could not be opened or played. */
        fun onPrepareComplete(error: Boolean)

        /** Playing started or stopped; [end] is true when the end of the source was reached. */
        fun onPlayStatus(play: Boolean, end: Boolean)
    }

    private val mainHandler = Handler(Looper.getMainLooper())
    private val player: ExoPlayer = ExoPlayer.Builder(playerView.context).build()
    /** True from setSource until the source is ready or fails. */
    private var preparing = false

    /** Duration in ms, 0 while unknown. */
    val duration: Long
        get() = player.duration.let { if (it == C.TIME_UNSET || it < 0) 0 else it }

    /** Position in ms. */
    val position: Long
        get() = player.currentPosition

    init {
        if (textureView.parent == null) {
            playerView.addView(
                textureView, 0,
                FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            )
        }
        player.setVideoTextureView(textureView)
        playerView.player = player
        player.addListener(object : Player.Listener {
            override fun onPlaybackStateChanged(playbackState: Int) {
                if (playbackState == Player.STATE_READY && preparing) {
                    preparing = false
                    event.onPrepareComplete(false)
                } else if (playbackState == Player.STATE_ENDED) {
                    event.onPlayStatus(false, true)
                }
            }

            override fun onIsPlayingChanged(isPlaying: Boolean) {
                // The end is reported once, by the ENDED state.
                if (isPlaying || player.playbackState != Player.STATE_ENDED) {
                    event.onPlayStatus(isPlaying, false)
                }
            }

            override fun onPlayerError(error: PlaybackException) {
                preparing = false
                event.onPrepareComplete(true)
            }
        })
    }

    /** Loads [path] (a file path or URL) and prepares it; playback waits for play(). */
    fun setSource(path: String) {
        preparing = true
        event.onPrepare()
        player.setMediaItem(MediaItem.fromUri(path))
        player.prepare()
    }

    /** Plays, from the start again after the end. */
    fun play() {
        if (player.playbackState == Player.STATE_ENDED) player.seekTo(0)
        player.play()
    }

    fun pause() {
        player.pause()
    }

    fun isPlaying(): Boolean = player.isPlaying

    /** Stops loading and playing; setSource prepares again. */
    fun stop() {
        preparing = false
        player.stop()
    }

    fun release() {
        preparing = false
        player.release()
        playerView.player = null
    }

    /**
     * Saves the current frame as a JPEG in [directory]. Returns the file's path, or "" when no
     * frame is available or it cannot be written. May be called off the main thread.
     */
    fun shotImage(directory: String): String {
        val bitmap = currentFrame() ?: return ""
        return try {
            val file = File(directory, "SHOT_IMAGE_" + System.currentTimeMillis() + ".JPG")
            val written = FileOutputStream(file).use { bitmap.compress(Bitmap.CompressFormat.JPEG, 100, it) }
            if (written) file.absolutePath else {
                file.delete()
                ""
            }
        } catch (e: Exception) {
            ""
        } finally {
            bitmap.recycle()
        }
    }

    /** The texture view's frame, read on the main thread; null when it has none. */
    private fun currentFrame(): Bitmap? {
        if (Looper.myLooper() == Looper.getMainLooper()) return textureView.bitmap
        val task = FutureTask { textureView.bitmap }
        mainHandler.post(task)
        return try {
            task.get(2, TimeUnit.SECONDS)
        } catch (e: Exception) {
            null
        }
    }
}
