package cn.renvofen.caeuicore.album.widget

import android.content.Context
import android.view.View
import cn.renvofen.caeuicore.R
import cn.renvofen.caeuicore.album.MediaItem
import cn.renvofen.caeuicore.album.RemoteAlbumItemView
import coil.clear
import coil.load

/**
 * Cell of a camera file: its thumbnail comes from the camera through Coil's loader, which the
 * application limits to one request at a time; a mark shows a downloaded file.
 */
class CameraMediaItemView(context: Context) : LocalMediaItemView(context), RemoteAlbumItemView<Any> {

    private val viewDownloaded: View = findViewById(R.id.viewDownloaded)

    override fun loadCover(item: MediaItem) {
        viewCover.load(item.mediaItemCoverPath)
    }

    override fun setDownloaded(downloaded: Boolean) {
        viewDownloaded.visibility = if (downloaded) View.VISIBLE else View.GONE
    }

    fun clearImage() {
        viewCover.clear()
        viewCover.setImageDrawable(null)
    }
}
