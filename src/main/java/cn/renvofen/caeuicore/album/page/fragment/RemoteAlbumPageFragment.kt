/*
 * Extends the album page with downloading of remote items. Action 2 collects the selected items
 * that have both a URL and a file name into DownloadInfo entries and hands them to the delegate,
 * with this fragment as the callback. The delegate answers through onDownloadCallback, which marks
 * the successful names as downloaded in the remote adapter. Item clicks are first forwarded to the
 * event. A video then opens in the player, using the local copy if the delegate has one. An image
 * opens a preview dialog that reports its own downloads back to this fragment.
 */
package cn.renvofen.caeuicore.album.page.fragment

import cn.renvofen.caeuicore.album.MediaItem
import cn.renvofen.caeuicore.album.page.DownloadInfo
import cn.renvofen.caeuicore.album.page.PageFragmentEvent
import cn.renvofen.caeuicore.album.page.RemoteAlbumPageDelegate
import cn.renvofen.caeuicore.album.page.adapter.GroupAlbumAdapter
import cn.renvofen.caeuicore.album.page.adapter.RemoteAlbumPageAdapter
import cn.renvofen.caeuicore.album.page.preview.VideoPlayerActivity

open class RemoteAlbumPageFragment(
    private val delegate: RemoteAlbumPageDelegate,
    private val pageId: Int,
    event: PageFragmentEvent
) : AlbumPageFragment(delegate, pageId, event), RemoteAlbumPageDelegate.Callback {

    /**
     * Created once when the fragment is constructed and returned by getAlbumPageAdapter, so the
     * base page shows this remote adapter.
     */
    private val remoteAdapter = RemoteAlbumPageAdapter(delegate, pageId, this)

    override fun getAlbumPageAdapter(): GroupAlbumAdapter<*> = remoteAdapter

    override fun onActionChange(action: Int) {
        when (action) {
            // 2: download the selected items
            2 -> {
                download()
            }
            else -> {
                super.onActionChange(action)
            }
        }
    }

    override fun onDownloadCallback(path: List<String>, success: List<String>) {
        onDownloadResponse(path, success)
    }

    private fun download() {
        val downloadList = arrayListOf<DownloadInfo>()
        adapter.getSelectedItems().forEach {
            // Items without a URL or file name are skipped silently. The list still goes to the
            // delegate even if every item was skipped and it is empty.
            if (it.mediaItemUrl.isNotEmpty() && it.mediaItemFileName.isNotEmpty()) {
                downloadList.add(
                    DownloadInfo(
                        it.mediaItemUrl,
                        it.mediaItemFileName,
                        it.mediaItemCoverPath
                    )
                )
            }
        }
        delegate.download(downloadList, pageId, this)
    }

    private fun onDownloadResponse(path: List<String>, success: List<String>) {
        // An empty success list leaves the adapter unchanged, so no item is marked as downloaded.
        if (success.isNotEmpty()) {
            remoteAdapter.setDownloaded(success)
        }
    }

    override fun onItemClick(position: Int, item: MediaItem) {
        event.onItemClick(position, item)
        if (item.isMediaItemVideo) {
            //视频点击进入播放页面
            val path = if (delegate.isDownloaded(
                    pageId, item.mediaItemFileName))
                delegate.getLocalPath(
                    pageId, item.mediaItemFileName)
            else item.mediaItemUrl
            VideoPlayerActivity.open(requireContext(), path, item.mediaItemTime)
        } else {
            //图片点击进入预览页面
            RemoteAlbumPreviewFragment(
                delegate, adapter.getItemList(), pageId, position, false, this
            ).show(childFragmentManager, "preview")
        }
    }
}
