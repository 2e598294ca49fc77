/*
 * Keeps its parent's paging and tab titles, but each page is a remote album page fragment that
 * receives the download-capable delegate.
 */
package cn.renvofen.caeuicore.album.page

import androidx.fragment.app.Fragment

import cn.renvofen.caeuicore.album.page.fragment.RemoteAlbumPageFragment

class RemoteAlbumPageFragmentAdapter(
    fragment: Fragment,
    private val titleArray: IntArray,
    private val delegate: RemoteAlbumPageDelegate,
    private val event: PageFragmentEvent
) : AlbumPageFragmentAdapter(fragment, titleArray, delegate, event) {

    /**
     * titleArray is the same array passed up as title, so positions line up with getCount and
     * getPageTitle.
     */
    override fun getItem(position: Int): Fragment {
        return RemoteAlbumPageFragment(
            pageId = titleArray[position],
            delegate = delegate,
            event = event
        )
    }
}
