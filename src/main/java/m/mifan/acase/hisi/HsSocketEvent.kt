/*
 * Runs a TCP server that accepts clients and turns each chunk of text they send into a value of
 * type T, which is handed to a callback on the Android main thread. start launches the server loop
 * in GlobalScope on the IO dispatcher, and each accepted client is read in its own coroutine.
 * Every chunk is decoded to a String, passed through DataHandler.handler, and the result goes to
 * callback. serverSocket is shared by the caller and these coroutines; closing it with
 * stopSocketServer or through cancellation makes the blocking accept throw, which ends the loop.
 */
package m.mifan.acase.hisi

import android.util.Log
import java.io.IOException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext

/**
 * callback runs on the main dispatcher, once for each value that dataHandler builds from a
 * received chunk.
 */
class HsSocketEvent<T>(
    private val ip: String,
    private val serverIp: String,
    private val port: Int,
    private val buffSize: Int = 100,
    val dataHandler: DataHandler<T>, val callback: (T) -> Unit
) {
    private var workSocket: Socket? = null;
    /**
     * Stays null until the server coroutine opens it, so stopping before that point closes
     * nothing.
     */
    var serverSocket: ServerSocket? = null;

    /**
     * Returns at once; because GlobalScope ties the server to no lifecycle, it runs until
     * serverSocket is closed.
     */
    fun start() {
        GlobalScope.launch {
            startSocketServer()
        }
    }

    /**
     * Closing makes the pending accept throw; the server loop catches that, and its finally block
     * closes the socket again and logs the stop.
     */
    @Throws(IOException::class)
    fun stopSocketServer() {
        // 服务端正常关闭Socket
        serverSocket?.close()
    }

    /**协程化客户端连接并接收数据*/
    private suspend fun connectAndReceive(scope: CoroutineScope) = suspendCancellableCoroutine<Unit> { continuation ->
        scope.launch(Dispatchers.IO) {
            try {
                workSocket?.run { stopEvent() }
                Log.i(javaClass.simpleName, "connectAndReceive")
                workSocket = Socket();
                val socket: Socket = workSocket as Socket
                socket.connect(InetSocketAddress(ip, port))

                val ins = socket.getInputStream()
                val bytes = ByteArray(buffSize)
                var revLen = ins.read(bytes)

                while (revLen > 0) {
                    scope.launch(Dispatchers.Main) {
                        println("ukfgbhufihbdfuihdfyuighbdfu " + String(bytes, 0, revLen) + "  " + bytes)
                        callback(dataHandler.handler(String(bytes, 0, revLen)))
                    }

                    revLen = ins.read(bytes)
                }
                ins.close()
                Log.i(javaClass.simpleName, "connectAndReceive:close")
            } catch (e: Exception) {
                Log.i(javaClass.simpleName, "connectAndReceive:exception=$e")
            } finally {
                stopEvent()
            }
        }

        // 注册取消回调
        continuation.invokeOnCancellation {
            stopEvent()
        }
    }

    /**协程化服务端接收数据*/
    private suspend fun startSocketServer() = suspendCancellableCoroutine<Unit> { continuation ->
        // 使用协程启动Socket服务器
        GlobalScope.launch(Dispatchers.IO) {
            println("hdfasyudfayudfgytkhdfg  2")
            try {
                // 打开服务器Socket，设置服务器主机和端口
                serverSocket = ServerSocket(9002, 0, InetAddress.getByName(serverIp))

                // 日志记录服务器已启动
                Log.i(javaClass.simpleName, "Server started, waiting for clients on port ${port}")

                println("hdfasyudfayudfgytkhdfg  3 ${InetAddress.getLocalHost()}")

                // 持续接受客户端连接
                while (!continuation.isCancelled) {
                    // accept() blocks and does not see isCancelled; closing serverSocket from
                    // stopSocketServer or on cancellation makes it throw, which ends the loop
                    // through catch and finally.
                    val client = serverSocket!!.accept()
                    // Each client gets its own coroutine, so the accept loop can go on taking new
                    // connections while this one is read.
                    GlobalScope.launch(Dispatchers.IO) {
                        // use closes the client socket whether reading ends normally or throws.
                        client.use { clientSocket ->
                            val inputStream = clientSocket.getInputStream()
                            val bytes = ByteArray(1024)
                            var revLen = inputStream.read(bytes)
                            // For example, if a client sends "abc" and closes, the first read
                            // returns 3, the handler gets "abc", and the next read returns -1,
                            // which ends the loop.
                            while (revLen > 0 && !continuation.isCancelled) {
                                // withContext suspends until the callback is done, so the next
                                // read cannot overwrite bytes while this chunk is still being
                                // decoded.
                                withContext(Dispatchers.Main) {
                                    // Only this read's bytes are decoded, using the platform
                                    // default charset.
                                    callback(dataHandler.handler(String(bytes, 0, revLen)))
                                }
                                revLen = inputStream.read(bytes)
                            }
                        }
                    }
                }
            } catch (e: Exception) {
                // Closing the socket during accept lands here as a SocketException, so a normal
                // stop is also logged as an exception.
                println("hdfasyudfayudfgytkhdfg  8 $e")
                Log.i(javaClass.simpleName, "Server encountered an exception: $e")
            } finally {
                println("hdfasyudfayudfgytkhdfg  9")
                try {
                    // ServerSocket.close on a socket that is already closed has no effect, so
                    // reaching this after stopSocketServer is harmless.
                    serverSocket?.close()
                } catch (e: Exception) {
                    Log.i(javaClass.simpleName, "Failed to close ServerSocket: $e")
                }
                Log.i(javaClass.simpleName, "Server stopped")
            }
        }

        // 注册取消回调
        continuation.invokeOnCancellation {
            // The close runs in a new IO coroutine rather than inside the cancellation handler
            // itself.
            GlobalScope.launch(Dispatchers.IO) {
                try {
                    serverSocket?.close()
                } catch (e: Exception) {
                    Log.i(javaClass.simpleName, "Failed to close ServerSocket on cancellation: $e")
                }
            }
        }
    }

    private fun stopEvent() {
        try {
            serverSocket?.run {
                close()
                workSocket = null
                Log.i(this@HsSocketEvent.javaClass.simpleName, "stopEvent")
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Turns one received chunk of text into the value that the callback receives.
     */
    public interface DataHandler<T> {
        fun handler(data: String?): T
    }
}
