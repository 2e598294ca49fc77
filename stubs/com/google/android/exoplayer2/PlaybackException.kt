// Stand-in for ExoPlayer 2's PlaybackException: the error a Player.Listener receives, with the
// error codes the player stand-in reports.
package com.google.android.exoplayer2

/**
 * A playback failure; [errorCode] tells its cause.
 */
open class PlaybackException(message: String?, cause: Throwable?, val errorCode: Int) : Exception(message, cause) {

    companion object {
        const val ERROR_CODE_IO_NETWORK_CONNECTION_FAILED = 2001
        const val ERROR_CODE_IO_BAD_HTTP_STATUS = 2004
        const val ERROR_CODE_IO_FILE_NOT_FOUND = 2005
    }
}
