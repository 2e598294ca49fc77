/*
 * Adapts IjkLivePlayerView to LiveViewPlayer.Delegate. getPlayerView(context, event) builds the
 * view and keeps it only through a weak reference. play asks the protocol for the live URL and
 * starts the view, while stop, release, bitmap and bitRate pass straight to the view. Once the
 * view is collected or released, these calls do nothing or return null, and bitRate returns -1.
 */
package m.mifan.acase.mstare.player

import android.content.Context
import android.graphics.Bitmap
import android.view.View
import java.lang.ref.WeakReference
import m.mifan.acase.core.BaseProtocol
import m.mifan.acase.core.LiveViewPlayer

class IJKPlayerDelegate(
    private val protocol: BaseProtocol,
    private val deviceType: Int
) : LiveViewPlayer.Delegate {

    private var playerView: WeakReference<IjkLivePlayerView>? = null

    override suspend fun play(
        modeValue: String,
        restore: Boolean
    ) {
        val liveUrl = protocol.getLiveUrl()
        // An empty URL skips the call, so the view keeps doing whatever it was doing.
        if (liveUrl.isNotEmpty()) {
            playerView?.get()?.play(liveUrl)
        }
    }

    override suspend fun stop(restore: Boolean) {
        playerView?.get()?.stop()
    }

    override fun getPlayerView(context: Context): View? {
        return null
    }

    // Only the first call creates and returns a view; later calls return null
    override fun getPlayerView(
        context: Context,
        event: LiveStreamPlayerEvent
    ): View? {
        // release() clears the reference, so a call made after it builds a new view.
        if (playerView == null) {
            val view = IjkLivePlayerView(context, true, true, deviceType = deviceType, event = event)
            playerView = WeakReference(view)
            return view
        }
        return null
    }

    override fun release() {
        playerView?.get()?.release()
        playerView = null
    }

    override val bitmap: Bitmap? get() {
        return playerView?.get()?.getLastFrame()
    }

    override val bitRate: Long get() {
        return (playerView?.get()?.getBitRate() ?: -1).toLong()
    }

}
