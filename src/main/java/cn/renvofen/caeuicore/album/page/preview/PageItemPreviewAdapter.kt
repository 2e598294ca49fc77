/*
 * Binds each MediaItem to a zoomable PhotoView page for the preview pager. The list is kept by
 * reference, so removals the fragment makes, followed by notifyItemRemoved, keep getItemCount in
 * step.
 */
package cn.renvofen.caeuicore.album.page.preview

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import cn.renvofen.caeuicore.R
import cn.renvofen.caeuicore.album.MediaItem
import cn.renvofen.caeuicore.loadImagePreview

import uk.co.senab.photoview.PhotoView

class PageItemPreviewAdapter(
    private val items: List<MediaItem>
) : RecyclerView.Adapter<PageItemPreviewAdapter.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater
            .from(parent.context)
            .inflate(R.layout.view_album_page_item_preview, parent, false)
        return ViewHolder(view)
    }

    override fun getItemCount(): Int = items.size

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bind(items[position])
    }

    class ViewHolder(
        itemView: View
    ) : RecyclerView.ViewHolder(itemView) {

        private val viewCover = itemView.findViewById<PhotoView>(R.id.viewCoverView)

        fun bind(item: MediaItem) {
            // A video page shows its cover image; an image page loads its URL.
            if (item.isMediaItemVideo) {
                viewCover.loadImagePreview(item.mediaItemCoverPath)
            } else {
                viewCover.loadImagePreview(item.mediaItemUrl)
            }
        }
    }
}
