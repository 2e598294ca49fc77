/*
 * Connects an MS-family camera, opens AboutActivity and checks the app's and the camera's version
 * labels. It then follows the privacy link to PermissionActivity and checks that its text is
 * shown.
 */
package cn.renvofen.zs.ui.camera

import android.view.View
import cn.renvofen.zs.R
import cn.renvofen.zs.Screens
import cn.renvofen.zs.ui.setting.PermissionActivity
import m.mifan.acase.CameraRule
import m.mifan.acase.onMain
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import standin.camera.StandInCamera

/** About of another version: the app's and the Ms stand-in camera's versions, the privacy text. */
@RunWith(RobolectricTestRunner::class)
class AboutActivityTest {

    @get:Rule
    val camera = CameraRule(StandInCamera.Family.MS)

    @Test
    fun showsBothVersionsAndOpensThePrivacyText() {
        val case = camera.connectCase()
        // The camera is connected on the main thread before the screen launches, so the device
        // version is available when AboutActivity opens.
        onMain { case.connectTo() }
        val about = Screens.launch(AboutActivity::class.java)
        assertEquals("V1.0", Screens.text(about, R.id.viewTextAppVersionCode))
        assertEquals("V${camera.camera.version}", Screens.text(about, R.id.viewTextDeviceVersionCode))

        Screens.click(about.findViewById(R.id.viewPrivacyPolicy))
        val privacy = Screens.next(about, PermissionActivity::class.java)
        val shown = arrayListOf<View>()
        // Matches views by their displayed text; exactly one must carry the privacy text.
        privacy.window.decorView.findViewsWithText(shown, privacy.getString(R.string.home_privacy_text), View.FIND_VIEWS_WITH_TEXT)
        assertEquals(1, shown.size)
    }
}
