/*
 * Keeps the camera's preview session alive by sending a Playback=heartbeat set to Config.cgi about
 * every 5 s while running. start sets the flag and sends the first request; each request runs on
 * Dispatchers.IO in GlobalScope, and after a reply or an IOException it reposts runnable to the
 * Handler 5 s later, so the cycle continues on its own. stop clears the flag and removes queued
 * posts, after which request does nothing.
 */
package m.mifan.acase.mstare

import android.os.Handler

import java.io.BufferedReader
import java.io.IOException
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.MalformedURLException
import java.net.URL

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 发送心跳维持连接
 */
class PreviewKeepLive(private val protocol: MsProtocol) {
    /**
     * The no-argument Handler binds to the Looper of the thread that builds this object, so that
     * thread must have one.
     */
    val handler = Handler()

    /**
     * Written by start and stop and read from the IO coroutine, so it is volatile.
     */
    @Volatile
    private var running = false
    val runnable = Runnable {
        request()
    }

    private fun request() {
        if (running) {
            GlobalScope.launch {
                withContext(Dispatchers.IO) {
                    var conn: HttpURLConnection? = null
                    try {
                        val url = URL("http://$API_HOST_IP_MS/cgi-bin/Config.cgi?action=set&property=Playback&value=heartbeat")
                        // 通过url拿到一个URLConnection连接对象
                        conn = url.openConnection() as HttpURLConnection
                        // 初始化connection有关属性
                        conn.setRequestProperty("Connection", "Keep-Alive")
                        // 连接
                        conn.connect()
                        // 获得服务端的响应
                        val streamReader = InputStreamReader(conn.inputStream)
                        val reader = BufferedReader(streamReader)
                        var response: String? = null
                        val sb = StringBuilder()
                        // Reads lines until the stream ends or an empty line arrives.
                        while ({ response = reader.readLine();response }() != null && response!!.isNotEmpty()) {
                            sb.append(response)
                        }
                        println("123->   sendHeart   $sb")

                        // Clears any pending post so only one heartbeat is queued. The next one
                        // runs 5 s later, also after an IOException.
                        handler.removeCallbacksAndMessages(null)
                        handler.postDelayed(runnable, 5_000)
                    } catch (e: MalformedURLException) {
                        // Unlike the IOException branch, this one doesn't repost, so the heartbeat
                        // chain stops here.
                        e.printStackTrace()
                    } catch (e: IOException) {
                        e.printStackTrace()
                        handler.removeCallbacksAndMessages(null)
                        handler.postDelayed(runnable, 5_000)
                    } finally {
                        // Closes the response stream and its socket, also when reading throws.
                        conn?.disconnect()
                    }
                }
            }
        }
    }

    /**
     * A second start while running does nothing, so only one chain of heartbeats exists.
     */
    fun start() {
        if (running) {
            return
        }
        running = true
        request()
    }

    fun stop() {
        running = false
        // Removes any queued heartbeat; with running false, the request call below returns without
        // sending.
        handler.removeCallbacksAndMessages(null)
        request()
    }
}
