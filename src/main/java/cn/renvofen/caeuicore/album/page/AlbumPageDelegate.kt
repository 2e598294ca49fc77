/*
 * Contract a page uses to load album contents page by page and to delete files, either by path or
 * by content URIs with an activity, with results reported back through Callback.
 */
package cn.renvofen.caeuicore.album.page

import android.net.Uri

import androidx.fragment.app.FragmentActivity

import cn.renvofen.caeuicore.album.MediaItem

/** 相册的获取、删除 */
interface AlbumPageDelegate {
    fun loadAlbum(id: Int, page: Int, isRearDir: Boolean, callback: Callback)
    fun delete(path: List<String>, callback: Callback)
    fun deleteByUri(activity: FragmentActivity, uris: List<Uri>, path: List<String>, callback: Callback)
    fun showSelectView(show: Boolean)

    interface Callback {
        fun onLoadAlbumCallback(list: List<MediaItem>, page: Int)
        // Receives both the requested paths and those actually deleted, so a caller can tell a
        // partial result from a full one.
        fun onDeleteCallback(path: List<String>, success: List<String>)
    }
}
