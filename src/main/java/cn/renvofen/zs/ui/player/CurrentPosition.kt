package cn.renvofen.zs.ui.player

/**
 * 当前播放位置。
 */
internal fun VideoPlayerParentFragment.currentPosition(): Long =
    contentVideoPlayer?.position ?: 0L
