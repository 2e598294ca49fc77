package m.mifan.acase.core

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class HttpProtocolTest {

    /** Answers each request with its own path and query; /missing is a 404. */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { exchange ->
            val body = exchange.requestURI.toString().toByteArray()
            exchange.sendResponseHeaders(if (exchange.requestURI.path == "/missing") 404 else 200, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        start()
    }
    private val base = "http://127.0.0.1:${server.address.port}"
    private val echo = object : HttpProtocol.Converter<String?> {
        override fun onConvert(content: String?) = content
    }

    @After
    fun tearDown() = server.stop(0)

    @Test
    fun queryIsJoinedAsEachFamilyPassesIt() = runBlocking {
        val http = HttpProtocol(true)
        assertEquals("/?custom=1&cmd=3014", http.getAsync("$base/", "custom=1&cmd=3014", echo).await())
        assertEquals("/cgi-bin/Config.cgi?action=get&property=Camera.Menu.*",
            http.get("$base/cgi-bin/Config.cgi?", "action=get&property=Camera.Menu.*", echo))
        assertEquals("/cgi-bin/hisnet/getdirfilelist.cgi?&-dir=norm",
            HttpProtocol().getAsyncHaiSi("$base/cgi-bin/hisnet/", "getdirfilelist.cgi?&-dir=norm", echo).await())
        assertEquals("/menu.xml", http.getQuickAsync("$base/menu.xml", null, echo).await())
    }

    @Test
    fun failedRequestsGiveTheConverterNull() = runBlocking {
        val http = HttpProtocol()
        assertNull(http.getAsync("$base/missing", "a=1", echo).await())
        server.stop(0)
        assertNull(http.getAsyncWithTimeout("$base/", "a=1", 2, echo).await())
    }
}
