/*
 * Wraps one local file path and its timestamp as an album media item, reusing the path as item
 * path, cover, and URL. Video detection uses the file suffix, duration is read from the file on
 * each access, and items order by timestamp alone.
 */
package cn.renvofen.zs.ui.home.viewmodel

import android.content.Context
import android.media.MediaMetadataRetriever
import android.net.Uri
import cn.renvofen.caeuicore.album.MediaItem
import cn.renvofen.caeuicore.album.MediaStorage

class LocalMedia(
    private val path: String,
    private val time: Long,
    private val fileUri: Uri?
) : MediaItem, Comparable<LocalMedia> {
    /**
     * 本地资源路径
     */
    override val mediaItemPath: String get() {
        return path
    }

    /**
     * 云端资源 第一帧 封面图
     */
    override val mediaItemCoverPath: String get() {
        return path
    }


    /**
     * 返回true时是视频，否则是图片
     */
    override val isMediaItemVideo: Boolean get() {
        // These are the same case-insensitive suffixes used by the video filter in getMedias.
        return path.endsWith("mp4", true)
                || path.endsWith("TS", true)
                || path.endsWith("mov", true)
    }

    /**
     * 返回时间戳，单位ms
     */
    override val mediaItemTime: Long get() {
        return time
    }

    override fun switchShot() {

    }

    /**
     * Opens the file on every read and returns milliseconds from its metadata, or 0 when the key
     * is absent, non-numeric, or reading throws.
     */
    override val mediaItemDuration: Int get() {
        try {
            val mmr = MediaMetadataRetriever()
            mmr.setDataSource(path)
            val duration = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)
            return duration?.toInt() ?: 0
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return 0
    }

    override val mediaItemUri: Uri? get() {
        return fileUri
    }

    /**
     * 返回名字
     */
    override val mediaItemFileName: String get() {
        return MediaStorage.getFileName(path)
    }

    /**
     * 返回url
     */
    override val mediaItemUrl: String get() {
        return path
    }


    override fun compareTo(other: LocalMedia): Int {
        // Items with equal timestamps compare as 0, so their order after sorting follows the
        // sort's handling of ties.
        return time.compareTo(other.time)
    }

    override fun getSize(context: Context): String {
        // Always yields an empty string regardless of the file.
        return ""
    }


}
