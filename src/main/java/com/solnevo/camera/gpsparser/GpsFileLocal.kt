/*
 * Stores and reads text files in the app's internal files directory, each named with a fixed
 * "gps_" prefix. Writes add a trailing newline to every call, so each write becomes one line that
 * the line-by-line reader hands back separately. Every method catches exceptions and prints them
 * instead of throwing.
 */
package com.solnevo.camera.gpsparser

import android.content.Context
import java.io.File
import java.io.FileInputStream
import java.io.InputStreamReader

object GpsFileLocal {

    // 将字符串写入内部存储
    fun writeStringToInternalStorage(
        context: Context,
        fileName: String,
        content: String,
        append: Boolean = true                 // true = 追加，false = 覆盖
    ): Boolean {
        // Returns false on any I/O failure. With append true, content is added to the end, and the
        // file is created if it is missing.
        return try {
            val file = File(context.filesDir, "$gpsFileNameprefix$fileName")
            if (append)
                file.appendText("$content\n")  // appendText 用 UTF-8
            else
                file.writeText("$content\n")
            println("字符串成功写入内部存储: ${file.absolutePath}")
            true
        } catch (e: Exception) {
            println("写入内部存储时出错: ${e.message}")
            false
        }
    }

    // 从内部存储读取字符串
    fun readStringFromInternalStorage(context: Context, fileName: String): String {
        // Returns "" both for a missing file and for a read error. An empty file looks the same to
        // the caller.
        return try {
            val file = File(context.filesDir, "$gpsFileNameprefix$fileName")

            if (!file.exists()) {
                println("文件不存在: $gpsFileNameprefix$fileName")
                return ""
            }
            // 使用Kotlin的扩展函数直接读取为字符串
            file.readText()
        } catch (e: Exception) {
            println("读取内部存储时出错: ${e.message}")
            ""
        }
    }

    // 分行读取文本
    fun readInternalStorageLineByLine(
        context: Context,
        fileName: String,
        onEachLine: (String) -> Unit
    ) {
        // The callback runs inside the try block, so an exception it throws stops reading and is
        // only printed. use closes the reader on every exit.
        try {
            val file = File(context.filesDir, "$gpsFileNameprefix$fileName")
            if (!file.exists()) {
                println("文件不存在: $gpsFileNameprefix$fileName")
                return
            }

            // 使用BufferedReader逐行处理
            InputStreamReader(FileInputStream(file), Charsets.UTF_8).buffered().use { reader ->
                while (true) {
                    val line = reader.readLine() ?: break
                    onEachLine(line)
                }
            }
        } catch (e: Exception) {
            println("逐行读取时出错: ${e.message}")
        }
    }

    /**
     * All three methods build file names with this prefix, so callers pass only the bare name.
     */
    private const val gpsFileNameprefix = "gps_"
}
