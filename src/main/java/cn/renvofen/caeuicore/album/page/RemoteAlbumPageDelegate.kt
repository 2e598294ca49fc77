/*
 * Extends the album delegate for remote pages with downloading, plus checks of whether a file from
 * a given page already exists locally and at which path.
 */
package cn.renvofen.caeuicore.album.page

interface RemoteAlbumPageDelegate : AlbumPageDelegate {
    fun download(path: List<DownloadInfo>, pageId: Int, callback: Callback)

    fun isDownloaded(pageId: Int, fileName: String): Boolean

    fun getLocalPath(pageId: Int, fileName: String): String?

    interface Callback : AlbumPageDelegate.Callback {
        fun onDownloadCallback(path: List<String>, success: List<String>)
    }
}
