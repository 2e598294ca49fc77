/*
 * Holds album page selection state: select-all flag, selection view visibility, chosen items.
 */
package cn.renvofen.zs.ui.camera.album

import cn.renvofen.caeuicore.album.MediaItem

data class PageSelectBean(
    var isAllSelect: Boolean,
    var showSelectView: Boolean,
    //选中集合
    val selectList: MutableList<MediaItem>
)
