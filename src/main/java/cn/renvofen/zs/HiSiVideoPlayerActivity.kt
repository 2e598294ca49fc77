/*
 * Plays one camera media path passed in through the intent, which the companion open builds. One
 * action button either shares the file or downloads it, depending on isLocalMedia, which
 * refreshView sets. A download goes into the MediaStorage directory picked from the pageId string
 * resource. On success, path switches to the local copy and refreshView turns the button into
 * share. The player is set up only in onCreate, so it keeps its original source.
 */
package cn.renvofen.zs

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.util.Log
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ShareCompat
import cn.renvofen.caeuicore.album.MediaIntentHelper
import cn.renvofen.caeuicore.album.MediaStorage
import cn.renvofen.caeuicore.album.page.DownloadInfo
import com.xiao.nicevideoplayer.NiceVideoPlayer
import java.text.SimpleDateFormat
import m.mifan.acase.core.downloader.DownloaderDialog

class HiSiVideoPlayerActivity : AppCompatActivity() {

    /**
     * Derived from path in refreshView, so refreshView must run before the button can be clicked.
     */
    private var isLocalMedia = false
    /**
     * Starts as the intent extra and is replaced by the local file path after a successful
     * download.
     */
    internal var path = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.statusBarColor = Color.BLACK
        setContentView(R.layout.activity_hisi_video_player_bf)
        findViewById<ImageView>(R.id.viewClose).setOnClickListener {
            finish()
        }

        // A missing extra leaves an empty path, which counts as local media.
        path = intent?.getStringExtra("path") ?: ""
        val date = intent?.getLongExtra("date", 0)
        val pageId = intent?.getIntExtra("pageId", 0)

        refreshView()
        findViewById<NiceVideoPlayer>(R.id.viewPlayer).apply {
            setUp(path, null)
            start()
        }

        if (date == null || date != 0L) {
            // Formatted as year-month-day hour:minute in the default locale.
            findViewById<TextView>(R.id.viewTextTitle).text =
                SimpleDateFormat("yyyy-MM-dd HH:mm").format(date).toString()
        }

        findViewById<LinearLayout>(R.id.viewButtonDownloadShare).setOnClickListener {
            if (isLocalMedia) {
                share()
            } else {
                // Any pageId other than the four camera pages maps to -1, which is passed on to
                // MediaStorage.
                val pageType = when (pageId) {
                    R.string.cam_playback -> MediaStorage.DIRECTORY_TYPE_PLAYBACK
                    R.string.cam_snap -> MediaStorage.DIRECTORY_TYPE_SNAP
                    R.string.cam_emergency -> MediaStorage.DIRECTORY_TYPE_EMERGENCY
                    R.string.cam_parking -> MediaStorage.DIRECTORY_TYPE_PARK
                    else -> -1
                }

                val predefinedDirectory = MediaStorage.getMediaDirectory(pageType)

                val downloadInfos = mutableListOf<DownloadInfo>()
                val downloaderDialog = DownloaderDialog(this, predefinedDirectory)

                // The file name is the last path segment, so ".../A001.MP4" gives "A001.MP4".
                val info = DownloadInfo(path, path.split("/").last())
                downloadInfos.add(info)
                Log.d("123-->", "下载Type:${pageType} path=${info.url} fileName=${info.fileName}")
                downloaderDialog.show(downloadInfos, object : DownloaderDialog.Event {
                    override fun onDownloadSuccess(paths: List<String>) {
                        // The paths the dialog returns are not used; the local path is rebuilt
                        // from pageId and the file name so that it matches the download directory.
                        path = getLocalPath(pageId!!, info.fileName)
                        refreshView()
                    }

                    override fun onComplete() {
                    }
                })
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()

        // Frees the player's resources when the activity is destroyed.
        findViewById<NiceVideoPlayer>(R.id.viewPlayer).release()
    }

    internal fun refreshView() {
        isLocalMedia = !path.contains("http://")
        findViewById<TextView>(R.id.viewDownloadShare).text =
            if (isLocalMedia) resources.getString(R.string.share_text) else resources.getString(R.string.download_text)
        findViewById<ImageView>(R.id.iconActionDownloadShare).setImageResource(
            if (isLocalMedia) R.drawable.share_blue else R.drawable.download_blue
        )
    }

    private fun share() {
        val type = if (path.endsWith(".MP4", true)
            || path.endsWith(".ts", true)
            || path.endsWith(".mov", true)
        ) "video/*" else "image/*"

        val shareBuilder = ShareCompat.IntentBuilder.from(this)
            .setType(type)

        // If no URI can be built, no share sheet opens.
        val uri = MediaIntentHelper.getUri(this, path) ?: return
        shareBuilder.addStream(uri)
        startActivity(shareBuilder.intent)
    }

    /**
     * Uses the same pageId mapping as the download handler, so the two must change together.
     */
    fun getLocalPath(pageId: Int, fileName: String): String {
        val pageType = when (pageId) {
            R.string.cam_playback -> MediaStorage.DIRECTORY_TYPE_PLAYBACK
            R.string.cam_snap -> MediaStorage.DIRECTORY_TYPE_SNAP
            R.string.cam_emergency -> MediaStorage.DIRECTORY_TYPE_EMERGENCY
            R.string.cam_parking -> MediaStorage.DIRECTORY_TYPE_PARK
            else -> -1
        }
        return MediaStorage.getPath(pageType, fileName)
    }

    companion object {
        @JvmStatic
        fun open(context: Context, path: String, date: Long, pageId: Int) {
            val intent = Intent(context, HiSiVideoPlayerActivity::class.java)
            intent.putExtra("path", path)
            intent.putExtra("date", date)
            intent.putExtra("pageId", pageId)
            context.startActivity(intent)
        }
    }
}
