/*
 * Defines a listener that receives player events as an integer type paired with a float value.
 */
package com.renvofen.ffmpegplayer.media

/**
 * 事件回调监听
 */
interface EventCallback {
    fun onPlayerEvent(msgType: Int, msgValue: Float)
}
