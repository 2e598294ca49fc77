/*
 * Opens the settings screen from MainActivity's settings button and checks that picking a time
 * format both stores it in App and updates the label on screen. The label starts at the
 * follow-language text. The third list item is chosen by position, and its text is read from the
 * dialog's adapter first so the label can be compared with it after the dialog closes.
 */
package cn.renvofen.zs.ui.setting

import androidx.appcompat.app.AlertDialog
import cn.renvofen.caeuicore.TIME_FORMAT_TWO
import cn.renvofen.zs.App
import cn.renvofen.zs.R
import cn.renvofen.zs.Screens
import cn.renvofen.zs.ui.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

/** App settings: the time format, chosen from the device list's settings button. */
@RunWith(RobolectricTestRunner::class)
class SettingTest {

    @Test
    fun choosingATimeFormatStoresItAndTheLabelFollows() {
        Screens.grantAllPermissions()
        val main = Screens.launch(MainActivity::class.java)
        Screens.idle()
        Screens.click(main.findViewById(R.id.viewActionSettings))
        val activity = Screens.next(main, SettingActivity::class.java)
        assertEquals(activity.getString(R.string.automatic_following_anguage), Screens.text(activity, R.id.viewTimeFormatValue))

        Screens.click(activity.findViewById(R.id.viewTimeFormat))
        val list = (ShadowDialog.getLatestDialog() as AlertDialog).listView
        val choice = list.adapter.getItem(2).toString()
        // Position 2 has to map to TIME_FORMAT_TWO; the idle gives the app time to save the choice
        // and redraw the label.
        list.performItemClick(list.getChildAt(2), 2, 2)
        Screens.idle(1000)
        assertEquals(TIME_FORMAT_TWO, App.sInstance.currentTimeFormat)
        assertEquals(choice, Screens.text(activity, R.id.viewTimeFormatValue))
    }
}
