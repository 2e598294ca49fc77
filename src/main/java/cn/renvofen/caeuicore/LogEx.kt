/*
 * Provides a process-wide logger. It sends tagged messages to Logcat and appends timestamped lines
 * to text files in the app's cache directory, and a dialog can view, share or delete those files.
 * initLog must run before any other call: file paths are built from mContext.cacheDir, and the
 * lateinit field throws while unset. File writes run on a three-thread pool, so calls return
 * before the line is on disk, and two writes can run at once. Files are named from log_tag and an
 * optional saveTag: null gives "<tag>_log.txt", otherwise "<tag>_log_<saveTag>.txt".
 */
package cn.renvofen.caeuicore

import android.annotation.SuppressLint
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.text.format.Formatter
import android.util.Log
import android.widget.FrameLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.content.FileProvider
import androidx.core.widget.NestedScrollView
import java.io.BufferedReader
import java.io.File
import java.io.FileInputStream
import java.io.InputStreamReader
import java.io.PrintWriter
import java.io.StringWriter
import java.nio.charset.Charset
import java.text.SimpleDateFormat
import java.util.concurrent.ScheduledThreadPoolExecutor

@SuppressLint("StaticFieldLeak")
object LogEx {
    @SuppressLint("SimpleDateFormat")
    val dateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
    /**
     * Serves as the Logcat tag (with "->" appended) and as the file name prefix, so a new tag from
     * initLog points later reads, sizes and deletes at different files.
     */
    private var log_tag = "IRO"
    private var logSaveLocal = true
    private var printLog = true
    /**
     * Runs file appends and the dialog's file read off the calling thread; with three threads,
     * saved lines can reach the file in a different order from the calls.
     */
    val threadPool = ScheduledThreadPoolExecutor(3)
    /**
     * Set only by initLog; any member that reaches it earlier throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var mContext: Context
    /**
     * Replaces all four settings at once, and the object keeps the given context for as long as it
     * lives.
     */
    fun initLog(
        context: Context,
        logTag: String,
        isSaveLogLocal: Boolean,
        isPrintLog: Boolean
    ) {
        mContext = context
        logSaveLocal = isSaveLogLocal
        log_tag = logTag
        printLog = isPrintLog
    }

    /**
     * Switches the default file write without touching the Logcat switch; logD(message, true)
     * still saves while this is false.
     */
    fun saveLocal(isSave: Boolean) {
        logSaveLocal = isSave
    }

    fun isSaveLogLocal() = logSaveLocal

    fun getLogContext() = mContext

    fun isPrintLog() = printLog

    fun getLogTag() = log_tag

    /**
     * Returns a readable size from Formatter, or the literal "0KB" when the file is missing; an
     * existing empty file still goes through Formatter.
     */
    fun getLogSize(saveTag: String? = null): String {
        val file = File(
            mContext.cacheDir.absolutePath,
            if (saveTag == null) "${log_tag}_log.txt" else "${log_tag}_log_${saveTag}.txt"
        )
        var size = "0KB"
        if (file.exists()) {
            size = Formatter.formatFileSize(mContext, file.length())
        }
        return size
    }

    /**
     * Builds the path only, and the file may not exist; the dialog's share button uses it to find
     * the file to send.
     */
    fun getLogFile(saveTag: String? = null): File {
        return File(
            mContext.cacheDir.absolutePath,
            if (saveTag == null) "${log_tag}_log.txt" else "${log_tag}_log_${saveTag}.txt"
        )
    }

    fun clearLog(saveTag: String? = null) {
        // File.delete returns false for a missing file and the result is ignored, so a second
        // clear does nothing.
        File(
            mContext.cacheDir.absolutePath,
            if (saveTag == null) "${log_tag}_log.txt" else "${log_tag}_log_${saveTag}.txt"
        ).delete()
    }

    /**
     * Saves when isSave or logSaveLocal is true, with one write either way; isSave forces a write
     * while file saving is off. It always writes the default file, never a saveTag file.
     */
    fun logD(message: String, isSave: Boolean = false) {
        if (printLog) {
            Log.d("${log_tag}->", message)
        }
        if (isSave) {
            threadPool.execute {
                try {
                    val file = File(mContext.cacheDir.absolutePath, "${log_tag}_log.txt")
                    if (!file.exists()) {
                        file.createNewFile()
                    }
                    file.appendText(
                        dateFormat.format(System.currentTimeMillis()) + " " + message + "\r\n",
                        Charset.defaultCharset()
                    )
                } catch (e: java.lang.Exception) {
                    // An IO failure is printed to stderr and dropped, and the caller never learns
                    // the line was lost.
                    e.printStackTrace()
                }
            }
        } else {
            if (logSaveLocal) {
                threadPool.execute {
                    try {
                        val file = File(mContext.cacheDir.absolutePath, "${log_tag}_log.txt")
                        if (!file.exists()) {
                            file.createNewFile()
                        }
                        file.appendText(
                            dateFormat.format(System.currentTimeMillis()) + " " + message + "\r\n",
                            Charset.defaultCharset()
                        )
                    } catch (e: java.lang.Exception) {
                        e.printStackTrace()
                    }
                }
            }
        }
    }

    /**
     * Renders the full stack trace into a string through StringWriter and PrintWriter, then logs
     * and saves it like a message; it has no per-call save override and follows only logSaveLocal.
     */
    fun logD(exception: java.lang.Exception) {
        val sw = StringWriter()
        val pw = PrintWriter(sw)
        exception.printStackTrace(pw)
        val errorStackTrace = sw.toString()
        if (printLog) {
            Log.d("${log_tag}->", errorStackTrace)
        }
        if (logSaveLocal) {
            threadPool.execute {
                try {
                    val file = File(mContext.cacheDir.absolutePath, "${log_tag}_log.txt")
                    if (!file.exists()) {
                        file.createNewFile()
                    }
                    file.appendText(
                        dateFormat.format(System.currentTimeMillis()) + " " + errorStackTrace + "\r\n",
                        Charset.defaultCharset()
                    )
                } catch (e: java.lang.Exception) {
                    e.printStackTrace()
                }
            }
        }
    }

    /**
     * Same path as logD under logSaveLocal, at error priority.
     */
    fun logE(message: String) {
        if (printLog) {
            Log.e("${log_tag}->", message)
        }
        if (logSaveLocal) {
            threadPool.execute {
                val file = File(mContext.cacheDir.absolutePath, "${log_tag}_log.txt")
                if (!file.exists()) {
                    file.createNewFile()
                }
                file.appendText(
                    dateFormat.format(System.currentTimeMillis()) + " " + message + "\r\n",
                    Charset.defaultCharset()
                )
            }
        }
    }

    /**
     * Accepts any Throwable, not only Exception; sw.buffer.toString() gives the same text as
     * sw.toString() in logD(exception).
     */
    fun logE(throwable: Throwable) {
        val sw = StringWriter()
        val pw = PrintWriter(sw)
        throwable.printStackTrace(pw)
        val errorStackTrace = sw.buffer.toString()
        if (printLog) {
            Log.e("${log_tag}->", errorStackTrace)
        }
        if (logSaveLocal) {
            threadPool.execute {
                val file = File(mContext.cacheDir.absolutePath, "${log_tag}_log.txt")
                if (!file.exists()) {
                    file.createNewFile()
                }
                file.appendText(
                    dateFormat.format(System.currentTimeMillis()) + " " + errorStackTrace + "\r\n",
                    Charset.defaultCharset()
                )
            }
        }
    }

    /**
     * The only writer that uses saveTag: a non-null saveTag prefixes the Logcat line and sends the
     * saved line to its own file. With tag IRO, logTag("x", "http") appends to IRO_log_http.txt,
     * and the saved text does not include "http".
     */
    fun logTag(message: String, saveTag: String? = null) {
        if (printLog) {
            // With saveTag null, the elvis gives an empty string, so the Logcat text starts with
            // one space.
            Log.i("${log_tag}->", "${saveTag ?: ""} $message")
        }
        if (logSaveLocal) {
            threadPool.execute {
                val file = File(
                    mContext.cacheDir.absolutePath,
                    if (saveTag == null) "${log_tag}_log.txt" else "${log_tag}_log_${saveTag}.txt"
                )
                if (!file.exists()) {
                    file.createNewFile()
                }
                file.appendText(
                    dateFormat.format(System.currentTimeMillis()) + " " + message + "\r\n",
                    Charset.defaultCharset()
                )
            }
        }
    }


    /**
     * Reads the file on a pool thread, then posts to the main looper, because views and the
     * AlertDialog must be built on the UI thread. The context passed here locates the file for
     * reading and clearing, while sharing goes through getLogFile and so through mContext.
     */
    fun showLogDialog(context: Context, saveTag: String? = null) {
        threadPool.execute {
            val stringBuilder = StringBuilder()
            val name = if (saveTag == null) "${log_tag}_log.txt" else "${log_tag}_log_${saveTag}.txt"
            try {
                val logFile: File = File(context.cacheDir.absolutePath, name)
                if (logFile.exists()) {

                    val size = logFile.length()
                    // Size in mebibytes. 0.08 of those is about 83,886 bytes, so a 50,000-byte
                    // file is shown in full, while a 100,000-byte file is replaced by a notice.
                    val sizeMb = size / 1024f / 1024f
                    println("====== log file size=$sizeMb")
                    if (sizeMb < 0.08) {
                        // Read as UTF-8 while writers append with Charset.defaultCharset(); the
                        // two agree on Android, whose default charset is UTF-8.
                        val inputreader = InputStreamReader(FileInputStream(logFile), "UTF-8")
                        val buffreader = BufferedReader(inputreader)
                        var line: String? = ""
                        //分行读取
                        while (buffreader.readLine().also { line = it } != null) {
                            // Each line is prefixed by the separator, so the shown text begins
                            // with an empty line.
                            stringBuilder.append((System.lineSeparator() + line))
                        }
                        buffreader.close()
                        inputreader.close()
                    } else {
                        // Notice, in Chinese, that the log is too large to show and should be
                        // cleared first or shared directly.
                        stringBuilder.append("log累计太多 无法展示 请先清空 无需展示也可直接分享")
                    }
                }

            } catch (e: java.lang.Exception) {
                // A read failure is only printed, and the dialog still opens with whatever was
                // read, possibly nothing.
                e.printStackTrace()
            }
            // A missing file reaches this point with an empty builder, so the dialog opens blank.
            Handler(Looper.getMainLooper()).post {
                val outerLayout = FrameLayout(context)
                outerLayout.layoutParams = FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT
                )

                // Lets long log text scroll inside the dialog instead of stretching it.
                val scrollView = NestedScrollView(context)
                val svParams = FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT
                )
                scrollView.layoutParams = svParams

                val message = TextView(context)
                message.layoutParams = FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT
                )

                scrollView.addView(message)
                outerLayout.addView(scrollView)
                message.text = stringBuilder.toString()
                AlertDialog.Builder(context)
                    .setView(outerLayout)
                    .setCancelable(true)
                    .setPositiveButton("分享") { dialog: DialogInterface, which: Int ->
                        val logFile = getLogFile(saveTag)
                        // Sharing does nothing when the file is missing or empty, and the user
                        // gets no message.
                        if (logFile.exists() && logFile.length() > 0) {
                            var intent = Intent(Intent.ACTION_SEND)
                            val fileUri: Uri
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                fileUri = FileProvider.getUriForFile(
                                    context,
                                    "${context.applicationInfo.packageName}.logfile.fileprovider",
                                    logFile
                                )
                                intent.putExtra(Intent.EXTRA_STREAM, fileUri)
                                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                            } else {
                                fileUri = Uri.fromFile(logFile)
                                intent.putExtra(Intent.EXTRA_STREAM, fileUri)
                            }

                            intent.type = "text/plain"
                            //非activity启动 需要添加FLAG
                            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                            // Added again because the assignment above replaces all earlier flags,
                            // including the grant set in the Android 7.0 branch.
                            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                            context.startActivity(Intent.createChooser(intent, "Share File"))
                        }
                    }
                    .setNegativeButton("清除") { dialog: DialogInterface, which: Int ->
                        val file : File= File(context.cacheDir.absolutePath, name)
                        if(file.exists()){
                            file.delete()
                        }
                    }
                    .show()
            }
        }
    }
}
