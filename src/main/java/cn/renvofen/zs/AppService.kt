/*
 * Bound Android service that runs a repeating heartbeat loop on an IO coroutine while a running
 * flag is set. Every five seconds the loop asks the currently active case to send its heartbeat,
 * if that case is an MsCase or LyCase and pause is clear. Clients bind to get LocalBinder, call
 * start and stop to begin and end the loop, and call startSendHeart and pauseSendHeart to toggle
 * sending without ending it. running and pause are shared between the caller's thread and the
 * loop's IO thread. A private sendHeart holds a separate raw socket loop that writes a fixed HTTP
 * GET and prints the reply while running is set.
 */
package cn.renvofen.zs

import android.app.Service
import android.content.Intent
import android.os.Binder
import android.os.IBinder

import cn.renvofen.caeuicore.LogEx

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.OutputStreamWriter
import java.net.InetSocketAddress
import java.net.MalformedURLException
import java.net.Socket
import java.net.UnknownHostException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import m.mifan.acase.core.CaseManager
import m.mifan.acase.ly.LyCase
import m.mifan.acase.mstare.MsCase

class AppService : Service() {

    @Volatile
    private var running = false

    /**
     * While true, the send is skipped but the loop keeps cycling, so resuming needs no new start
     * call.
     */
    @Volatile
    private var pause = false


    /**
     * One binder per service, returned to every onBind call.
     */
    private val mBinder: IBinder = LocalBinder()

    override fun onBind(intent: Intent): IBinder {
        return mBinder
    }


    /**
     * Each pass checks running, sends the active case's heartbeat, then suspends for 5000 ms. If
     * the active case is neither type, the pass only waits.
     */
    private fun request() {
        GlobalScope.launch {
            withContext(Dispatchers.IO) {
                while (true) {
                    if (!running) {
                        break
                    }
                    try {
                        (CaseManager.activeCase as? MsCase)?.let {
                            if (!pause) {
                                it.sendHeart()
                                println("123->  sendHeart   sending")
                            }
                        }

                        (CaseManager.activeCase as? LyCase)?.let {
                            if (!pause) {
                                it.sendHeartMessage()
                                println("123->  sendHeart   sending")
                            }
                        }
                    } catch (e: MalformedURLException) {
                        e.printStackTrace()
                        LogEx.logD(e)
                    } catch (e: IOException) {
                        e.printStackTrace()
                    }
                    delay(5 * 1000)
                }
            }
        }
    }

    fun start() {
        LogEx.logD("sendHeart-> start")
        // While running is set, a repeated start returns here, so calling start twice does not
        // launch a second loop.
        if (running) {
            return
        }
        running = true

        request()
    }

    fun stop() {
        LogEx.logD("sendHeart-> stop")
        // Only clears the flag; the loop exits when it next checks running, after its current
        // five-second delay.
        running = false
    }


    /**
     * 心跳
     */
    private fun sendHeart() {
        GlobalScope.launch {
            withContext(Dispatchers.IO) {
                val socket = Socket()
                // Waits up to 5000 ms for the connection.
                socket.connect(InetSocketAddress("192.168.1.1", 80), 5000)
                if (!socket.isConnected) {
                    return@withContext
                }
                val writer = OutputStreamWriter(socket.getOutputStream())

                // Each pass writes one request on the same socket, reads the reply, then waits
                // five seconds.
                while (running) {
                    try {
                        writer.write(java.lang.StringBuffer()
                                .append("GET http://192.168.1.1/cgi-bin/Config.cgi?action=set&property=Playback&value=heartbeat http/1.1\r\n")
                                .append("Host: 192.168.1.1\r\n")
                                .append("User-Agent: okhttp/3.12.1\r\n")
                                .append("Accept-Encoding: gzip\r\n")
                                .append("Connection: keep-alive\r\n")
                                .append("\r\n")
                                .toString())
                        val inputStream = socket.getInputStream()
                        val outStream = ByteArrayOutputStream()
                        var len: Int
                        val buffer = ByteArray(1024)
                        // Reads 1024-byte chunks until read returns -1, which happens only once
                        // the server closes its side.
                        while (inputStream.read(buffer).also { len = it } != -1) {
                            outStream.write(buffer, 0, len)
                        }
                        val bytes = outStream.toByteArray() //网页的二进制数据
                        println("123->   sendHeart  " + String(bytes) + " ")
                        inputStream.close()
                    } catch (e: UnknownHostException) {
                        e.printStackTrace()
                    } catch (e: IOException) {
                        e.printStackTrace()
                    }
                    delay(5 * 1000)
                }
            }
        }

    }

    fun startSendHeart() {
        pause = false
    }

    fun pauseSendHeart() {
        pause = true
    }

    /**
     * Lets clients bound in the same process reach this service instance directly and call start,
     * stop and the pause methods.
     */
    inner class LocalBinder : Binder() {
        val service: AppService
            get() = this@AppService
    }

}
