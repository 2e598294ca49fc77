// Stand-in for NiceVideoPlayer's NiceVideoPlayerManager: remembers the current player so that a
// screen can release it.
package com.xiao.nicevideoplayer

/**
 * Holds the player in use, one for the app.
 */
class NiceVideoPlayerManager private constructor() {

    /** The player in use. Kotlin callers assign it; Java-style callers use [setCurrentNiceVideoPlayer]. */
    var currentNiceVideoPlayer: NiceVideoPlayer? = null
        @JvmName("assignCurrentNiceVideoPlayer") set

    fun setCurrentNiceVideoPlayer(player: NiceVideoPlayer?) {
        currentNiceVideoPlayer = player
    }

    /** Releases the current player and forgets it. */
    fun releaseNiceVideoPlayer() {
        currentNiceVideoPlayer?.release()
        currentNiceVideoPlayer = null
    }

    companion object {
        private val manager = NiceVideoPlayerManager()

        @JvmStatic
        fun instance(): NiceVideoPlayerManager = manager
    }
}
