/*
 * Describes one camera media file for the album UI, exposing its fields through MediaItem and
 * sorting by date. Callers fill the fields after construction. switchShot rewrites path, source
 * and thumbUrl in place to point at the other camera channel.
 */
package m.mifan.acase.core

import m.mifan.acase.mstare.API_HOST_IP_MS
import android.content.Context
import android.net.Uri
import android.text.format.Formatter
import android.util.Log
import cn.renvofen.caeuicore.album.MediaItem

class Media : Comparable<Media>, MediaItem {
    var duration: Int = 0
    var date: Long = 0
    var size: Long = 0
    var thumbUrl: String = ""
    var type: Int = -1
    private var sizeText: String = ""

    var path: String = ""
    var source: String = ""
    var fileName: String = ""
    var originPath: String = ""

    /**
     * Sorting orders files by date, oldest first, and equal dates compare as 0.
     */
    override fun compareTo(other: Media): Int {
        return date.compareTo(other.date)
    }

    override val mediaItemUri: Uri? get() = null

    override val mediaItemUrl: String get() {
        return source
    }

    override val mediaItemFileName: String get() {
        return fileName
    }

    override val mediaItemPath: String get() {
        return path
    }

    override val mediaItemCoverPath: String get() {
        return thumbUrl
    }

    /**
     * Only type 1 counts as a photo; the default -1 and every other value count as video.
     */
    override val isMediaItemVideo: Boolean get() {
        return type != 1
    }

    override val mediaItemTime: Long get() {
        return date
    }

    /**
     * Caches the formatted text after the first non-zero size. While size is 0 the cache stays
     * empty, so each call retries and returns an empty string.
     */
    override fun getSize(context: Context): String {
        if (sizeText.isEmpty()) {
            sizeText =
                if (size == 0L) "" else Formatter.formatFileSize(context, size)
        }
        return sizeText
    }

    override val mediaItemDuration: Int get() {
        return duration
    }

    override fun switchShot() {
        Log.d("123->","[path=$path , source=$source , thumbUrl=$thumbUrl]")
        // Each field goes through the same ordered rules. A name with ch0 and F. becomes ch1 and
        // R., so .../ch0/a_F.mp4 becomes .../ch1/a_R.mp4, and the reverse pair switches back. A
        // /reardir segment is removed, and otherwise one is inserted after API_HOST_IP_MS. The
        // contains checks ignore case but the replacements match case exactly.
        path = if (path.contains("ch0", true) && path.contains("F.", true)) {
            path.replace("ch0", "ch1").replace("F.", "R.")
        } else if (path.contains("ch1", true) && path.contains("R.", true)) {
            path.replace("ch1", "ch0").replace("R.", "F.")
        } else if (path.contains("reardir", true)) {
            path.replace("/reardir", "")
        } else {
            // A field without API_HOST_IP_MS passes through this replace unchanged.
            path.replace(API_HOST_IP_MS, "$API_HOST_IP_MS/reardir")
        }

        source = if (source.contains("ch0", true) && source.contains("F.", true)) {
            source.replace("ch0", "ch1").replace("F.", "R.")
        } else if (source.contains("ch1", true) && source.contains("R.", true)) {
            source.replace("ch1", "ch0").replace("R.", "F.")
        } else if (source.contains("reardir", true)) {
            source.replace("/reardir", "")
        } else {
            source.replace(API_HOST_IP_MS, "$API_HOST_IP_MS/reardir")
        }

        thumbUrl = if (thumbUrl.contains("ch0", true) && thumbUrl.contains("F.", true)) {
            thumbUrl.replace("ch0", "ch1").replace("F.", "R.")
        } else if (thumbUrl.contains("ch1", true) && thumbUrl.contains("R.", true)) {
            thumbUrl.replace("ch1", "ch0").replace("R.", "F.")
        } else if (thumbUrl.contains("reardir", true)) {
            thumbUrl.replace("/reardir", "")
        } else {
            thumbUrl.replace(API_HOST_IP_MS, "$API_HOST_IP_MS/reardir")
        }
    }

    override fun toString(): String {
        return "[path=$path , size=$size , thumbUrl=$thumbUrl , type=$type ,date=$date]"
    }
}
