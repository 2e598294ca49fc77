/*
 * Polls the fragment's video player once per second until the coroutine is cancelled, reading
 * position and duration on the main thread and passing both to processGpsInfo.
 */
package cn.renvofen.zs.ui.player

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext

/* ── GPS overlay (1 Hz poll of playback position) ─────────────── */

internal suspend fun CoroutineScope.gpsInfoParse(fragment: VideoPlayerParentFragment) {
    while (isActive) {
        val position = withContext(Dispatchers.Main) {
            fragment.contentVideoPlayer?.position ?: 0L
        }
        val total    = withContext(Dispatchers.Main) {
            fragment.contentVideoPlayer?.duration ?: 0L
        }
        // A missing player yields 0 for both values, and this call runs in the caller's context
        // rather than on Main.
        fragment.processGpsInfo(position, total)
        delay(1000)
    }
}

internal suspend fun durationOf(fragment: VideoPlayerParentFragment): Long {
    // The player is only read on the main thread
    return withContext(Dispatchers.Main) {
        fragment.contentVideoPlayer?.duration ?: 0L
    }
}
