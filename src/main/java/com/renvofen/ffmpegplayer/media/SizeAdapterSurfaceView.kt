package com.renvofen.ffmpegplayer.media

/**
 * Public top-level constant, visible to any file that imports com.renvofen.ffmpegplayer.media.TAG.
 */
const val TAG: String = "lorien"
