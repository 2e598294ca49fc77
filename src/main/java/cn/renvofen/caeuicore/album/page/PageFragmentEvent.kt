package cn.renvofen.caeuicore.album.page

import cn.renvofen.caeuicore.album.MediaItem

/**
 * What an album page reports to the fragment that hosts it.
 */
interface PageFragmentEvent {
    fun onSetPageFragmentController(pageFragmentController: PageFragmentController)
    fun onItemSelectedChange(selectedCount: Int)
    fun onItemClick(position: Int, item: MediaItem)
}
