/*
 * Header cell that shows a GroupItem's title above a run of media cells. Its selection calls do
 * nothing, so selection mode leaves it unchanged.
 */
package cn.renvofen.caeuicore.album.widget

import android.content.Context
import android.widget.FrameLayout
import android.widget.TextView
import cn.renvofen.caeuicore.R
import cn.renvofen.caeuicore.album.GroupItem
import cn.renvofen.caeuicore.album.SelectionItemView

/**
 * Date header of the album grid.
 */
class GroupItemView(context: Context) : FrameLayout(context), SelectionItemView<Any> {

    init {
        inflate(context, R.layout.view_album_group_item, this)
    }

    override fun bindData(data: Any) {
        // Data that is not a GroupItem throws ClassCastException.
        findViewById<TextView>(R.id.viewTextTitle).text = (data as GroupItem).title
    }

    override fun onSelectView(on: Boolean) {
    }

    override fun onSelect(isSelected: Boolean) {
    }
}
