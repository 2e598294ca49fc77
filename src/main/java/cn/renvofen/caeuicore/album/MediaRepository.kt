/*
 * Queries MediaStore for images, videos or both under a directory prefix and turns each row into a
 * MediaItem data object, newest first. The three public getters differ only in the content Uri and
 * query type they pass to query. query then picks the projection, the selection and the columns
 * read per row. Rows are read into shared local variables and copied into a new object each time;
 * on Android 11 and later each item also gets a content Uri built from its row id.
 */
package cn.renvofen.caeuicore.album

import android.content.ContentUris
import android.content.Context
import android.net.Uri
import android.os.Build
import android.provider.MediaStore

/**
 * Query type tags; they choose the projection, the selection and how each row is read.
 */
private const val QUERY_TYPE_ALL = 1
private const val QUERY_TYPE_VIDEO = 2
private const val QUERY_TYPE_IMAGE = 3

/**
 * Used only for the mixed query: the path prefix plus a filter that keeps only rows typed as image
 * or video, since the Files table also holds other files.
 */
private const val SELECTION =
    "${MediaStore.Files.FileColumns.DATA} like ? AND (${MediaStore.Files.FileColumns.MEDIA_TYPE}=${MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE} OR ${MediaStore.Files.FileColumns.MEDIA_TYPE}=${MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO})"

/**
 * Sorts newest first by date added; the column name is the same for every table queried here.
 */
private const val SORT_ORDER = MediaStore.Video.Media.DATE_ADDED + " desc"

class MediaRepository(private val context: Context) {

    /**
     * Searches the Files table, so images and videos come back together.
     */
    fun getAllMedia(path: String): List<MediaItem> {
        return query(context, MediaStore.Files.getContentUri("external"), path, QUERY_TYPE_ALL)
    }

    fun getImages(path: String): List<MediaItem> {
        return query(context, MediaStore.Images.Media.EXTERNAL_CONTENT_URI, path, QUERY_TYPE_IMAGE)
    }

    fun getVideos(path: String): List<MediaItem> {
        return query(context, MediaStore.Video.Media.EXTERNAL_CONTENT_URI, path, QUERY_TYPE_VIDEO)
    }

    private fun query(
        context: Context,
        uri: Uri,
        dir: String,
        type: Int
    ): List<MediaItem> {
        // Only the mixed query fetches MEDIA_TYPE and only the video query fetches DURATION,
        // matching the extra columns read below.
        val proj: Array<String> = when (type) {
            QUERY_TYPE_ALL -> arrayOf(
                MediaStore.Files.FileColumns._ID,
                MediaStore.Files.FileColumns.DATA,
                MediaStore.Files.FileColumns.DATE_ADDED,
                MediaStore.Files.FileColumns.DISPLAY_NAME,
                MediaStore.Files.FileColumns.SIZE,
                MediaStore.Files.FileColumns.MEDIA_TYPE
            )
            QUERY_TYPE_VIDEO -> {
                arrayOf(
                    MediaStore.Video.Media._ID,
                    MediaStore.Video.Media.DATA,
                    MediaStore.Video.Media.DATE_ADDED,
                    MediaStore.Video.Media.DISPLAY_NAME,
                    MediaStore.Video.Media.DURATION,
                    MediaStore.Video.Media.SIZE
                )
            }
            else -> {
                arrayOf(
                    MediaStore.Images.Media._ID,
                    MediaStore.Images.Media.DATA,
                    MediaStore.Images.Media.DATE_ADDED,
                    MediaStore.Images.Media.DISPLAY_NAME,
                    MediaStore.Images.Media.SIZE
                )
            }
        }

        // The directory is matched as a prefix: "/a/b" becomes "/a/b%", which matches every path
        // that starts with it; an empty directory matches every path.
        val selectionArgs: Array<String>? = if (dir.isEmpty()) {
            arrayOf("%")
        } else {
            arrayOf("$dir%")
        }

        val cursor = context.contentResolver.query(
            uri,
            proj,
            when (type) {
                // The image and video tables only need the path prefix, since the table itself
                // fixes the media type.
                QUERY_TYPE_ALL -> SELECTION
                else -> MediaStore.Video.Media.DATA + " like ?"
            },
            selectionArgs,
            SORT_ORDER
        ) ?: return emptyList()
        val list = mutableListOf<MediaItem>()
        var id: Long = 0
        var path: String = ""
        // Stays 0 for image and mixed queries, because only the video branch assigns it.
        var duration = 0
        var time: Long = 0
        var size: Long = 0
        var title: String = ""
        // Fixed for image and video queries; the mixed query sets it per row from MEDIA_TYPE.
        var isVideo = type == QUERY_TYPE_VIDEO
        // An exception on any row stops reading, and the items gathered so far are still returned.
        try {
            while (cursor.moveToNext()) {
                when (type) {
                    QUERY_TYPE_ALL -> {
                        id = cursor.getLong(cursor.getColumnIndex(MediaStore.Files.FileColumns._ID))
                        path = cursor.getString(cursor.getColumnIndex(MediaStore.Files.FileColumns.DATA))
                        time = cursor.getLong(cursor.getColumnIndex(MediaStore.Video.Media.DATE_ADDED))
                        title = cursor.getString(cursor.getColumnIndex(MediaStore.Files.FileColumns.DISPLAY_NAME)) ?: ""
                        size = cursor.getLong(cursor.getColumnIndex(MediaStore.Files.FileColumns.SIZE))
                    }
                    QUERY_TYPE_VIDEO -> {
                        id = cursor.getLong(cursor.getColumnIndex(MediaStore.Video.Media._ID))
                        path = cursor.getString(cursor.getColumnIndex(MediaStore.Video.Media.DATA))
                        time = cursor.getLong(cursor.getColumnIndex(MediaStore.Video.Media.DATE_ADDED))
                        title = cursor.getString(cursor.getColumnIndex(MediaStore.Video.Media.DISPLAY_NAME)) ?: ""
                        size = cursor.getLong(cursor.getColumnIndex(MediaStore.Video.Media.SIZE))
                    }
                    else -> {
                        id = cursor.getLong(cursor.getColumnIndex(MediaStore.Images.Media._ID))
                        path = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA))
                        time = cursor.getLong(cursor.getColumnIndex(MediaStore.Images.Media.DATE_ADDED))
                        title = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DISPLAY_NAME)) ?: ""
                        size = cursor.getLong(cursor.getColumnIndex(MediaStore.Images.Media.SIZE))
                    }
                }
                if (type == QUERY_TYPE_ALL) {
                    isVideo = cursor.getInt(cursor.getColumnIndex(MediaStore.Files.FileColumns.MEDIA_TYPE)) == MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO
                }
                if (type == QUERY_TYPE_VIDEO) {
                    duration =
                        cursor.getInt(cursor.getColumnIndex(MediaStore.Video.Media.DURATION))
                }
                var documentUri: Uri? = null
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    // Appends the row id to the Uri that was queried, e.g. id 42 on the images Uri
                    // gives that Uri with /42 added.
                    documentUri = ContentUris.withAppendedId(uri, id)
                }
                // DATE_ADDED is in seconds, so it is multiplied by 1000 to give milliseconds, e.g.
                // 5 s becomes 5000 ms.
                list.add(
                    MediaItem(
                        path = path,
                        name = title,
                        length = size,
                        date = time * 1000,
                        duration = duration,
                        isVideo = isVideo,
                        uri = documentUri
                    )
                )
            }
        } catch (e: Exception) {
        } finally {
            // Closing is wrapped too, so a failing close cannot stop the list from being returned.
            try {
                cursor.close()
            } catch (e: Exception) {
            }
        }
        return list
    }

    /**
     * Row snapshot: length is the size in bytes, date is in milliseconds, duration is set only by
     * video queries, and uri stays null below Android 11.
     */
    data class MediaItem(
        val path: String,
        val name: String,
        val length: Long,
        val date: Long,
        val duration: Int,
        val isVideo: Boolean,
        var uri: Uri? = null
    )

}
