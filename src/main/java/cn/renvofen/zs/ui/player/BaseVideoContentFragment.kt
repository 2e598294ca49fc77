/*
 * Defines what a player fragment must offer: loading or swapping a video path, duration and
 * position, fullscreen switching, snapshots, release, and forwarding prepare and error events to
 * one listener.
 */
package cn.renvofen.zs.ui.player

import androidx.fragment.app.Fragment

abstract class BaseVideoContentFragment : Fragment() {

    ///播放错误
    var playErrorListener : PlayErrorListener? = null

    abstract fun changeFullScreen(full : Boolean)

    /**
     * 添加播放异常回调
     */
    fun addPlayErrorListener(errorBack: PlayErrorListener) {
        // Only one listener is kept; a second call replaces the first.
        this.playErrorListener = errorBack
    }

    /// MARK: 播放状态回调
    interface PlayErrorListener {
        /**
         * 播放准备完成
         */
        fun onPrepared()

        /**
         * 播放异常
         */
        fun onPlayError()
    }


    abstract fun setVideoPath(currentPath: String,autoPlay:Boolean = true)

    abstract val duration: Long

    abstract val position: Long

    abstract fun changeUrl(newPath: String, newTitle: String, holdImage: String)

    abstract fun release()

    abstract fun shotImage(path: String)

    //是否是全屏
    abstract fun isFullScreen(): Boolean

    //上一个、下一个切换监听
    abstract fun setPreviousNextListener(listener: PreviousNextListener)
}
