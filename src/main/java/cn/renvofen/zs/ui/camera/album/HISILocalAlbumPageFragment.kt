/*
 * Local album page that reports each click to the page event and then opens a viewer in its child
 * fragment manager. Videos play in an HISIVideoPlayerFragment and all other items show in an
 * AlbumPreviewFragment. The page passes itself to both viewers as their
 * AlbumPageDelegate.Callback.
 */
package cn.renvofen.zs.ui.camera.album

import cn.renvofen.caeuicore.album.MediaItem
import cn.renvofen.caeuicore.album.page.AlbumPageDelegate
import cn.renvofen.caeuicore.album.page.PageFragmentEvent
import cn.renvofen.caeuicore.album.page.fragment.AlbumPageFragment
import cn.renvofen.caeuicore.album.page.preview.AlbumPreviewFragment
import cn.renvofen.zs.HISIVideoPlayerFragment

/**
 * 相册分页Fragment
 * @param event 监听器
 */
class HISILocalAlbumPageFragment(
    private val delegate: AlbumPageDelegate,
    private val mPageId: Int,
    event: PageFragmentEvent
) : AlbumPageFragment(delegate, mPageId, event), AlbumPageDelegate.Callback {
    /**
     * The base page's isRemote starts false here, so delete() removes local files. onItemClick
     * never reads it.
     */
    init {
        isRemote = false
    }

    override fun onItemClick(position: Int, item: MediaItem) {
        event.onItemClick(position, item)
        if (item.isMediaItemVideo) {
            // The second URL argument is an empty string, unlike the remote page, which passes the
            // item URL twice; the final argument is true.
            HISIVideoPlayerFragment(
                delegate,
                item.mediaItemUrl,
                "",
                mPageId,
                item.mediaItemTime,
                this,
                adapter.getItemList(),
                true
            ).show(childFragmentManager, "playView")
        } else {
            // The preview opens at the clicked position within the adapter's full current list.
            AlbumPreviewFragment(
                delegate,
                adapter.getItemList(),
                position,
                false,
                this
            ).show(childFragmentManager, "preview")
        }
    }
}
