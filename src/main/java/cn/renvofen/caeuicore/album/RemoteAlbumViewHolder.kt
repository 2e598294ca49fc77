/*
 * Forwards a downloaded flag to the item view, which the cast requires to be a
 * RemoteAlbumItemView.
 */
package cn.renvofen.caeuicore.album

import android.view.View

open class RemoteAlbumViewHolder(itemView: View) : SelectionViewHolder(itemView) {

    private val view = itemView as RemoteAlbumItemView<Any>

    fun setDownloaded(downloaded: Boolean) {
        view.setDownloaded(downloaded)
    }

}
