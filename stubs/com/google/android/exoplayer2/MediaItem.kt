// Stand-in for ExoPlayer 2's MediaItem: a source Uri, made by fromUri.
package com.google.android.exoplayer2

import android.net.Uri

/**
 * One item to play; [localConfiguration] holds its Uri.
 */
class MediaItem private constructor(val localConfiguration: LocalConfiguration?) {

    /** Where the media is loaded from. */
    class LocalConfiguration(val uri: Uri)

    companion object {
        /** An item for a Uri string: a file path, file://, content://, http(s):// or rtsp://. */
        @JvmStatic
        fun fromUri(uri: String): MediaItem = MediaItem(LocalConfiguration(Uri.parse(uri)))
    }
}
