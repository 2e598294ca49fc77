/*
 * Hosts a TextureMapView inside a FrameLayout built in code and forwards the fragment's lifecycle
 * events to it. The map property reads from whichever map view currently exists. getMapAsync only
 * stores a callback. That callback runs in onViewCreated, after the map view's onCreate, so a
 * caller can use map inside it. The map view is created in onCreateView, so map is null before
 * that.
 */
package cn.renvofen.gpsmap.delegate

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout

import androidx.fragment.app.Fragment

import com.amap.api.maps.AMap
import com.amap.api.maps.TextureMapView

class GaoDeMapFragment : Fragment() {

    /**
     * Null until onCreateView has created the map view.
     */
    val map: AMap?
        get() = mMapView?.map

    private var mMapView: TextureMapView? = null
    /**
     * Kept across view recreations, so it runs again each time the view is created.
     */
    private var mapAsyncCallback: (() -> Unit)? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val frameLayout = FrameLayout(requireContext())
        // The map fills the fragment's container in both directions.
        frameLayout.layoutParams = FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        // A view recreated from the back stack replaces the old map view, which is destroyed first.
        mMapView?.onDestroy()
        mMapView = TextureMapView(requireContext())
        frameLayout.addView(mMapView, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        return frameLayout
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The saved state passed here is the bundle filled by onSaveInstanceState below.
        mMapView?.onCreate(savedInstanceState)// 此方法必须重写
        println("===== GaoDeMapFragment  onCreate")
        // Runs only if getMapAsync was called before this point. A callback registered later waits
        // for the next view creation.
        mapAsyncCallback?.invoke()
    }

    fun getMapAsync(callback: () -> Unit){
        this.mapAsyncCallback = callback
    }

    override fun onDestroy() {
        println("===== GaoDeMapFragment  onDestroy")
        try {
            // The map is cleared before its view is destroyed. Exceptions from either step are
            // printed so that super.onDestroy still runs.
            map?.clear()
            mMapView?.onDestroy();
        } catch (e: Exception) {
            e.printStackTrace()
        }
        super.onDestroy()
    }

    override fun onResume() {
        super.onResume()
        println("===== GaoDeMapFragment  onResume")
        mMapView?.onResume()
    }

    override fun onLowMemory() {
        super.onLowMemory()
        println("===== GaoDeMapFragment  onLowMemory")
        mMapView?.onLowMemory()
    }

    override fun onPause() {
        super.onPause()
        println("===== GaoDeMapFragment  onPause")
        mMapView?.onPause()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        mMapView?.onSaveInstanceState(outState)
    }
}
