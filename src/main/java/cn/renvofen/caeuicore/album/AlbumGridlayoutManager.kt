/*
 * Lays out album cells in a three-column grid, asking the adapter per position whether the cell is
 * a group row.
 */
package cn.renvofen.caeuicore.album

import android.content.Context

import androidx.recyclerview.widget.GridLayoutManager

import cn.renvofen.caeuicore.album.page.adapter.GroupAlbumAdapter

class AlbumGridlayoutManager(context: Context, private val adapter: GroupAlbumAdapter<*>) :
    GridLayoutManager(context, 3) {

    init {
        // 分组标题占满一整行
        spanSizeLookup = object : SpanSizeLookup() {
            override fun getSpanSize(position: Int): Int {
                return if (adapter.isGroup(position)) {
                    spanCount
                } else {
                    // Media cells take one of the three spans, so three fit per row.
                    1
                }
            }
        }
    }

}
