package cn.renvofen.zs.ex

import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Plain HTTP reads of a file on the camera: its length and a byte range of it. Calls block, so
 * they run off the main thread.
 */
class AppServiceHttp private constructor() {

    private val client = OkHttpClient.Builder()
        .connectTimeout(2, TimeUnit.SECONDS)
        .readTimeout(10, TimeUnit.SECONDS)
        .build()

    /**
     * Length in bytes of the file at [url], from a HEAD request's Content-Length; 0 when unknown
     * or on failure.
     */
    fun getFileLength(url: String): Long = try {
        val request = Request.Builder().url(url).head().build()
        client.newCall(request).execute().use { response ->
            if (response.isSuccessful) response.header("Content-Length")?.toLongOrNull() ?: 0L else 0L
        }
    } catch (e: Exception) {
        0L
    }

    /**
     * Bytes [start] to [end] (both included) of the file at [url], asked with a Range header. A
     * server that ignores the range answers the whole file, which is then read from [start] on.
     * Null when the range is empty or the request fails.
     */
    fun getFileContent(url: String, start: Long, end: Long): ByteArray? {
        if (start < 0 || end < start) return null
        return try {
            val request = Request.Builder().url(url).header("Range", "bytes=$start-$end").build()
            client.newCall(request).execute().use { response ->
                val body = response.body
                when {
                    body == null -> null
                    response.code == 206 -> body.bytes()
                    response.isSuccessful -> {
                        // 200: the whole file; skip to start and read the range only.
                        val input = body.byteStream()
                        var skipped = 0L
                        while (skipped < start) {
                            val n = input.skip(start - skipped)
                            if (n <= 0) return@use null
                            skipped += n
                        }
                        val buffer = ByteArray((end - start + 1).toInt())
                        var read = 0
                        while (read < buffer.size) {
                            val n = input.read(buffer, read, buffer.size - read)
                            if (n < 0) break
                            read += n
                        }
                        if (read == buffer.size) buffer else buffer.copyOf(read)
                    }
                    else -> null
                }
            }
        } catch (e: Exception) {
            null
        }
    }

    companion object {
        private val instance by lazy { AppServiceHttp() }

        @JvmStatic
        fun getInstance(): AppServiceHttp = instance
    }
}
