/*
 * Adapts LiveViewPlayer.Delegate to a single HisiLivePlayerView, created lazily by whichever
 * getPlayerView overload runs first and reused afterwards. play fetches the live URL from the
 * protocol and does nothing until a view exists; the mode, restore and event arguments are not
 * used.
 */
package m.mifan.acase.hisi.player

import android.content.Context
import android.graphics.Bitmap
import android.view.View
import m.mifan.acase.core.BaseProtocol
import m.mifan.acase.core.LiveViewPlayer
import m.mifan.acase.mstare.player.LiveStreamPlayerEvent

class HisiPlayerDelegate(private val protocol: BaseProtocol):LiveViewPlayer.Delegate {
    private var playerView: HisiLivePlayerView? = null

    override suspend fun play(modeValue: String, restore: Boolean) {
        playerView?.let {
            val url = protocol.getLiveUrl()
            it.play(url)
        }
    }

    override suspend fun stop(restore: Boolean) {
        playerView?.stop()
    }

    override fun getPlayerView(context: Context): View {
        if (playerView == null){
            playerView = HisiLivePlayerView(context)
        }
        return playerView!!
    }

    override fun getPlayerView(context: Context, event: LiveStreamPlayerEvent): View {
        if (playerView == null){
            playerView = HisiLivePlayerView(context)
        }
        return playerView!!
    }

    override fun release() {
        playerView?.release()
    }

    override val bitmap: Bitmap? get() {
        return playerView?.getBitmap()
    }

    /**
     * Always -1, as no bit rate is read from the player.
     */
    override val bitRate: Long get() {
        return -1L
    }
}
