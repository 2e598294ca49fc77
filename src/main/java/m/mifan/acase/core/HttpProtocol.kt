package m.mifan.acase.core

import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

/**
 * Every camera request goes through here, over OkHttp. A query is joined to its url with "?",
 * unless the url already ends with "?" or "&"; the Hisi album call joins its tail as it is. A
 * failed request (no answer, or a status other than 2xx) hands null to the converter.
 *
 * @param serial for cameras that take one request at a time: the asynchronous requests then queue.
 */
class HttpProtocol(serial: Boolean = false) {

    interface Converter<T> {
        fun onConvert(content: String?): T
    }

    private val client = OkHttpClient.Builder()
        .connectTimeout(5, TimeUnit.SECONDS)
        .readTimeout(10, TimeUnit.SECONDS)
        .build()

    private val quickClient = client.newBuilder()
        .connectTimeout(2, TimeUnit.SECONDS)
        .readTimeout(2, TimeUnit.SECONDS)
        .build()

    /** Firmware uploads take as long as the camera needs. */
    private val uploadClient = client.newBuilder()
        .writeTimeout(0, TimeUnit.SECONDS)
        .readTimeout(0, TimeUnit.SECONDS)
        .build()

    private val scope = CoroutineScope(SupervisorJob() + if (serial) Dispatchers.IO.limitedParallelism(1) else Dispatchers.IO)

    fun <T> get(url: String, query: String?, converter: Converter<T>): T =
        converter.onConvert(execute(client, request(url, query)))

    fun <T> getAsync(url: String, query: String?, converter: Converter<T>): Deferred<T> =
        scope.async { get(url, query, converter) }

    fun <T> getQuickAsync(url: String, query: String?, converter: Converter<T>): Deferred<T> =
        scope.async { converter.onConvert(execute(quickClient, request(url, query))) }

    /**
     * @param timeout seconds the whole call may take
     */
    fun <T> getAsyncWithTimeout(url: String, query: String?, timeout: Int, converter: Converter<T>): Deferred<T> =
        scope.async {
            val timed = client.newBuilder()
                .readTimeout(timeout.toLong(), TimeUnit.SECONDS)
                .callTimeout(timeout.toLong(), TimeUnit.SECONDS)
                .build()
            converter.onConvert(execute(timed, request(url, query)))
        }

    fun <T> getAsyncHaiSi(url: String, tail: String, converter: Converter<T>): Deferred<T> =
        scope.async { converter.onConvert(execute(client, Request.Builder().url(url + tail).build())) }

    /** The response itself, for the caller to read; no answer throws. */
    fun getAsyncNoConverterAsync(url: String, query: String?): Deferred<Response> =
        scope.async { client.newCall(request(url, query)).execute() }

    fun <T> postAsync(request: Request, converter: Converter<T>): Deferred<T> =
        scope.async { converter.onConvert(execute(client, request)) }

    fun <T> uploadPostAsync(request: Request, converter: Converter<T>): Deferred<T> =
        scope.async { converter.onConvert(execute(uploadClient, request)) }

    fun <T> postNoConvertAsync(request: Request, converter: Converter<T>): Deferred<T> =
        uploadPostAsync(request, converter)

    /** Sends a request and waits for it, ignoring the answer. */
    fun requestIgnoringAnswer(url: String) {
        execute(client, Request.Builder().url(url).build())
    }

    /** Cancels the requests under way. */
    fun release() {
        client.dispatcher.cancelAll()
    }

    private fun request(url: String, query: String?): Request {
        val full = when {
            query.isNullOrEmpty() -> url
            url.endsWith("?") || url.endsWith("&") -> url + query
            else -> "$url?$query"
        }
        return Request.Builder().url(full).build()
    }

    private fun execute(client: OkHttpClient, request: Request): String? = try {
        client.newCall(request).execute().use { if (it.isSuccessful) it.body?.string() else null }
    } catch (e: IOException) {
        null
    }
}
