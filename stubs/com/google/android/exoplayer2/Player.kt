// Stand-in for ExoPlayer 2's Player interface: the members and listener callbacks that
// m.mifan.exoplayer.ExoSimplePlayer uses. Implemented by the ExoPlayer stand-in.
package com.google.android.exoplayer2

import android.view.TextureView

/**
 * A player of one media item. Listener callbacks arrive on the main thread.
 */
interface Player {

    /** Player events; every callback has an empty default. */
    interface Listener {
        fun onPlaybackStateChanged(playbackState: Int) {}

        fun onIsPlayingChanged(isPlaying: Boolean) {}

        fun onPlayerError(error: PlaybackException) {}

        fun onRenderedFirstFrame() {}
    }

    /** One of [STATE_IDLE], [STATE_BUFFERING], [STATE_READY], [STATE_ENDED]. */
    val playbackState: Int

    /** Ready and asked to play. */
    val isPlaying: Boolean

    /** Play as soon as ready. */
    var playWhenReady: Boolean

    /** Position in ms. */
    val currentPosition: Long

    /** Duration in ms, or [C.TIME_UNSET] when not known. */
    val duration: Long

    fun addListener(listener: Listener)

    /** Replaces the item; a prepared player loads the new one at once. */
    fun setMediaItem(mediaItem: MediaItem)

    fun prepare()

    fun play()

    fun pause()

    fun seekTo(positionMs: Long)

    /** Back to [STATE_IDLE]; prepare() loads the item again. */
    fun stop()

    fun release()

    fun setVideoTextureView(textureView: TextureView?)

    companion object {
        const val STATE_IDLE = 1
        const val STATE_BUFFERING = 2
        const val STATE_READY = 3
        const val STATE_ENDED = 4
    }
}
