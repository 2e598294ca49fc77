/*
 * Album host for remote pages: it swaps in an adapter that builds remote page fragments, narrows
 * the delegate to one that can download, and adds a command that sends action code 2 to the
 * current page controller.
 */
package cn.renvofen.caeuicore.album.fragment

import cn.renvofen.caeuicore.album.page.AlbumPageFragmentAdapter
import cn.renvofen.caeuicore.album.page.RemoteAlbumPageDelegate
import cn.renvofen.caeuicore.album.page.RemoteAlbumPageFragmentAdapter

abstract class RemoteAlbumFragment : AlbumFragment() {
    override fun getPageAdapter(): AlbumPageFragmentAdapter {
        return RemoteAlbumPageFragmentAdapter(
            fragment = this,
            titleArray = titles,
            delegate = delegate,
            event = this
        )
    }

    abstract override val delegate: RemoteAlbumPageDelegate

    fun callDownloadAction() {
        pageFragmentController?.onActionChange(2)
    }
}
