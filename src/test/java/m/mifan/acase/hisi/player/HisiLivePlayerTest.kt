/*
 * Drives HisiLivePlayer over a Robolectric SurfaceView. The surface is reported created and the
 * player released, and a later startPlay must still end with a playing HiCamPlayer.
 */
package m.mifan.acase.hisi.player

import android.view.SurfaceView
import com.hisilicon.camplayer.HiCamPlayer
import m.mifan.acase.idleUntil
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class HisiLivePlayerTest {

    private val view = SurfaceView(RuntimeEnvironment.getApplication())
    private val player = HisiLivePlayer(view.holder)

    /**
     * Reads the private field player by reflection; this is true only when it holds a HiCamPlayer
     * whose isPlaying is set.
     */
    private fun playing() = HisiLivePlayer::class.java.getDeclaredField("player")
        .apply { isAccessible = true }.get(player).let { it is HiCamPlayer && it.isPlaying }

    /** The view released the player (it left its window) and plays again. */
    @Test
    fun aStartAfterTheReleasePlays() {
        shadowOf(view).fakeSurfaceHolder.callbacks.forEach { it.surfaceCreated(view.holder) }
        player.release()
        player.startPlay("rtsp://127.0.0.1/live")
        idleUntil(10_000) { playing() }
    }
}
