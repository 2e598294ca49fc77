/*
 * Writes one wrapped body into two fresh buffers. Each must get the whole text, and the callback
 * must report the written size once per write.
 */
package m.mifan.acase.core.upload

import okhttp3.RequestBody.Companion.toRequestBody
import okio.Buffer
import org.junit.Assert.assertEquals
import org.junit.Test

class ProgressRequestBodyWrapperTest {

    /** A body written twice (a retry, a logging interceptor) reaches each sink whole. */
    @Test
    fun eachWriteGoesToItsOwnSink() {
        val progress = mutableListOf<Long>()
        val body = ProgressRequestBodyWrapper("firmware".toRequestBody(), object : Callback {
            override fun onWriteProgress(writeSize: Long, length: Long) { progress += writeSize }
        })
        val first = Buffer().also { body.writeTo(it) }
        val second = Buffer().also { body.writeTo(it) }
        assertEquals("firmware", first.readUtf8())
        assertEquals("firmware", second.readUtf8())
        // Each entry is one callback's writeSize, so two writes of the 8-byte "firmware" give 8
        // and 8.
        assertEquals(listOf(8L, 8L), progress)
    }
}
