/*
 * Checks AboutFragment, ConnectionFragment and LocalAlbumFragment outside MainActivity; host adds
 * each one to a bare FragmentActivity after granting permissions. host commits synchronously and
 * idles the looper, so the fragment's view exists before the test starts clicking. It also keeps
 * the activity in a field for view lookups and intent checks. The album test writes files into
 * MediaStorage's directory first and reads each tab's rows back through names.
 */
package cn.renvofen.zs.ui.home

import android.view.View
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentStatePagerAdapter
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import cn.renvofen.caeuicore.album.GroupItem
import cn.renvofen.caeuicore.album.MediaStorage
import cn.renvofen.caeuicore.album.page.adapter.GroupAlbumAdapter
import cn.renvofen.zs.App
import cn.renvofen.zs.R
import cn.renvofen.zs.Screens
import cn.renvofen.zs.ui.camera.ControlActivity
import com.google.android.material.tabs.TabLayout
import com.orhanobut.hawk.Hawk
import java.io.File
import m.mifan.acase.CameraRule
import m.mifan.acase.idleUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import standin.camera.StandInCamera

/** Home fragments of other versions, each hosted on its own. */
@RunWith(RobolectricTestRunner::class)
class OtherVersionFragmentsTest {

    @get:Rule
    val camera = CameraRule(StandInCamera.Family.LY)

    private lateinit var host: FragmentActivity

    private fun <F : Fragment> host(fragment: F): F {
        Screens.grantAllPermissions()
        host = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        // commitNow rather than commit, so the view is attached before the idle and the return.
        host.supportFragmentManager.beginTransaction().add(android.R.id.content, fragment).commitNow()
        Screens.idle()
        return fragment
    }

    @Test
    fun aboutShowsTheVersionAndClearsTheCache() {
        val about = host(AboutFragment())
        // The expected version string is fixed here and has to change whenever the app's version
        // does.
        assertEquals("1.0.33.20251208", Screens.text(host, R.id.viewVersion))
        Screens.click(about.requireView().findViewById(R.id.viewActionClearCache))
        assertEquals(host.getString(R.string.success_clean_cache), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun connectionConnectsSavesAndOpensControl() {
        // Cleared first, because on a first start adding a device leads to the guide instead of
        // connecting.
        App.sInstance.setStartAppFirst(false)
        host(ConnectionFragment())
        Screens.click(host.findViewById(R.id.viewButtonConnection))
        idleUntil { shadowOf(host).peekNextStartedActivity() != null }
        assertEquals(ControlActivity::class.java.name, shadowOf(host).nextStartedActivity.component!!.className)
        // single() also checks that exactly one device was saved.
        assertEquals(camera.camera.wifiName, Hawk.get<List<DeviceBean>>("deviceList").single().deviceName)
    }

    private fun names(pager: ViewPager, index: Int): List<String> {
        // For a page the pager has already created, FragmentStatePagerAdapter.instantiateItem
        // returns that fragment, so this reads the live page.
        val page = (pager.adapter as FragmentStatePagerAdapter).instantiateItem(pager, index) as Fragment
        val list = page.requireView().findViewById<RecyclerView>(R.id.viewRecyclerView).adapter as GroupAlbumAdapter<*>
        // Group header rows are dropped, leaving only file names.
        return list.getItemList().filter { it !is GroupItem }.map { it.mediaItemFileName }
    }

    @Test
    fun localAlbumTabsListPhotosAndVideosAndBackLeavesSelectionThenTheScreen() {
        val dir = MediaStorage.getMediaDirectory().apply { mkdirs() }
        // Modification times rise a minute per file, so c.ts is the newest. Upper- and lower-case
        // extensions check that both spellings are recognised.
        listOf("a.JPG", "b.MP4", "c.ts").forEachIndexed { i, it ->
            File(dir, it).apply { writeText(it); setLastModified(1_700_000_000_000 + i * 60_000L) }
        }
        val album = host(LocalAlbumFragment())
        val pager = host.findViewById<ViewPager>(R.id.viewPager)
        assertEquals(2, host.findViewById<TabLayout>(R.id.viewTabLayout).tabCount)
        idleUntil { names(pager, 0).isNotEmpty() && names(pager, 1).isNotEmpty() }
        assertEquals(listOf("a.JPG"), names(pager, 0))
        // The JPG alone goes to the first tab and both videos to the second, newest first: c.ts
        // before b.MP4.
        assertEquals(listOf("c.ts", "b.MP4"), names(pager, 1))

        val toolbar = host.findViewById<Toolbar>(R.id.viewActionToolbar)
        Screens.click(album.requireView().findViewById(R.id.viewActionSelectViewOn))
        assertEquals(View.VISIBLE, toolbar.visibility)
        // The first back only leaves selection mode and hides the toolbar; the second finishes the
        // activity.
        host.onBackPressedDispatcher.onBackPressed()
        assertEquals(View.GONE, toolbar.visibility)
        assertFalse(host.isFinishing)
        host.onBackPressedDispatcher.onBackPressed()
        assertTrue(host.isFinishing)
    }
}
