/*
 * Installs itself as the default uncaught exception handler, saving the one it replaces. On a
 * crash it blocks on the IO dispatcher to append a timestamped stack trace to a file, forwards the
 * throwable to the saved handler, then kills its own process.
 */
package cn.renvofen.zs.ex

import android.app.Application
import android.content.Context
import android.os.Environment
import android.os.Process
import cn.renvofen.caeuicore.LogEx.dateFormat
import java.io.File
import java.io.PrintWriter
import java.io.StringWriter
import java.nio.charset.Charset
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext

class CatchException : Thread.UncaughtExceptionHandler{

    /**
     * Saved by attach; null if no default handler existed, and then forwarding is skipped.
     */
    var exceptionHandler: Thread.UncaughtExceptionHandler? = null
    private var context: Context?  =null

    fun attach(application: Application) {
        context=application
        // Read before replacing, else the saved handler would be this object and forwarding would
        // recurse.
        exceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(this)
    }

    override fun uncaughtException(t: Thread, e: Throwable) {
        try {
            // Append the stack trace with a timestamp to a log file on external storage, before the
            // process is killed below
            runBlocking {
                withContext(Dispatchers.IO) {
                    val file = File(Environment.getExternalStorageDirectory().getAbsolutePath(), "IRO_log.txt")
                    if (!file.exists()) {
                        file.createNewFile()
                    }
                    val info=StringWriter()
                    val printWriter=PrintWriter(info)
                    e.printStackTrace(printWriter)
                    val logText = "${dateFormat.format(System.currentTimeMillis())} $info\r\n"
                    file.appendText(logText, Charset.defaultCharset())
                }
            }
        } catch (e2: Exception) {
            // Write failures are only printed, so forwarding and the kill still run.
            e2.printStackTrace()
        }
        exceptionHandler?.uncaughtException(t,e)
        Process.killProcess(Process.myPid())
    }

}
