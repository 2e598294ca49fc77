/*
 * Downloads URLs with OkHttp one at a time and passes progress and results to the
 * DownloaderDelegate hooks. internalAddWork enqueues a call and records it in mapCall under its
 * URL, together with a target name. onResponse streams the body into a temporary file in
 * saveDirectory and renames it. It then reports completion, or for .ts files starts an FFmpeg
 * remux to mp4 whose callback reports completion. Cancelling removes the URL from mapCall, and
 * readStream checks for that afterwards to flag the result.
 */
package m.mifan.acase.core.downloader

import cn.renvofen.caeuicore.album.MediaStorage
import com.mobile.ffmpeg.util.FFmpegAsyncUtils
import com.mobile.ffmpeg.util.FFmpegExecuteCallback
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Dispatcher
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

/// okhttp
class HttpDownloader(private val saveDirectory:File) : DownloaderDelegate(), Callback {
    /**
     * Keyed by request URL, holding the call and the requested file name; an entry missing after a
     * read marks that download as cancelled in readStream.
     */
    private val mapCall = mutableMapOf<String, Pair<Call, String>>()
    private var okHttpClient: OkHttpClient
    /**
     * Holds only the most recently started FFmpeg task; each .ts download replaces it.
     */
    var asyncTask:FFmpegAsyncUtils?=null
    init {
        val builder = OkHttpClient.Builder()
        val dispatcher = Dispatcher()
        // One running request at most, so further enqueued downloads wait their turn.
        dispatcher.maxRequests = 1
        builder.dispatcher(dispatcher)
        okHttpClient = builder.build()
    }

    override fun internalAddWork(path: String,fileName:String) {
        val call = okHttpClient.newCall(Request.Builder().url(path).build())
        // Stored before enqueue so callbacks can find the name by URL; a repeated URL overwrites
        // the earlier pair.
        mapCall[path] = call to fileName
        call.enqueue(this)
    }

    override fun release() {
        super.release()
        mapCall.clear()
        okHttpClient.dispatcher.cancelAll()
    }

    override fun internalCancelWork(path: String) {
        // Removing the entry first lets readStream treat a read that is still in progress as
        // cancelled.
        val pair = mapCall.remove(path)
        pair?.first?.cancel()
    }

    override fun internalCancelAll() {
        mapCall.clear()
        okHttpClient.dispatcher.cancelAll()
    }

    override fun onFailure(call: Call, e: IOException) {
        // Reports the URL with an empty file path and false as the third argument.
        workComplete(call.request().url.toString(),"", false, e)
        e.printStackTrace()
    }

    override fun onResponse(call: Call, response: Response) {
        val strPath = call.request().url.toString()
        var strName = mapCall[strPath]?.second
        if (strName == null) strName = ""
        if (strName.isEmpty()) strName = File(strPath).name
        if (response.isSuccessful) {
            val body = response.body
            if (body != null) {
                // contentLength is -1 when the server sends no length, and that value reaches
                // processing unchanged.
                readStream(strPath, strName, body.byteStream(), body.contentLength())
            } else {
                workComplete(strPath,"",  false, Exception("body == null"))
            }
        } else {
            workComplete(strPath,"",  false, Exception("response.isSuccessful == false"))
        }
    }


    private fun createTmpFile(strName: String): File {
        // The download is written under the name plus .mp4, e.g. a.ts.mp4, and is renamed only
        // after the read finishes without an exception.
        val strTmpName = strName + ".mp4"
        return File(saveDirectory, strTmpName)
    }

    private fun receivedSuccess(source: File, strName: String): File {
        val newFile = File(saveDirectory, strName)
        source.renameTo(newFile)
        return newFile
    }

    private fun readStream(strPath: String, strName: String, ins: InputStream, size: Long) {
        workBegin(strPath)
        var fos: BufferedOutputStream? = null
        var total: Long = 0
        var end: Int
        // Reads in 512,000-byte chunks; the loop ends when read returns 0 or -1.
        val buf = ByteArray(1024 * 500)
        var exception: Exception? = null
        val tmpFile = createTmpFile(strName)
        try {
            end = ins.read(buf)
            // Opened only after the first read succeeds, so an immediate read error leaves no
            // stream to close.
            fos = BufferedOutputStream(FileOutputStream(tmpFile))
            while (end > 0) {
                total += end.toLong()
                fos.write(buf, 0, end)
                // Reports cumulative bytes against the expected size after each chunk.
                processing(strPath, total, size)
                end = ins.read(buf)
            }
        } catch (e: Exception) {
            exception = e
        } finally {
            try {
                fos?.close()
            } catch (e: Exception) {
            }
            // True when internalCancelWork, internalCancelAll or release removed the URL during
            // the read; passed on as the third argument.
            val isCancel = mapCall[strPath] == null
            if (exception == null) {
                val newFile = receivedSuccess(tmpFile, strName)
                // Case-insensitive, so .TS files are remuxed too; other types complete directly.
                if (newFile.absolutePath.endsWith(".ts", true)) {
                    transFormatVideo(strPath, newFile.absolutePath, isCancel, null)
                } else {
                    workComplete(strPath, newFile.absolutePath, isCancel, null)
                }
            } else {
                // A failed read discards the partial temporary file.
                tmpFile.delete()
                if ("".endsWith(".ts", true)) {
                    transFormatVideo(strPath, "", isCancel, exception)
                } else {
                    workComplete(strPath, "", isCancel, exception)
                }
            }
        }
    }

    private fun toMp4Name(tsName:String):String{
        var ret = tsName
        ///hls_index_repla/20180320/75x/Aq8K24bhBWNAAAAAAAlS7jrqlKArRI22956400.wmv/hls_index_repla_20180320_75x_Aq8K24bhBWNAAAAAAAlS7jrqlKArRI22956400.ts
        if (ret.endsWith(".ts",true)){
            // Keeps the dot and replaces the two-letter extension, e.g. clip.TS becomes clip.mp4;
            // other names pass through unchanged.
            ret = ret.substring(0,ret.length-2)
            ret += "mp4"
        }
        return ret
    }

    private fun transFormatVideo(strPath:String, ts2Mp4OldPath: String, isCancel: Boolean, exception: Exception?) {
        //ffmpeg -i 0.ts -acodec copy -vcodec copy -f mp4 0.mp4
        var mp4Path = toMp4Name(ts2Mp4OldPath)

        asyncTask = FFmpegAsyncUtils()
        // Set before execute so the start and result events reach this callback.
        asyncTask!!.setCallback(callback(strPath,ts2Mp4OldPath,isCancel,exception,mp4Path))
        asyncTask?.execute(transformVideo(ts2Mp4OldPath,mp4Path))
    }

    private fun callback(strPath: String,ts2Mp4OldPath: String,isCancel: Boolean = false, exception: Exception? = null,mp4Path:String): FFmpegExecuteCallback {
        return object : FFmpegExecuteCallback {
            override fun onFFmpegStart() {
                println("onFFmpegStart ")
            }

            /**
             * On success the source .ts is deleted and the mp4 path is reported.
             */
            override fun onFFmpegSucceed(executeOutput: String?) {
                println("onFFmpegSucceed   executeOutput=$executeOutput")
                File(ts2Mp4OldPath).delete()
                workComplete(strPath, mp4Path, isCancel, exception)
            }

            override fun onFFmpegFailed(executeOutput: String?) {
                println("onFFmpegFailed  executeOutput=$executeOutput")
                try {
                    File(mp4Path).delete()
                } catch (ex: Exception) {
                    ex.printStackTrace()
                }
                // On failure the partial mp4 is removed and the downloaded .ts path is reported
                // instead.
                workComplete(strPath, ts2Mp4OldPath, isCancel, exception)
            }

            override fun onFFmpegProgress(progress: Int?) {
                println("onFFmpegProgress  progress=$progress")
            }

            /**
             * Deletes the partial mp4 but calls no workComplete, so no result is reported for that
             * URL.
             */
            override fun onFFmpegCancel() {
                println("onFFmpegCancel")
                try {
                    File(mp4Path).delete()
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }
    }

    private fun transformVideo(srcFile: String, targetFile: String):Array<String>{
        MediaStorage.getMediaDirectory().absolutePath
        // Copies the audio and video streams into an mp4 container without re-encoding.
        val cmdStr = String.format("-i %s -acodec copy -vcodec copy -f mp4 %s", srcFile, targetFile)
        // Split on single spaces, so the arguments are right only when neither path contains a
        // space.
        return cmdStr.split(" ".toRegex()).toTypedArray()
    }
}
