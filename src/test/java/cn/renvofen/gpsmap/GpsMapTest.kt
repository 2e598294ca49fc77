/*
 * Robolectric checks of the map code. They cover what AchieveMapDelegateGaoDe draws on the AMap of
 * its GaoDeMapFragment after reset and updateLocation, how the fragment replaces its
 * TextureMapView when it comes back from the back stack, and how DimensionRatioFrameLayout sizes
 * itself and a match-parent child inside its padding. show initializes a delegate and puts its
 * fragment on screen in the host activity before the map is read.
 */
package cn.renvofen.gpsmap

import android.view.View
import android.view.View.MeasureSpec
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import cn.renvofen.gpsmap.core.DimensionRatioFrameLayout
import cn.renvofen.gpsmap.delegate.AchieveMapDelegateGaoDe
import cn.renvofen.gpsmap.delegate.GaoDeMapFragment
import cn.renvofen.zs.R
import com.amap.api.maps.AMap
import com.amap.api.maps.TextureMapView
import com.amap.api.maps.model.LatLng
import com.solnevo.camera.gpsparser.GpsInfo
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class GpsMapTest {

    /**
     * A fully set up FragmentActivity. The fragments go into its android.R.id.content.
     */
    private val host = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()

    /**
     * A fix with only latitude and longitude set.
     */
    private fun fix(lat: Double, lon: Double) = GpsInfo("").apply { latitude = lat; longitude = lon }

    /** The delegate's map fragment on screen, initialized the way the players do it. */
    private fun show(delegate: AchieveMapDelegateGaoDe, iconBg: Int): AMap {
        // initialize runs before the fragment is added, in the same order the players use.
        delegate.initialize(host, R.mipmap.ic_map_angle, iconBg)
        host.supportFragmentManager.beginTransaction().add(android.R.id.content, delegate.mapFragment).commitNow()
        // commitNow is needed because the map is read right after the transaction and must already
        // exist.
        return (delegate.mapFragment as GaoDeMapFragment).map!!
    }

    @Test
    fun resetDrawsTheHistoryUpToItsLastFix() {
        val delegate = AchieveMapDelegateGaoDe()
        val map = show(delegate, R.mipmap.ic_map_angle_bg)
        // With three fixes, the track is one polyline that ends at the last fix. Three markers at
        // z-index 0, 1 and 2 all sit on that last fix.
        delegate.reset(listOf(fix(22.1, 113.1), fix(22.2, 113.2), fix(22.3, 113.3)))
        assertEquals(LatLng(22.3, 113.3), map.polylines.single().points.last())
        assertEquals(listOf(0f, 1f, 2f), map.markers.map { it.zIndex }.sorted())
        assertTrue(map.markers.all { it.position == LatLng(22.3, 113.3) })
    }

    @Test
    fun withoutABackgroundIconNoBackgroundMarkerIsAdded() {
        val delegate = AchieveMapDelegateGaoDe()
        // With -1 as the background icon, updateLocation draws only the markers at z-index 1 and
        // 2. That leaves z-index 0 as the background marker.
        val map = show(delegate, -1)
        delegate.updateLocation(fix(22.1, 113.1), emptyList())
        assertEquals(listOf(1f, 2f), map.markers.map { it.zIndex }.sorted())
    }

    @Test
    fun aMapViewRecreatedFromTheBackStackDestroysTheOldOne() {
        val fragment = GaoDeMapFragment()
        val manager = host.supportFragmentManager
        manager.beginTransaction().add(android.R.id.content, fragment).commitNow()
        val first = (fragment.requireView() as ViewGroup).getChildAt(0) as TextureMapView
        // Replacing the fragment and adding that to the back stack destroys the fragment's view.
        // Popping the back stack creates it again.
        manager.beginTransaction().replace(android.R.id.content, Fragment()).addToBackStack(null).commit()
        manager.executePendingTransactions()
        manager.popBackStackImmediate()
        // The new view holds a different TextureMapView, and the first one has been destroyed
        // rather than left alive.
        assertNotSame(first, (fragment.requireView() as ViewGroup).getChildAt(0))
        assertTrue(first.isDestroyed)
    }

    @Test
    fun ratioLayoutFillsItsPaddedAreaWithAMatchParentChild() {
        val layout = DimensionRatioFrameLayout(host)
        // Padding of 10 on every side takes 20 from each dimension the child gets.
        layout.setPadding(10, 10, 10, 10)
        val child = View(host)
        layout.addView(child, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
        val any = MeasureSpec.makeMeasureSpec(1000, MeasureSpec.AT_MOST)
        layout.measure(MeasureSpec.makeMeasureSpec(320, MeasureSpec.EXACTLY), any)
        // With the width fixed at 320 and the height only capped, the height becomes 180, a 16:9
        // shape. The child then gets 320 - 20 by 180 - 20, which is 300 by 160.
        assertEquals(180, layout.measuredHeight)
        assertEquals(300 to 160, child.measuredWidth to child.measuredHeight)
        // With the height fixed at 180 and the width only capped, the width is derived the other
        // way round and becomes 320.
        layout.measure(any, MeasureSpec.makeMeasureSpec(180, MeasureSpec.EXACTLY))
        assertEquals(320, layout.measuredWidth)
        assertEquals(300 to 160, child.measuredWidth to child.measuredHeight)
    }
}
