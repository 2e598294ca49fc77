/*
 * Launches GaoDeOfflineMapActivity through Screens.launch with an explicit intent. It checks the
 * permission request the activity makes on start and that the back key finishes it.
 */
package cn.renvofen.mapgd

import android.content.Intent
import cn.renvofen.zs.Screens
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class GaoDeOfflineMapActivityTest {

    @Test
    fun startsFromItsIntentAsksForMediaAndClosesOnBack() {
        val intent = Intent(RuntimeEnvironment.getApplication(), GaoDeOfflineMapActivity::class.java)
        val activity = Screens.launch(GaoDeOfflineMapActivity::class.java, intent)
        // its own permission list replaces the SDK's storage one
        assertArrayEquals(arrayOf("android.permission.READ_MEDIA_VIDEO"), shadowOf(activity).lastRequestedPermission.requestedPermissions)
        // Screens.idle runs the pending work before isFinishing is checked.
        activity.onBackPressed()
        Screens.idle(3000)
        assertTrue(activity.isFinishing)
    }
}
