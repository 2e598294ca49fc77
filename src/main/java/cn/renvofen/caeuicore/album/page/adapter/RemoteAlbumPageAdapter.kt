/*
 * Grouped album list for camera-side media that marks each cell as downloaded or not. The answer
 * for each URL comes from the delegate once and is then cached in mapDownloaded. setDownloaded
 * fills that cache after downloads and rebinds every row with a "downloaded" payload. Recycled
 * camera cells have their image cleared so an old picture is not shown in a reused cell.
 */
package cn.renvofen.caeuicore.album.page.adapter

import android.view.ViewGroup

import cn.renvofen.caeuicore.album.MediaItem
import cn.renvofen.caeuicore.album.RemoteAlbumViewHolder
import cn.renvofen.caeuicore.album.SelectionViewHolder
import cn.renvofen.caeuicore.album.page.RemoteAlbumPageDelegate
import cn.renvofen.caeuicore.album.widget.CameraMediaItemView

class RemoteAlbumPageAdapter(
    private val delegate: RemoteAlbumPageDelegate,
    private val pageId: Int,
    event: Event<MediaItem>
) : GroupAlbumAdapter<RemoteAlbumViewHolder>(event) {

    /**
     * Entries are added on first bind or by setDownloaded and are never removed, so a cached
     * answer hides later changes seen by the delegate.
     */
    private val mapDownloaded = mutableMapOf<String, Boolean>()

    override fun onCreateSelectionViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): RemoteAlbumViewHolder {

        return RemoteAlbumViewHolder(CameraMediaItemView(parent.context))
    }

    override fun onViewRecycled(holder: SelectionViewHolder) {
        super.onViewRecycled(holder)
        println("aosiyhgfduaskfgau  onViewRecycled")
        (holder.itemView as? CameraMediaItemView)?.clearImage()
    }

    override fun onBindViewHolder(
        holder: RemoteAlbumViewHolder,
        position: Int,
        item: MediaItem,
        payload: String,
    ) {

        val url = item.mediaItemUrl
        val fileName = item.mediaItemFileName
        // apply stores the fresh answer before it is used, so a false result is cached as well as
        // a true one.
        val downLoaded = mapDownloaded[url] ?: delegate.isDownloaded(pageId, fileName).apply {
            mapDownloaded[url] = this
        }
        holder.setDownloaded(downLoaded)
    }

    fun setDownloaded(path: List<String>) {
        path.forEach {
            mapDownloaded[it] = true
        }
        // Rebinds every row, headers included, with the "downloaded" payload, since the adapter
        // keeps no index from path to position.
        notifyItemRangeChanged(0, itemCount, "downloaded")
    }

}
