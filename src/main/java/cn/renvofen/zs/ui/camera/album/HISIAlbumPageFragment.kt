/*
 * Remote album page that forwards each item click to the page event and then opens a viewer in its
 * child fragment manager. Videos open a VideoPlayerParentFragment and all other items open a
 * RemoteAlbumPreviewFragment. For videos, the active case and the device's codec support decide
 * which log line is written, and both branches build the player with the same arguments.
 */
package cn.renvofen.zs.ui.camera.album

import cn.renvofen.caeuicore.LogEx
import cn.renvofen.caeuicore.MediaCodeEx
import cn.renvofen.caeuicore.album.MediaItem
import cn.renvofen.caeuicore.album.page.PageFragmentEvent
import cn.renvofen.caeuicore.album.page.RemoteAlbumPageDelegate
import cn.renvofen.caeuicore.album.page.fragment.RemoteAlbumPageFragment
import cn.renvofen.caeuicore.album.page.fragment.RemoteAlbumPreviewFragment
import cn.renvofen.zs.ui.player.VideoPlayerParentFragment

import m.mifan.acase.core.CaseManager
import m.mifan.acase.ly.LyCase

/**
 * 相册分页Fragment
 */
class HISIAlbumPageFragment(
    private val delegate: RemoteAlbumPageDelegate,
    private val mPageId: Int,
    event: PageFragmentEvent
) : RemoteAlbumPageFragment(delegate, mPageId, event) {

    override fun onItemClick(position: Int, item: MediaItem) {
        event.onItemClick(position, item)
        if (item.isMediaItemVideo) {
            // The first branch is taken when the active case is not a GK case, when it is an
            // LyCase on a device without H.265 decoding, or when MediaCodeEx reports no mobile
            // support. For example, an LyCase on a device without H.265 lands here even if the
            // other two checks are false.
            when {
                (CaseManager.activeCase.isNotGKCase ||
                        (CaseManager.activeCase is LyCase && !MediaCodeEx.isSupportH265Codec()) ||
                        MediaCodeEx.isNotSupportMobile()
                ) -> {
                    LogEx.logTag(
                        "使用ijk player播放在线视频", "http"
                    )
                    VideoPlayerParentFragment(
                        delegate,
                        item.mediaItemUrl,
                        item.mediaItemUrl,
                        mPageId,
                        item.mediaItemTime,
                        this,
                        adapter.getItemList()
                    ).show(childFragmentManager, "playView")
                }
                else -> {
                    LogEx.logTag(
                        "使用exo player播放在线视频",
                        "http"
                    )
                    VideoPlayerParentFragment(
                        delegate,
                        item.mediaItemUrl,
                        item.mediaItemUrl,
                        mPageId,
                        item.mediaItemTime,
                        this,
                        adapter.getItemList()
                    ).show(childFragmentManager, "playView")
                }
            }

        } else {
            // The multi-camera flag is true only when the active case reports more than one
            // camera, such as camNum 2.
            RemoteAlbumPreviewFragment(
                delegate,
                adapter.getItemList(),
                mPageId,
                position,
                CaseManager.activeCase.camNum > 1,
                this
            ).show(childFragmentManager, "preview")
        }

    }
}
