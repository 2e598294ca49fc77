// Stand-in for mobile-ffmpeg's FFmpegAsyncUtils: runs the ffmpeg arguments with Debian's ffmpeg program
// (/usr/bin/ffmpeg, else `ffmpeg` on PATH) through ProcessBuilder on a background thread, and reports
// the exit code through the callback on the main thread (0 = onFFmpegSucceed, else onFFmpegFailed).
package com.mobile.ffmpeg.util

import android.os.Handler
import android.os.Looper
import java.io.File
import java.io.IOException
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * Runs one ffmpeg command line (arguments without the program name) off the main thread; runs are
 * queued one at a time.
 */
class FFmpegAsyncUtils {
    private var callback: FFmpegExecuteCallback? = null

    fun setCallback(callback: FFmpegExecuteCallback) {
        this.callback = callback
    }

    /**
     * Calls onFFmpegStart, runs ffmpeg with [command] in the background, then reports its output as
     * succeeded (exit code 0) or failed.
     */
    fun execute(command: Array<String>) {
        val callback = callback
        val mainHandler = Handler(Looper.getMainLooper())
        callback?.onFFmpegStart()
        executor.execute {
            val (code, output) = run(command)
            mainHandler.post {
                if (code == 0) callback?.onFFmpegSucceed(output) else callback?.onFFmpegFailed(output)
            }
        }
    }

    /** Runs ffmpeg and returns its exit code and its output (stdout and stderr). */
    private fun run(command: Array<String>): Pair<Int, String> {
        // -nostdin: ffmpeg must never wait for keyboard input (such as an overwrite question).
        val program = if (File(FFMPEG_PATH).canExecute()) FFMPEG_PATH else "ffmpeg"
        return try {
            val process = ProcessBuilder(listOf(program, "-nostdin") + command)
                .redirectErrorStream(true)
                .start()
            process.outputStream.close()
            val output = process.inputStream.bufferedReader().readText()
            process.waitFor() to output
        } catch (e: IOException) {
            -1 to "cannot run $program: ${e.message}"
        } catch (e: InterruptedException) {
            Thread.currentThread().interrupt()
            -1 to "interrupted"
        }
    }

    private companion object {
        const val FFMPEG_PATH = "/usr/bin/ffmpeg"
        val executor: ExecutorService = Executors.newSingleThreadExecutor { runnable ->
            Thread(runnable, "ffmpeg").apply { isDaemon = true }
        }
    }
}
