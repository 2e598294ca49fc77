/*
 * Checks that a fresh start with permissions granted opens MainActivity on an empty device list,
 * with the log button visible.
 */
package cn.renvofen.zs.ui.home

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import cn.renvofen.zs.R
import cn.renvofen.zs.Screens
import cn.renvofen.zs.ui.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartTest {

    @Test
    fun appStartsOnTheEmptyDeviceList() {
        Screens.grantAllPermissions()
        val activity = Screens.launch(MainActivity::class.java)
        Screens.idle()
        assertEquals(0, activity.findViewById<RecyclerView>(R.id.recyclerDevice).adapter!!.itemCount)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.viewLog).visibility)
    }
}
