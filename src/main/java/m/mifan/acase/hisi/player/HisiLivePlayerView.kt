/*
 * Hosts a full-size SurfaceView and drives a HisiLivePlayer bound to its holder. play, stop and
 * release forward to it, and detaching from the window releases it too.
 */
package m.mifan.acase.hisi.player

import android.content.Context
import android.graphics.Bitmap
import android.util.AttributeSet
import android.view.SurfaceView
import android.widget.FrameLayout

class HisiLivePlayerView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int =0
): FrameLayout(context,attrs,defStyleAttr) {

    private lateinit var player: HisiLivePlayer

    init {
        val surfaceView = SurfaceView(context)
        // Keeps the screen on while the surface is shown.
        surfaceView.holder.setKeepScreenOn(true)
        addView(surfaceView,LayoutParams(LayoutParams .MATCH_PARENT,LayoutParams.MATCH_PARENT))

        player = HisiLivePlayer(surfaceView.holder)

    }

    fun play(url:String){
        player.startPlay(url)
    }

    fun stop(){
        player.stopPlay()
    }

    fun release(){
        player.release()
    }


    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        player.release()
    }

    /**
     * Returns null without asking the player.
     */
    fun getBitmap():Bitmap? = null
}
