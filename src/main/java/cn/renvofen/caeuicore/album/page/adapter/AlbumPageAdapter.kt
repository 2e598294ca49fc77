/*
 * Grouped album list for local media: item cells are local media views, while date headers,
 * grouping and selection come from GroupAlbumAdapter and its base. This binding hook leaves cells
 * unchanged.
 */
package cn.renvofen.caeuicore.album.page.adapter

import android.view.ViewGroup

import cn.renvofen.caeuicore.album.MediaItem
import cn.renvofen.caeuicore.album.SelectionViewHolder
import cn.renvofen.caeuicore.album.widget.LocalMediaItemView

class AlbumPageAdapter(
    event: Event<MediaItem>
) : GroupAlbumAdapter<SelectionViewHolder>(event) {

    override fun onCreateSelectionViewHolder(parent: ViewGroup, viewType: Int): SelectionViewHolder {
        return SelectionViewHolder(LocalMediaItemView(parent.context))
    }

    override fun onBindViewHolder(holder: SelectionViewHolder, position: Int, item: MediaItem, payload: String) {

    }

}
