/*
 * Drives the time display of an AbstractMediaPlayer and passes formatted times to an Event
 * callback. A main-thread runnable reports position, duration and percent progress once a second.
 * It runs after onShow and stops after onHide, play, pause or release. Seeking happens in three
 * steps: onSeekStart records whether playback was running and pauses, onSeek maps a 0..100
 * percentage to milliseconds, and onSeekStop resumes playback and the updates only if playback had
 * been running.
 */
package m.rxt.player

import android.os.Handler
import android.os.Looper
import java.util.Formatter
import java.util.Locale
import tv.danmaku.ijk.media.player.AbstractMediaPlayer

class IjkPlayerController(private val ijkPlayer: AbstractMediaPlayer, private val event: Event) {

    private val mainHandler = Handler(Looper.getMainLooper())
    private val formatBuilder = StringBuilder()
    /**
     * The formatter writes into formatBuilder, so each stringForTime call clears that builder
     * first.
     */
    private val formatter = Formatter(formatBuilder, Locale.getDefault())
    /**
     * Reposts itself every 1000 ms until removeCallbacks stops it.
     */
    private val updateRunnable = object : Runnable {
        override fun run() {
            updateDuration()
            mainHandler.postDelayed(this, 1000L)
        }
    }

    /**
     * -1 means "read the player's current position". Example: position 30000 with duration 120000
     * gives progress 25.
     */
    fun updateDuration(position: Long = -1L) {
        val pos = if (position == -1L) {
            ijkPlayer.currentPosition
        } else {
            position
        }
        val duration = ijkPlayer.duration
        event.onUpdateTimeText(
            stringForTime(pos),
            stringForTime(duration),
            Math.round(pos * 1.0f / duration * 100)
        )
    }

    fun play() {
        onHide()
        ijkPlayer.start()
    }

    fun pause() {
        onHide()
        ijkPlayer.pause()
    }

    fun onShow() {
        // Removing the runnable first stops a second posting chain from starting.
        mainHandler.removeCallbacks(updateRunnable)
        mainHandler.post(updateRunnable)
    }

    fun onHide() {
        mainHandler.removeCallbacks(updateRunnable)
    }

    fun onCompletion(){
        pause()
        ijkPlayer.seekTo(0)
        updateDuration(0)
    }

    private var seekState: Boolean = false
    private var lastSeekPlayState = false

    fun onSeek(progress: Int) {
        // Example: progress 25 with duration 200000 seeks to 50000 ms.
        val seekTime = (progress / 100.0f * ijkPlayer.duration).toLong()
        ijkPlayer.seekTo(seekTime)
        updateDuration(seekTime)
        println("===============seekState:" + seekState)
    }

    fun onSeekStart() {
        seekState = true
        // Saved before pause, so onSeekStop knows whether to restart.
        lastSeekPlayState = ijkPlayer.isPlaying
        pause()
    }

    fun onSeekStop() {
        seekState = false
        if (lastSeekPlayState) {
            play()
            onShow()
        }
    }

    interface Event {

        fun onUpdateTimeText(position: String, duration: String, progress: Int);
    }

    fun release(){
        onHide()
    }

    /**
     * Example: 3725000 ms gives "1:02:05", and 75000 ms gives "01:15".
     */
    private fun stringForTime(timeMs: Long): String {
        val totalSeconds = timeMs / 1000
        val seconds = totalSeconds % 60
        val minutes = totalSeconds / 60 % 60
        val hours = totalSeconds / 3600
        formatBuilder.setLength(0)
        return if (hours > 0) formatter.format("%d:%02d:%02d", hours, minutes, seconds)
            .toString() else formatter.format("%02d:%02d", minutes, seconds).toString()
    }
}
