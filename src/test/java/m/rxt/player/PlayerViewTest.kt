/*
 * Checks what PlayerView does when its SurfaceView's surface is destroyed and recreated: it
 * resumes only a video that was playing before. The test follows the play states the view reports
 * through playEvent.
 */
package m.rxt.player

import android.view.SurfaceView
import android.view.View
import m.rxt.ijklibrary.R
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PlayerViewTest {

    @Test
    fun aNewSurfaceResumesOnlyAVideoThatWasPlaying() {
        val view = PlayerView(RuntimeEnvironment.getApplication())
        val states = mutableListOf<Boolean>()
        view.playEvent = object : PlayerView.Event {
            override fun onPlayStatus(play: Boolean) { states += play }
            override fun onFullscreenClickHandler(full: Boolean) {}
        }
        val holder = shadowOf(view.findViewById<SurfaceView>(R.id.surfaceView)).fakeSurfaceHolder
        // Calls surfaceDestroyed, then surfaceCreated, on every callback of the fake holder, as
        // when the surface is rebuilt.
        fun recreateSurface() {
            holder.callbacks.forEach { it.surfaceDestroyed(holder) }
            holder.callbacks.forEach { it.surfaceCreated(holder) }
        }
        view.findViewById<View>(R.id.pauseButton).performClick()
        recreateSurface()
        assertEquals(listOf(false), states)
        view.findViewById<View>(R.id.playButton).performClick()
        recreateSurface()
        // The play tap reports true, and the recreation after it reports true again; the
        // recreation after the pause added nothing.
        assertEquals(listOf(false, true, true), states)
        view.release()
    }
}
