package cn.renvofen.caeuicore.album.page

/**
 * A file to download: its url, the name it is saved under and, for camera files, its thumbnail's
 * url.
 */
data class DownloadInfo(val url: String, val fileName: String, val thumbUrl: String = "")
