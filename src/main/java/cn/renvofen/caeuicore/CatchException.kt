/*
 * Installs itself as the process's default handler for uncaught exceptions while keeping the
 * previous one. On a crash it renders the stack trace to text, logs it and appends it with a
 * timestamp to a file in the cache directory when the LogEx flags allow. It then passes the crash
 * to the previous handler and kills the process.
 */
package cn.renvofen.caeuicore

import android.app.Application
import android.content.Context
import android.os.Process
import android.util.Log
import java.io.File
import java.io.PrintWriter
import java.io.StringWriter
import java.nio.charset.Charset

/**全局异常监听
 *@description:
 */
class CatchException : Thread.UncaughtExceptionHandler {

    var exceptionHandler: Thread.UncaughtExceptionHandler? = null
    private var context: Context? = null

    fun attach(application: Application) {
        context = application
        // Call attach only once, because a second call would store this object as its own previous
        // handler.
        exceptionHandler = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler(this)
    }

    override fun uncaughtException(t: Thread, e: Throwable) {
        // Any failure while logging is caught, so the crash is still forwarded and the process
        // still ends.
        try {
            val stringWriter = StringWriter()
            val printWriter = PrintWriter(stringWriter)
            e.printStackTrace(printWriter)
            val err = stringWriter.toString()
            if (LogEx.isPrintLog()) Log.i(LogEx.getLogTag() + "->", err)
            // The entry is written before the process is ended below, on the crashing thread.
            if (LogEx.isSaveLogLocal()) {
                run {
                    val fileLog =
                        File(LogEx.getLogContext().cacheDir.absolutePath, LogEx.getLogTag() + "_log.txt")
                    if (!fileLog.exists()) {
                        fileLog.createNewFile()
                    }
                    val log = LogEx.dateFormat.format(System.currentTimeMillis()) + " " + err + "\r\n"
                    fileLog.appendText(log, Charset.defaultCharset())
                }
            }
        } catch (e1: Exception) {
            e1.printStackTrace()
        }
        //如果系统提供了默认的异常处理器，则先交给系统处理，之后结束自己的进程
        if (exceptionHandler != null) {
            exceptionHandler!!.uncaughtException(t, e)
        }
        Process.killProcess(Process.myPid())
    }
}
