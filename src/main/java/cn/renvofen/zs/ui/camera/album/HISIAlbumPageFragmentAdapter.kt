/*
 * Builds one remote album page per tab, and each page shares the adapter's delegate and event.
 */
package cn.renvofen.zs.ui.camera.album

import androidx.fragment.app.Fragment

import cn.renvofen.caeuicore.album.page.AlbumPageFragmentAdapter
import cn.renvofen.caeuicore.album.page.PageFragmentEvent
import cn.renvofen.caeuicore.album.page.RemoteAlbumPageDelegate

/**
 * 相册分页Fragment适配器
 * @param fragment 所属Fragment
 * @param titleArray 标题数组
 * @param event 监听器
 */
class HISIAlbumPageFragmentAdapter(
    fragment: Fragment,
    private val titleArray: IntArray,
    private val delegate: RemoteAlbumPageDelegate,
    private val event: PageFragmentEvent
) : AlbumPageFragmentAdapter(fragment, titleArray, delegate, event) {

    override fun getItem(position: Int): Fragment {
        // The title resource id at this position becomes the page id, so the page at position 1
        // gets the second entry of titleArray.
        return HISIAlbumPageFragment(delegate, titleArray[position], event)
    }
}
