/*
 * Feeds raw strings to LyApiResponseConverter and LyMediaFileResponseConverter and checks the
 * parsed status, attribute, file type and URL. It then runs LyProtocol.getFileInfo against a local
 * HttpServer whose reply is successful but carries no string value.
 */
package m.mifan.acase.ly

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class LyConvertersTest {

    @Test
    fun apiReplyStatusComesFromItsXml() {
        val ok = LyApiResponseConverter().onConvert("<?xml version=\"1.0\"?> <Function> <Cmd>3016</Cmd> <Status>0</Status> </Function>")
        assertTrue(ok.success)
        assertEquals("3016", ok.attr("Cmd"))
        // Status is read even without a Function wrapper, so -11 becomes the code; HTML or null
        // input gives -1.
        assertEquals(-11, LyApiResponseConverter().onConvert("<?xml version=\"1.0\"?><Status>-11</Status>").code)
        assertEquals(-1, LyApiResponseConverter().onConvert("<html>busy</html>").code)
        assertEquals(-1, LyApiResponseConverter().onConvert(null).code)
    }

    @Test
    fun fileListReadsTypeAndPathAndIgnoresAnUnreadableReply() {
        val converter = LyMediaFileResponseConverter("http://camera")
        assertTrue(converter.onConvert("not a list").isNullOrEmpty())
        val list = converter.onConvert(
            "<LIST><ALLFile><File><NAME>a.MP4</NAME><FPATH>A:\\Movie\\a.MP4</FPATH><SIZE>10</SIZE>" +
                "<TIME>2024/05/06 12:15:00</TIME><ATTR>33</ATTR></File></ALLFile></LIST>"
        )!!
        assertEquals(3, list.single().type)
        // The FPATH A:\Movie\a.MP4 turns into a path under the given base URL, with the drive
        // prefix dropped and backslashes made slashes.
        assertEquals("http://camera/Movie/a.MP4", list.single().path)
    }

    @Test
    fun fileInfoOfASuccessfulReplyWithoutAStringIsMinusOne() {
        // Every request gets the same status-0 XML reply, with its body length sent up front.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/") { exchange ->
                val reply = "<?xml version=\"1.0\"?> <Function> <Cmd>4005</Cmd> <Status>0</Status> </Function>".toByteArray()
                exchange.sendResponseHeaders(200, reply.size.toLong())
                exchange.responseBody.use { it.write(reply) }
            }
            start()
        }
        try {
            assertEquals("-1", runBlocking { LyProtocol("127.0.0.1:${server.address.port}").getFileInfo("Movie/a.MP4") })
        } finally {
            server.stop(0)
        }
    }
}
