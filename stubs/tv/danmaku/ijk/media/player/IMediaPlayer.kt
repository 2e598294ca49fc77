// Stand-in for IJKPlayer's IMediaPlayer: the player interface, its listener interfaces and the
// info / error codes the app reads. Implemented by AbstractMediaPlayer; plays nothing itself.
package tv.danmaku.ijk.media.player

import android.view.Surface

/**
 * A media player as the app drives it: a source, prepare, start / pause / seek, and listeners
 * that are called on the main thread.
 */
interface IMediaPlayer {

    /** The source: a file path, an http(s) URL or a live (rtsp) URL. Set only while idle. */
    var dataSource: String?

    val isPlaying: Boolean

    /** Position in ms. */
    val currentPosition: Long

    /** Duration in ms; 0 when unknown or live. */
    val duration: Long

    fun setSurface(surface: Surface?)

    fun prepareAsync()

    fun start()

    fun pause()

    fun stop()

    fun seekTo(msec: Long)

    fun reset()

    fun release()

    fun setOnPreparedListener(listener: OnPreparedListener?)

    fun setOnCompletionListener(listener: OnCompletionListener?)

    fun setOnErrorListener(listener: OnErrorListener?)

    fun setOnInfoListener(listener: OnInfoListener?)

    fun interface OnPreparedListener {
        fun onPrepared(mp: IMediaPlayer?)
    }

    fun interface OnCompletionListener {
        fun onCompletion(mp: IMediaPlayer?)
    }

    /** Returns true when handled; false also leads to the completion listener. */
    fun interface OnErrorListener {
        fun onError(mp: IMediaPlayer?, what: Int, extra: Int): Boolean
    }

    fun interface OnInfoListener {
        fun onInfo(mp: IMediaPlayer?, what: Int, extra: Int): Boolean
    }

    companion object {
        const val MEDIA_INFO_VIDEO_RENDERING_START = 3
        const val MEDIA_INFO_BUFFERING_START = 701
        const val MEDIA_INFO_BUFFERING_END = 702
        const val MEDIA_INFO_NOT_SEEKABLE = 801
        const val MEDIA_INFO_VIDEO_ROTATION_CHANGED = 10001

        const val MEDIA_ERROR_UNKNOWN = 1
        const val MEDIA_ERROR_IO = -1004
    }
}
