/*
 * Defines what album code reads from an entry: location, name, time, duration, video flag, Uri and
 * a context-dependent size string.
 */
package cn.renvofen.caeuicore.album

import android.content.Context
import android.net.Uri

interface MediaItem {

    val mediaItemPath: String

    val mediaItemFileName: String

    val mediaItemTime: Long

    val mediaItemDuration: Int

    val isMediaItemVideo: Boolean

    val mediaItemUri: Uri?

    fun getSize(context: Context): String

    val mediaItemCoverPath: String

    val mediaItemUrl: String

    fun switchShot()
}
