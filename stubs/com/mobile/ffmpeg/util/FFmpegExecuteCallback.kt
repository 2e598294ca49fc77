// Stand-in for mobile-ffmpeg's FFmpegExecuteCallback: the events of one FFmpegAsyncUtils run.
package com.mobile.ffmpeg.util

/**
 * Events of an [FFmpegAsyncUtils] run; the outcome arrives on the main thread.
 */
interface FFmpegExecuteCallback {
    /** Called by execute before the command runs. */
    fun onFFmpegStart()

    /** The command ended with exit code 0; [executeOutput] is ffmpeg's output. */
    fun onFFmpegSucceed(executeOutput: String?)

    /** The command ended with another code or could not start; [executeOutput] says why. */
    fun onFFmpegFailed(executeOutput: String?)

    fun onFFmpegProgress(progress: Int?)

    fun onFFmpegCancel()
}
