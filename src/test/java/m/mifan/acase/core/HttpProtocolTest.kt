/*
 * Runs HttpProtocol against a local HttpServer that answers every path with a bodiless 404. The
 * converter hands back its input, so a null result shows the protocol passed null.
 */
package m.mifan.acase.core

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertNull
import org.junit.Test

/** The one branch the camera tests do not reach: an answer other than 2xx. */
class HttpProtocolTest {

    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { exchange ->
            exchange.sendResponseHeaders(404, -1)
            exchange.close()
        }
        start()
    }
    private val echo = object : HttpProtocol.Converter<String?> {
        override fun onConvert(content: String?) = content
    }

    @After
    fun tearDown() = server.stop(0)

    @Test
    fun aStatusOtherThan2xxGivesTheConverterNull() = runBlocking {
        assertNull(HttpProtocol().getAsync("http://127.0.0.1:${server.address.port}/missing", "a=1", echo).await())
    }
}
