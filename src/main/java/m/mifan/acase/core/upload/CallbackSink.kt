/*
 * Counts bytes as they pass into the wrapped sink and reports the running total with the fixed
 * content length after every write.
 */
package m.mifan.acase.core.upload

import java.io.IOException
import okio.Buffer
import okio.ForwardingSink
import okio.Sink

class CallbackSink(
    delegate: Sink,
    private val contentLength: Long,
    private val callback: Callback
) : ForwardingSink(delegate) {
    private var writeSize = 0L

    @Throws(IOException::class)
    override fun write(source: Buffer, byteCount: Long) {
        // Delegate first, so a failed write is neither counted nor reported.
        super.write(source, byteCount)
        writeSize += byteCount
        println("123->   writeSize=$writeSize  contentLength=$contentLength")
        callback.onWriteProgress(writeSize, contentLength)
    }
}
