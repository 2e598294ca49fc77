package m.mifan.acase.core.upload

import okhttp3.MediaType
import okhttp3.RequestBody
import okio.BufferedSink
import okio.buffer

class ProgressRequestBodyWrapper(
    private val requestBody: RequestBody,
    private val callback: Callback
) : RequestBody() {
    private lateinit var bufferedSink: BufferedSink

    override fun contentType(): MediaType? {
        return requestBody.contentType()
    }

    /**
     * Delegating keeps the declared length equal to what the wrapped body writes.
     */
    override fun contentLength(): Long {
        return requestBody.contentLength()
    }

    override fun writeTo(sink: BufferedSink) {
        // Built on every call, so a second write (a retry, a logging interceptor) goes to its own sink.
        bufferedSink = CallbackSink(sink, contentLength(), callback).buffer()
        requestBody.writeTo(bufferedSink)
        // flush so the buffered bytes pass through CallbackSink
        bufferedSink.flush()
    }
}
