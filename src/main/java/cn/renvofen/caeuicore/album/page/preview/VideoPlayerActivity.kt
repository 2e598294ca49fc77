/*
 * Full-screen player for one video path or url handed in through the intent. open() is the way in
 * and writes the two extras that onCreate reads. The VideoView starts at once with the platform
 * media controls, and the close button finishes the activity.
 */
package cn.renvofen.caeuicore.album.page.preview

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.ImageView
import android.widget.MediaController
import android.widget.TextView
import android.widget.VideoView
import androidx.appcompat.app.AppCompatActivity
import cn.renvofen.caeuicore.R
import java.text.SimpleDateFormat

/**
 * Plays one video, local or remote, with the platform's player; the title shows its date.
 */
class VideoPlayerActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_video_player)
        findViewById<ImageView>(R.id.viewClose).setOnClickListener { finish() }
        val date = intent.getLongExtra("date", 0)
        // getLongExtra returns 0 when the extra is missing, so 0 means no date; the title then
        // keeps its layout text.
        if (date != 0L) {
            findViewById<TextView>(R.id.viewTextTitle).text = SimpleDateFormat("yyyy-MM-dd HH:mm").format(date)
        }
        findViewById<VideoView>(R.id.viewPlayer).apply {
            setMediaController(MediaController(this@VideoPlayerActivity))
            // A missing path is passed on as an empty string.
            setVideoPath(intent.getStringExtra("path") ?: "")
            start()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        findViewById<VideoView>(R.id.viewPlayer).stopPlayback()
    }

    companion object {
        @JvmStatic
        fun open(context: Context, path: String?, date: Long) {
            val intent = Intent(context, VideoPlayerActivity::class.java)
            intent.putExtra("path", path)
            intent.putExtra("date", date)
            context.startActivity(intent)
        }
    }
}
