/*
 * Wraps a Delegate that supplies the real player, adding a fallback view and coroutine launching.
 * attach puts the delegate's view, or a white placeholder TextView when the delegate returns null,
 * into a container. play and stop launch the delegate's suspend calls in the given scope and
 * return at once. detach releases the delegate, and the frame bitmap and bit rate are read
 * straight from it.
 */
package m.mifan.acase.core

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import m.mifan.acase.mstare.player.LiveStreamPlayerEvent

class LiveViewPlayer(
    private val scope: CoroutineScope,
    private val delegate: Delegate,
) {

    /**
     * The delegate is asked for a view with the container's own context. A null answer still adds
     * a visible TextView, so the container never ends up without a child from this call.
     */
    fun attach(viewGroup: ViewGroup) {
        viewGroup.addView(
            delegate.getPlayerView(viewGroup.context) ?: TextView(viewGroup.context).apply {
                text = "player view = null"
                setTextColor(Color.WHITE)
            })
    }

    fun attach(viewGroup: ViewGroup, event: LiveStreamPlayerEvent) {
        viewGroup.addView(
            delegate.getPlayerView(viewGroup.context, event) ?: TextView(viewGroup.context).apply {
                text = "player view = null"
                setTextColor(Color.WHITE)
            })
    }

    /**
     * Only releases the delegate; the view added by attach stays in its parent.
     */
    fun detach() {
        delegate.release()
    }

    fun play(
        modeValue: String,
        restore: Boolean,
    ) {
        // Launches without waiting, so back-to-back play and stop calls can run concurrently in
        // the scope and finish in any order.
        scope.launch {
            delegate.play(modeValue, restore)
        }
    }

    fun stop(restore: Boolean) {
        scope.launch {
            delegate.stop(restore)
        }
    }

    val bitmap: Bitmap?
        get() = delegate.bitmap

    fun getBitRate(): Long {
        return delegate.bitRate
    }

    interface Delegate {

        fun getPlayerView(context: Context): View?

        fun getPlayerView(
            context: Context,
            event: LiveStreamPlayerEvent,
        ): View?

        suspend fun play(modeValue: String, restore: Boolean)
        suspend fun stop(restore: Boolean)
        fun release()
        val bitmap: Bitmap?
        val bitRate: Long
    }
}
