/*
 * Shows a horizontal progress dialog for a batch of downloads, runs them through a Downloader
 * backed by HttpDownloader, and listens to its progress and completion callbacks. Callers start a
 * batch with show(paths, event), which registers the dialog as listener, queues each item and
 * resets the success list. Each successful, non-cancelled download records its URL and local path,
 * and an OkHttp background thread fetches the item's thumbnail when it has one. On dismiss the
 * dialog detaches, removes queued work, media-scans the saved files, reports success and then
 * completion to the caller, and clears the callback.
 */
package m.mifan.acase.core.downloader

import android.app.ProgressDialog
import android.content.Context
import android.content.DialogInterface
import android.content.pm.ActivityInfo
import android.media.MediaScannerConnection
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import cn.renvofen.caeuicore.album.MediaStorage
import cn.renvofen.caeuicore.album.page.DownloadInfo
import java.io.File
import java.io.FileOutputStream
import m.mifan.acase.R
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * The fully qualified supertype names the package-level downloader Event, which the nested Event
 * below would otherwise shadow.
 */
class DownloaderDialog(private val mContext: Context, saveDirectory: File) : ProgressDialog(mContext),
    m.mifan.acase.core.downloader.Event {
    /**
     * Caller-facing callback. onComplete fires on every dismiss, and onDownloadSuccess only when
     * at least one file succeeded.
     */
    interface Event {
        fun onComplete()
        fun onDownloadSuccess(path: List<String>)
    }

    private var button: TextView? = null

    /**
     * 监听事件
     */
    var event: Event? = null

    private val mainHandler: Handler = Handler(Looper.getMainLooper())

    /**
     * 下载管理器
     */
    private val downloader: Downloader =
        Downloader().apply { setDelegate(HttpDownloader(saveDirectory)) }
    /**
     * Pairs of remote URL and local path for downloads that finished without error or cancel.
     * Cleared by show(paths, event) and read by scan().
     */
    private val complete = mutableListOf<Pair<String, String>>()
    private var first = true

    /**
     * Kept so onDownloadComplete can look up the thumbnail URL by remote URL; with duplicate URLs
     * the first entry wins.
     */
    var downloads: List<DownloadInfo> = emptyList()

    /**
     * The negative button's empty listener still closes the dialog, since alert dialog buttons
     * dismiss by default, which runs the dismiss listener below.
     */
    init {
        // 样式
        setProgressStyle(ProgressDialog.STYLE_HORIZONTAL)

        // 关闭事件
        setOnDismissListener {
            // Detach first so no callbacks arrive during teardown; scan() runs before onComplete
            // and before event is nulled, because it needs the callback.
            downloader.removeEvent(this)
            downloader.remove()
            scan()
            event?.onComplete()
            event = null
        }

        // 取消按钮
        setButton(DialogInterface.BUTTON_NEGATIVE, mContext.resources.getString(android.R.string.cancel)) { _, _ ->

        }

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // 隐藏虚拟按键
        @Suppress("DEPRECATION") window?.decorView?.setOnSystemUiVisibilityChangeListener {
            hideNavigation()
        }
    }

    private fun hideNavigation() {
        // 只有横屏时才需要隐藏虚拟按键
        if (mContext is FragmentActivity && mContext.requestedOrientation == ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE) {
            Log.d("123->", "隐藏虚拟按键")
            @Suppress("DEPRECATION")
            window?.decorView?.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_FULLSCREEN or View.SYSTEM_UI_FLAG_IMMERSIVE
        }
    }

    override fun show() {
        super.show()

        // 找到 id 为 alertTitle 的 TextView，允许多行
        val title = findViewById<TextView>(
            mContext.resources.getIdentifier("alertTitle", "id", "android")
        )
        // Safe call because the framework title view may not exist; allows titles with long file
        // names up to three lines.
        title?.apply {
            isSingleLine = false
            ellipsize = null
            setHorizontallyScrolling(false)
            maxLines = 3
        }

        // button2 is the negative button, which only exists after super.show(); the completion
        // handlers later relabel it.
        button = findViewById<TextView>(android.R.id.button2)
        button?.setText(android.R.string.cancel)
        // 防止显示 dialog 弹出虚拟按键，在显示后恢复全屏
        hideNavigation()
    }

    override fun dismiss() {
        super.dismiss()
        hideNavigation()
    }

    /**
     * 释放资源
     */
    fun release() {
        downloader.release()
    }

    /**
     * 显示
     */
    fun show(paths: List<DownloadInfo>, event: Event) {
        this.event = event
        first = true;
        complete.clear()

        // Back cannot close the dialog mid-download; completion or error re-enables cancelling.
        setCancelable(false)
        // Removing before adding keeps a reused dialog from being registered twice.
        downloader.removeEvent(this)
        downloader.addEvent(this)
        downloads = paths

        for (p in paths) {
            downloader.add(p.url, p.fileName)
        }
        setTitle(context.resources.getString(R.string.case_ui_core_downloader_title) + "...")
        show()

    }


    /**
     * 添加到扫描列表
     */
    private fun scan() {
        // With no successful downloads, nothing is scanned and onDownloadSuccess is not sent.
        if(complete.isEmpty()) {
            return;
        }
        val files = Array(complete.size){complete[it].second}
        println("============scan:${files.joinToString()} $event")
        MediaScannerConnection.scanFile(context, files, null, null)
        // Reports remote URLs in completion order, while the scanner receives the local paths.
        event?.onDownloadSuccess(complete.map { r -> r.first })

    }

    override fun onDownloadBegin(path: String, index: Int) {
        // For example, "videos/clip.mp4" gives "clip.mp4" in the title.
        val fileName = path.split("/").last()
        setTitle(context.resources.getString(R.string.case_ui_core_downloader_title) + " :$fileName")
        println("======onDownloadBegin:$path , index=${index},count=${downloader.count}")
    }

    override fun onDownloadComplete(
        path: String,
        localPath: String,
        index: Int,
        isCancel: Boolean,
        error: Exception?,
        workCount: Int
    ) {
        println("======onDownloadComplete:$path , $localPath,${isCancel} ,${error}")
        if (error == null) {
            // 视频下载成功后下载缩略图
            val downloadInfo = downloads.firstOrNull { it.url == path }
            val thumbUrl = downloadInfo?.thumbUrl ?: ""
            Log.d("mobile-ffmpeg","ASDASFAFA onDownloadComplete: ${path}  ---${thumbUrl}  ---${thumbUrl.isNotEmpty()}")
            if(thumbUrl.isNotEmpty()){
                // The thumbnail name swaps the extension text, so "clip.mp4" becomes "clip.jpg" in
                // the thumbnail directory; the blocking HTTP call runs on its own thread.
                Thread {
                    // 视频下载到本地的名字
                    val fileName = path.split("/").last();

                    // 生成的缩略图的名字
                    val thumbName = fileName.replace(fileName.split(".").last(),"jpg")
                    // 将缩略图下载到本地
                    downloadThumbFile(thumbUrl, MediaStorage.getThumbFileDir().absolutePath + "/" + thumbName)

                }.start()
            }

            // 下载成功
            if (workCount == 0) {
                // 最后一个，更改标题和按钮
                setTitle(context.resources.getString(R.string.case_ui_core_downloader_complete_title))
                button?.setText(android.R.string.ok)
                setCancelable(true)
                // When workCount reaches 0, the dialog closes itself after 3000 ms, triggering the
                // scan and the callbacks.
                mainHandler.postDelayed({
                    dismiss()
                }, 3000)
            }

        } else {
            // 下载失败
            setTitle(context.resources.getString(R.string.case_ui_core_downloader_error_title))
            // On error there is no auto-dismiss; the user closes the dialog with the relabelled
            // button.
            button?.setText(android.R.string.ok)
            setCancelable(true)
        }

        // 记录完成
        if (!isCancel && error == null) {
            // Failed or cancelled items are not recorded, so they are never scanned or reported.
            complete.add(Pair(path, localPath))
        }
    }

    override fun onDownloading(path: String, index: Int, receiveSize: Long, size: Long, progress: Int) {
        // Progress is passed straight through, so it is expected on the dialog's 0–100 scale.
        setProgress(progress)
    }

    /**
     * 下载视频对应的缩略图
     */
    fun downloadThumbFile(url: String, outputFilePath: String): Boolean {
        // Uses a fresh client per call and a blocking execute(), so it must not run on the main
        // thread.
        val client = OkHttpClient() // 创建 OkHttpClient 实例
        val request = Request.Builder()
            .url(url)
            .build()

        try {
            val response = client.newCall(request).execute()

            println("asigfuaisfghasukf ${url}  ${response.isSuccessful}")
            // A non-2xx status, a missing body or any exception returns false; on success the
            // output file is created or overwritten.
            if (!response.isSuccessful) {
                println("sagasyfasfasb 1 HTTP请求失败: ${response.code}")
                return false
            }

            val inputStream = response.body?.byteStream() ?: return false
            val outputFile = File(outputFilePath)
            // 将输入流写入文件
            inputStream.use { input ->
                FileOutputStream(outputFile).use { output ->
                    input.copyTo(output)
                }
            }

            println("sagasyfasfasb 2 文件下载成功: $outputFilePath")
            return true
        }catch (e:Exception){
            println("sagasyfasfasb 3 $e")
            e.printStackTrace()
            return false
        }
    }
}
