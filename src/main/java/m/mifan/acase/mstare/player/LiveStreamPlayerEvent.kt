/*
 * Callbacks IjkLivePlayerView uses to report preparing, prepared, and finished or failed playback.
 */
package m.mifan.acase.mstare.player

interface LiveStreamPlayerEvent {
    /**
     * 播放准备
     */
    fun onPlayPrepare()

    fun onFirstFrameRender()

    /**
     * 播放结束或错误
     */
    fun onPlayComplete(error: Boolean)
}
