/*
 * Posts one file as multipart/form-data over HttpURLConnection. The outcome goes into a
 * CompletableDeferred, so both success and failure give a caller waiting on it, for example
 * through awaitUploadResult, a String. The body is a text header part, the file bytes in 4096-byte
 * chunks and a closing boundary, and Content-Length is the sum of those three.
 */
package m.mifan.acase.ly

import java.io.BufferedReader
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader
import java.io.OutputStream
import java.io.FileInputStream
import java.net.HttpURLConnection
import java.net.URL
import java.nio.charset.Charset
import java.text.SimpleDateFormat
import java.util.Date
import java.util.HashMap

import kotlinx.coroutines.CompletableDeferred

import m.mifan.acase.core.ProgressRequestListener

/**
 * Uploads [file] as multipart/form-data to [uploadUrl], reporting progress to [listener].
 * The response body (or an error text) completes [completableDeferred]; the result of that
 * completion is returned.
 */
fun uploadFwFileRequest(
    name: String,
    uploadUrl: String,
    file: File,
    listener: ProgressRequestListener,
    completableDeferred: CompletableDeferred<String>
): Boolean {
    // Each entry in params would become a plain form field ahead of the file part; as created here
    // it is empty.
    val params: MutableMap<String, Any> = HashMap()
    val PREFIX = "--"
    val LINEND = "\r\n"
    // The current time, formatted milliseconds first, is added so the boundary differs between
    // calls.
    val BOUNDARY = "---------" + "WebKitFormBoundary" + SimpleDateFormat(
        "SSSssmmHHddMMyyyy"
    ).format(Date())
    val MULTIPART_FROM_DATA = "multipart/form-data"
    val CHARSET = "UTF-8"

    val sb = StringBuilder()
    for (key in params.keys) {
        val text = params[key]
        sb.append(PREFIX + BOUNDARY + LINEND)
        sb.append(
            "Content-Disposition: form-data; name=\"" + key + "\"" + LINEND
        )
        sb.append(LINEND)
        sb.append(text.toString() + LINEND)
    }

    // The file part uses the field name fileName and sends name as the filename; the blank line
    // after Content-Type separates the headers from the raw bytes.
    sb.append(PREFIX + BOUNDARY + LINEND)
    sb.append(
        "Content-Disposition: form-data; name=\"fileName\"; filename=\"" + name + "\"" + LINEND
    )
    sb.append("Content-Type: " + "application/octet-stream" + LINEND)
    sb.append(LINEND)

    var fileInput: InputStream? = null
    var reader: BufferedReader? = null
    var conn: HttpURLConnection? = null
    var isReader: InputStreamReader? = null
    var output: OutputStream? = null
    try {

        // Header and trailer are encoded to UTF-8 bytes so that byte counts, not character counts,
        // go into Content-Length.
        val headerInfo = sb.toString().toByteArray(Charset.forName(CHARSET))

        // The trailer ends the file part with CRLF and closes the body with the boundary followed
        // by two dashes.
        val endInfo = (LINEND + PREFIX + BOUNDARY + PREFIX + LINEND).toByteArray(Charset.forName(CHARSET))
        val url = URL(uploadUrl)
        val contentLength = file.length()
        println("上传文件： $url")
        conn = url.openConnection() as HttpURLConnection
        conn.setRequestMethod("POST")
        conn.setRequestProperty("Content-Type", "$MULTIPART_FROM_DATA; boundary=$BOUNDARY")
        // The declared length must equal the bytes written. For example, a 10000-byte file with a
        // 200-byte header and a 60-byte trailer declares 10260.
        conn.setRequestProperty(
            "Content-Length",
            ((contentLength + headerInfo.size + endInfo.size).toString())
        )
        conn.setDoOutput(true)
        output = conn.outputStream
        fileInput = FileInputStream(file)
        output.write(headerInfo)

        val chunk = ByteArray(1024 * 4)
        var progress: Long = 0
        var bytes = fileInput.read(chunk)
        while (bytes != -1) {
            output.write(chunk, 0, bytes)
            progress += bytes

            println("progress   $progress")
            // Called after each chunk with the running total of file bytes only, for example 4096,
            // then 8192, up to file.length().
            listener.onRequestProgress(progress, contentLength, true)
            bytes = fileInput.read(chunk)
        }
        // 请求结束标志
        output.write(endInfo)
        // getResponseCode waits for the server's reply, and any status other than 200 counts as
        // failure.
        if (conn.getResponseCode() != 200) {
            val message = conn.responseMessage
            println("网络上传失败:" + conn.responseCode + "   message=" + message)
            // Returns whether this call completed the deferred; it is false if the deferred was
            // already completed.
            return completableDeferred.complete("网络上传失败:" + conn.responseCode+ "-" + message)
        } else {
            // The body is read as UTF-8 line by line and joined without the line breaks.
            isReader = InputStreamReader(conn.inputStream, "UTF-8")
            reader = BufferedReader(isReader)
            val buffer = StringBuilder()
            var line: String?
            while (reader.readLine().also { line = it } != null) {
                buffer.append(line)
            }
            println("识别结果:$buffer")
            return completableDeferred.complete(buffer.toString())
        }
    } catch (e: Exception) {
        e.printStackTrace()
        // An exception from connecting, writing or reading completes the deferred with its text
        // instead of propagating.
        return completableDeferred.complete("error = $e")
    } finally {
        // Each close is wrapped on its own so that one failing close does not skip the rest, and
        // the connection is released last.
        try {
            reader?.close()
        } catch (e: IOException) {
            e.printStackTrace()
        }
        try {
            isReader?.close()
        } catch (e: IOException) {
            e.printStackTrace()
        }
        try {
            output?.close()
        } catch (e: IOException) {
            e.printStackTrace()
        }
        try {
            fileInput?.close()
        } catch (e: IOException) {
            e.printStackTrace()
        }
        conn?.disconnect()
    }
}
