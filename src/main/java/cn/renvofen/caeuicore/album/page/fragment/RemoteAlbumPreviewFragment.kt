/*
 * Shows remote album items full screen and lets the user download the item on screen. Both
 * download entry points, the toolbar menu and the download action, find the item at the
 * ViewPager2's current index. If the delegate already has that file name, they show a toast.
 * Otherwise they request a download of just that item, with this fragment as the callback. When
 * the delegate reports back, the fragment refreshes its own UI and then passes the result to the
 * page's callback. Every lookup uses view!!, so these calls must happen only while the fragment's
 * view exists.
 */
package cn.renvofen.caeuicore.album.page.fragment

import android.view.MenuItem
import android.widget.Toast

import androidx.viewpager2.widget.ViewPager2

import cn.renvofen.caeuicore.R
import cn.renvofen.caeuicore.album.MediaItem
import cn.renvofen.caeuicore.album.page.DownloadInfo
import cn.renvofen.caeuicore.album.page.RemoteAlbumPageDelegate
import cn.renvofen.caeuicore.album.page.preview.AlbumPreviewFragment

class RemoteAlbumPreviewFragment(
    private val delegate: RemoteAlbumPageDelegate,
    private val items: List<MediaItem>,
    private val pageId: Int,
    selectedIndex: Int,
    private val hasCamNum: Boolean,
    private val callback: RemoteAlbumPageDelegate.Callback
) : AlbumPreviewFragment(delegate, items, selectedIndex, hasCamNum, callback),
    RemoteAlbumPageDelegate.Callback {

    /**
     * Uses view!!, so this throws if the view is absent. The download check uses the file name of
     * the item the pager currently shows.
     */
    override val imageDownload: Boolean get() = view!!.findViewById<ViewPager2>(R.id.viewPager2)
        .run {
            // The pager's current index is used directly as an index into items, so the pager's
            // pages must follow the same order as the list.
            items[this.currentItem].run {
                val name = mediaItemFileName
                delegate.isDownloaded(pageId, name)
            }
        }

    override fun onActionToolbarMenuItemClick(menuItem: MenuItem) {
        super.onActionToolbarMenuItemClick(menuItem)
        // The base class handles the click first. Only the download menu item adds the
        // download-or-toast step here.
        if (menuItem.itemId == R.id.menuDownload) {
            view!!.findViewById<ViewPager2>(R.id.viewPager2)
                .run {
                    items[this.currentItem].run {
                        val url = mediaItemUrl
                        val name = mediaItemFileName
                        // The DownloadInfo built here has only a URL and a name, unlike the page
                        // fragment, which also passes the cover path.
                        if (delegate.isDownloaded(pageId, name))
                            Toast.makeText(
                                requireContext(), R.string.case_ui_core_downloader_complete_title,
                                Toast.LENGTH_SHORT)
                                .show()
                        else
                            delegate.download(listOf(DownloadInfo(url, name)), pageId, this@RemoteAlbumPreviewFragment)
                    }
                }
        }
    }

    /**
     * Does the same as the menu download path, but is triggered by the download action rather than
     * a toolbar item.
     */
    override fun onActionDownloadClick() {
        super.onActionDownloadClick()
        view!!.findViewById<ViewPager2>(R.id.viewPager2)
            .run {
                items[this.currentItem].run {
                    val url = mediaItemUrl
                    val name = mediaItemFileName
                    if (delegate.isDownloaded(pageId, name))
                        Toast.makeText(
                            requireContext(), R.string.case_ui_core_downloader_complete_title,
                            Toast.LENGTH_SHORT)
                            .show()
                    else
                        delegate.download(listOf(DownloadInfo(url, name)), pageId, this@RemoteAlbumPreviewFragment)
                }
            }
    }

    /**
     * The preview's navigation and share/download image state are refreshed first. The result is
     * then forwarded unchanged, so the page adapter also marks the successful names as downloaded.
     */
    override fun onDownloadCallback(path: List<String>, success: List<String>) {
        hideNavigation()
        refreshShareDownloadLandImage()
        callback.onDownloadCallback(path, success)
    }
}
