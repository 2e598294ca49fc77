/*
 * Keeps one TCP connection to a device and hands what it sends to a listener on the main thread.
 * connectTo() runs connect() on the IO dispatcher, which opens the socket, starts a pooled send
 * thread, then blocks in a read loop. Both loops stop on the shared volatile working flag;
 * disconnect() only raises sendExitMsg, which the send thread turns into a "bye" write. When the
 * loops end, the listener gets "event:exception" and clean() closes the streams and the socket and
 * shuts down the pool.
 */
package m.mifan.acase.core

import android.os.Handler
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.BufferedWriter
import java.io.InputStream
import java.io.OutputStream
import java.io.OutputStreamWriter
import java.net.InetSocketAddress
import java.net.Socket
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * A null eventMessage means received data and the close event are dropped.
 */
class CameraEventMessage(
    //设备IP
    private val ip: String, 
    //设备端口
    private val port: Int,
    //连接状态事件回调
    var eventMessage: EventMessage?) {

    //工作状态
    @Volatile
    private var working = true
    /**
     * Assigned only after the read loop has ended, just before the finally block calls clean(),
     * which closes it.
     */
    private var socket: Socket? = null
    private var outStream: OutputStream? = null
    private var inStream: InputStream? =null
    /**
     * Guard for connectTo(): it stays true for two seconds after a call whether or not the
     * connection is still open.
     */
    var isConnect = false
    /**
     * Two threads, though connect() submits only the send loop; the read loop runs on the
     * coroutine's IO thread.
     */
    private var threadPool: ExecutorService = Executors.newFixedThreadPool(2)
    @Volatile
    private var sendExitMsg = false
    private var bufferedWriter:BufferedWriter?=null
    private var exit = false

    private suspend fun connect(){
        try {
            println("CameraEventMessage: >>> START connect ip=$ip port=$port")
            working = true
            val newSocket = Socket()
            try {
                println("CameraEventMessage: try connect $ip:$port ...")
                // Gives up after 5000 ms; the rethrown exception reaches the outer catch, so the
                // finally block still reports event:exception.
                newSocket.connect(InetSocketAddress(ip, port), 5000)
                println("CameraEventMessage: connect success")
            } catch (e: Exception) {
                println("CameraEventMessage: connect failed, exception=$e")
                throw e
            }
            val input = newSocket.getInputStream()
            val output = newSocket.getOutputStream()
            bufferedWriter = BufferedWriter(OutputStreamWriter(output))
            // clean() shut the pool down after an earlier connection, so a reconnect needs a new one.
            if (threadPool.isShutdown) threadPool = Executors.newFixedThreadPool(2)
            threadPool.execute {
                println("CameraEventMessage: send thread started")
                while (working){
                    try{
                        // After "bye" is written, working is cleared, but the read loop sees that
                        // only once its current read returns.
                        if(sendExitMsg && newSocket.isConnected){
                            println("CameraEventMessage: try write bye ...")
                            bufferedWriter?.write("bye")
                            bufferedWriter?.flush()
                            println("CameraEventMessage: write bye success")
                            working=false
                            exit=true
                            Thread.sleep(1000)
                        }
                    }catch (e:Exception){
                        println("CameraEventMessage: send thread exception=$e")
                        working=false
                        exit=true
                    }
                }
                println("CameraEventMessage: send thread exit")
            }
            inStream = input
            // A read returns at most 500 bytes, so a longer message reaches process() as several
            // calls.
            val byteArray = ByteArray(500)
            var readSize: Int
            println("CameraEventMessage: start read loop ...")
            while (working){
                try {
                    readSize = inStream?.read(byteArray) ?: -1
                    println("CameraEventMessage: revSize=$readSize")
                    // -1 means end of stream: the device closed its side.
                    if(readSize == -1){
                        println("CameraEventMessage: remote closed connection")
                        working=false
                    }else{
                        process(byteArray,readSize)
                    }
                }catch (e:Exception){
                    println("CameraEventMessage: read exception=$e")
                    working=false
                }
            }
            println("CameraEventMessage: read loop exit")
            socket = newSocket
        }catch (e:Exception){
            e.printStackTrace()
            println("CameraEventMessage: top-level exception=$e")
        }finally {
            println("CameraEventMessage: finally block, working=$working exit=$exit")
            // Runs on every exit path, including the normal one after "bye", so listeners treat
            // event:exception as the end of any session.
            withContext(Dispatchers.Main){
                eventMessage?.onEventMessage("event:exception")
            }
            // Runs whenever the loops have stopped, after "bye" was sent as well.
            if(!working){
                println("============== connect closeSocket ==============")
                clean()
            }
        }

    }

    //收到数据后在主线程回调
    private suspend fun process(data:ByteArray,size:Int){
        // Only the first size bytes are valid; a 12-byte read decodes bytes 0 to 11 and ignores
        // stale bytes left in the buffer.
        val msg = String(data, 0, size, Charsets.UTF_8)
        println("CameraEventMessage:process=$msg")
        withContext(Dispatchers.Main){
            eventMessage?.onEventMessage(msg)
        }
    }

    private suspend fun sendExitMsg(){
        withContext(Dispatchers.IO){
            try {
                bufferedWriter?.write("test")
                println("CameraEventMessage:write test")
            }catch (e:Exception){
                e.printStackTrace()
                println("CameraEventMessage:write bye  error=$e")
            }

        }
    }

    private fun clean(){
        println("CameraEventMessage:clean")
        try {
            // shutdown() lets the send task finish but takes no new tasks, hence the recreate
            // check in connect().
            threadPool.shutdown()
            inStream?.close()
            outStream?.close()
            bufferedWriter?.close()
            socket?.close()
            inStream = null
            bufferedWriter =null
            socket = null
            // Reset so the next connection's send thread does not write "bye" at once.
            sendExitMsg = false
        }catch (e:Exception){
            e.printStackTrace()
        }
    }

    //连接设备
    suspend fun connectTo() {
        if (isConnect) return
        isConnect = true
        // The no-argument Handler binds to the calling thread's Looper, so connectTo() must be
        // called on a thread that has one, such as the main thread.
        Handler().postDelayed({
            isConnect = false
        }, 2000)
        withContext(Dispatchers.IO){
            connect()
        }
    }

    //手动退出连接
    suspend fun disconnect(){
        // The socket closes only after the send thread writes "bye" and the read loop returns.
        sendExitMsg = true
    }

    //连接状态事件接收回调
    interface EventMessage{
        fun onEventMessage(data: String?)
    }
}
