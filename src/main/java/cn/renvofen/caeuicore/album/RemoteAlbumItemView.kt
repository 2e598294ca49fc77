package cn.renvofen.caeuicore.album

/**
 * A camera file's row, which also marks whether the file is downloaded.
 */
interface RemoteAlbumItemView<T> : SelectionItemView<T> {
    fun setDownloaded(downloaded: Boolean)
}
