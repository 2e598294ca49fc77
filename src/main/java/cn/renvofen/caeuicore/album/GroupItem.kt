/*
 * Provides a header entry that fits into MediaItem lists and carries only a title; each media
 * property returns a fixed value that does not depend on the title, and switchShot does nothing.
 */
package cn.renvofen.caeuicore.album

import android.content.Context
import android.net.Uri

class GroupItem(val title: String) : MediaItem {

    override val isMediaItemVideo: Boolean
        get() = false

    override val mediaItemPath: String
        get() = ""

    override val mediaItemFileName: String
        get() = ""

    override val mediaItemDuration: Int
        get() = 0

    override val mediaItemUri: Uri?
        get() = null

    override val mediaItemCoverPath: String
        get() = ""

    override val mediaItemUrl: String
        get() = ""

    override fun getSize(context: Context): String = ""

    override fun switchShot() {

    }

    override val mediaItemTime: Long
        get() = 0

}
