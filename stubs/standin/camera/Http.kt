// Stand-in camera: the small HTTP/1.1 server the stand-in camera answers on (one request per
// connection, "Connection: close"), with query and multipart parsing. Plain JVM, no Android APIs.
package standin.camera

import java.io.BufferedInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.InputStream
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.RejectedExecutionException

internal class HttpRequest(
    val method: String,
    val path: String,
    val rawQuery: String,
    val headers: Map<String, String>,
    val body: ByteArray
) {
    /** Query pairs in order; %XX is decoded, "+" stays as sent. */
    val params: List<Pair<String, String>> = parseQuery(rawQuery)

    fun param(name: String): String? = params.firstOrNull { it.first == name }?.second

    fun header(name: String): String? = headers[name.lowercase()]

    override fun toString() = "$method $path${if (rawQuery.isEmpty()) "" else "?$rawQuery"}"
}

internal class HttpResponse(
    val status: Int,
    val type: String,
    val body: ByteArray = ByteArray(0),
    val file: File? = null
) {
    companion object {
        fun text(s: String, type: String = "text/plain") = HttpResponse(200, "$type; charset=utf-8", s.toByteArray())
        fun notFound() = HttpResponse(404, "text/plain", "Not Found".toByteArray())
        fun file(f: File) = if (f.isFile) HttpResponse(200, mimeOf(f.name), file = f) else notFound()
    }
}

/** Accepts connections on host:port and answers each request through [handler]. */
internal class HttpServer(host: String, port: Int, private val handler: (HttpRequest) -> HttpResponse) {
    private val server = ServerSocket().apply {
        reuseAddress = true
        bind(InetSocketAddress(host, port))
    }
    private val pool: ExecutorService = Executors.newCachedThreadPool { r -> Thread(r, "standin-http").apply { isDaemon = true } }

    init {
        Thread({
            while (!server.isClosed) {
                val s = try { server.accept() } catch (e: Exception) { break }
                try { pool.execute { serve(s) } } catch (e: RejectedExecutionException) { s.close(); break }
            }
        }, "standin-http-accept").apply { isDaemon = true }.start()
    }

    fun close() {
        server.close()
        pool.shutdownNow()
    }

    private fun serve(s: Socket) = s.use {
        try {
            s.soTimeout = 20_000
            val input = BufferedInputStream(s.getInputStream())
            val req = readRequest(input) ?: return
            val res = try { handler(req) } catch (e: Exception) {
                e.printStackTrace()
                HttpResponse(500, "text/plain", e.toString().toByteArray())
            }
            val out = s.getOutputStream().buffered()
            val length = res.file?.length() ?: res.body.size.toLong()
            val head = "HTTP/1.1 ${res.status} ${reason(res.status)}\r\nContent-Type: ${res.type}\r\n" +
                "Content-Length: $length\r\nConnection: close\r\n\r\n"
            out.write(head.toByteArray(Charsets.ISO_8859_1))
            if (req.method != "HEAD") {
                if (res.file != null) res.file.inputStream().use { it.copyTo(out) } else out.write(res.body)
            }
            out.flush()
        } catch (e: Exception) {
            // the client went away
        }
    }

    private fun readRequest(input: InputStream): HttpRequest? {
        var line = readLine(input) ?: return null
        while (line.isEmpty()) line = readLine(input) ?: return null
        val parts = line.split(" ")
        if (parts.size < 2) return null
        var target = parts[1]
        // An absolute target ("GET http://host/path") keeps only its path and query.
        if (!target.startsWith("/") && target.contains("://")) target = "/" + target.substringAfter("://").substringAfter("/", "")
        val headers = mutableMapOf<String, String>()
        while (true) {
            val h = readLine(input) ?: break
            if (h.isEmpty()) break
            val i = h.indexOf(':')
            if (i > 0) headers[h.substring(0, i).trim().lowercase()] = h.substring(i + 1).trim()
        }
        val body = when {
            headers["transfer-encoding"]?.contains("chunked", true) == true -> readChunked(input)
            headers["content-length"] != null -> readExactly(input, headers["content-length"]!!.toInt())
            else -> ByteArray(0)
        }
        val path = percentDecode(target.substringBefore('?'))
        val query = if (target.contains('?')) target.substringAfter('?') else ""
        return HttpRequest(parts[0].uppercase(), path, query, headers, body)
    }

    private fun readLine(input: InputStream): String? {
        val b = ByteArrayOutputStream()
        while (true) {
            val c = input.read()
            if (c == -1) return if (b.size() == 0) null else b.toString(Charsets.ISO_8859_1.name())
            if (c == '\n'.code) return b.toString(Charsets.ISO_8859_1.name()).trimEnd('\r')
            b.write(c)
        }
    }

    private fun readExactly(input: InputStream, n: Int): ByteArray {
        val buf = ByteArray(n)
        var off = 0
        while (off < n) {
            val r = input.read(buf, off, n - off)
            if (r == -1) break
            off += r
        }
        return if (off == n) buf else buf.copyOf(off)
    }

    private fun readChunked(input: InputStream): ByteArray {
        val out = ByteArrayOutputStream()
        while (true) {
            val size = (readLine(input) ?: break).substringBefore(';').trim().toIntOrNull(16) ?: break
            if (size == 0) {
                while (!readLine(input).isNullOrEmpty()) { /* trailers */ }
                break
            }
            out.write(readExactly(input, size))
            readLine(input)
        }
        return out.toByteArray()
    }

    /**
     * Any status other than 200 and 404, including the 500 that serve sends when the handler
     * throws, goes out with the reason phrase "Error" rather than the usual HTTP/1.1 phrase such
     * as "Internal Server Error"; HTTP/1.1 leaves that phrase as free text and clients act on the
     * number.
     */
    private fun reason(status: Int) = when (status) {
        200 -> "OK"
        404 -> "Not Found"
        else -> "Error"
    }
}

internal fun parseQuery(q: String): List<Pair<String, String>> =
    q.split('&').filter { it.isNotEmpty() }.map {
        val i = it.indexOf('=')
        if (i < 0) percentDecode(it) to "" else percentDecode(it.substring(0, i)) to percentDecode(it.substring(i + 1))
    }

/** Decodes %XX sequences as UTF-8; "+" is left alone, as OkHttp sends it literally. */
internal fun percentDecode(s: String): String {
    if (!s.contains('%')) return s
    val out = ByteArrayOutputStream()
    var i = 0
    while (i < s.length) {
        val c = s[i]
        val hex = if (c == '%' && i + 2 < s.length) s.substring(i + 1, i + 3).toIntOrNull(16) else null
        if (hex != null) {
            out.write(hex)
            i += 3
        } else {
            out.write(c.toString().toByteArray())
            i++
        }
    }
    return out.toString(Charsets.UTF_8.name())
}

/** The file parts of a multipart/form-data body: file name to content. */
internal fun multipartFiles(req: HttpRequest): List<Pair<String, ByteArray>> {
    val type = req.header("content-type") ?: return emptyList()
    val boundary = type.substringAfter("boundary=", "").substringBefore(';').trim('"', ' ')
    if (boundary.isEmpty()) return emptyList()
    val delimiter = "--$boundary".toByteArray(Charsets.ISO_8859_1)
    val body = req.body
    val files = mutableListOf<Pair<String, ByteArray>>()
    var start = indexOf(body, delimiter, 0)
    while (start >= 0) {
        val partStart = start + delimiter.size + 2 // past the CRLF after the delimiter
        val next = indexOf(body, delimiter, partStart)
        if (next < 0 || partStart > body.size) break
        val headEnd = indexOf(body, "\r\n\r\n".toByteArray(), partStart)
        if (headEnd in 0 until next) {
            val head = String(body, partStart, headEnd - partStart, Charsets.UTF_8)
            val name = Regex("filename=\"([^\"]*)\"").find(head)?.groupValues?.get(1)
            if (name != null) files += name to body.copyOfRange(headEnd + 4, maxOf(headEnd + 4, next - 2))
        }
        start = next
    }
    return files
}

private fun indexOf(data: ByteArray, pattern: ByteArray, from: Int): Int {
    outer@ for (i in from..data.size - pattern.size) {
        for (j in pattern.indices) if (data[i + j] != pattern[j]) continue@outer
        return i
    }
    return -1
}

internal fun mimeOf(name: String) = when (name.substringAfterLast('.').lowercase()) {
    "mp4" -> "video/mp4"
    "mov" -> "video/quicktime"
    "ts" -> "video/mp2t"
    "jpg", "jpeg", "thm" -> "image/jpeg"
    "png" -> "image/png"
    "xml" -> "text/xml"
    else -> "application/octet-stream"
}
