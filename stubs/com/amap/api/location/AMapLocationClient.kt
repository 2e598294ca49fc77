// Stand-in for the AMap SDK's AMapLocationClient: requests updates from the platform LocationManager
// (GPS and network providers, as the option's mode says) and hands each fix to the listener as an
// AMapLocation with error code 0; reports a missing permission (12) or no enabled provider (6) as
// an error result; stops after one fix when the option says so, and on onDestroy.
package com.amap.api.location

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Handler
import android.os.Looper
import androidx.core.content.ContextCompat

/**
 * Location client over [LocationManager]; results arrive on the main thread.
 */
class AMapLocationClient(context: Context) {
    private val appContext: Context = context.applicationContext ?: context
    private val locationManager = appContext.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    private val handler = Handler(Looper.getMainLooper())
    private var option = AMapLocationClientOption()
    private var listener: AMapLocationListener? = null
    private var started = false
    private val platformListener = LocationListener { deliver(AMapLocation(it)) }

    fun setLocationListener(listener: AMapLocationListener) {
        this.listener = listener
    }

    /** Takes the settings for the next [startLocation]; null leaves the current ones. */
    fun setLocationOption(option: AMapLocationClientOption?) {
        if (option != null) this.option = option
    }

    /** Starts (or restarts) updates from the providers of the option's mode. */
    fun startLocation() {
        stopUpdates()
        if (!hasLocationPermission()) {
            postError(ERROR_CODE_FAILURE_LOCATION_PERMISSION, "missing location permission")
            return
        }
        val providers = providersOf(option.getLocationMode()).filter {
            it in locationManager.allProviders && locationManager.isProviderEnabled(it)
        }
        if (providers.isEmpty()) {
            postError(ERROR_CODE_FAILURE_LOCATION, "no location provider is enabled")
            return
        }
        try {
            started = true
            providers.forEach {
                locationManager.requestLocationUpdates(it, option.interval, 0f, platformListener, Looper.getMainLooper())
            }
        } catch (e: SecurityException) {
            stopUpdates()
            postError(ERROR_CODE_FAILURE_LOCATION_PERMISSION, "missing location permission: ${e.message}")
        }
    }

    /** Stops updates and forgets the listener. */
    fun onDestroy() {
        stopUpdates()
        handler.removeCallbacksAndMessages(null)
        listener = null
    }

    private fun hasLocationPermission(): Boolean =
        listOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION).any {
            ContextCompat.checkSelfPermission(appContext, it) == PackageManager.PERMISSION_GRANTED
        }

    private fun providersOf(mode: AMapLocationClientOption.AMapLocationMode): List<String> = when (mode) {
        AMapLocationClientOption.AMapLocationMode.Hight_Accuracy ->
            listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)
    }

    private fun deliver(location: AMapLocation) {
        if (!started) return
        if (option.isOnceLocation) stopUpdates()
        listener?.onLocationChanged(location)
    }

    private fun postError(code: Int, info: String) {
        handler.post { listener?.onLocationChanged(AMapLocation(Location(""), code, info)) }
    }

    private fun stopUpdates() {
        if (!started) return
        started = false
        locationManager.removeUpdates(platformListener)
    }

    private companion object {
        /** The location service gave no fix (here: no provider enabled). */
        const val ERROR_CODE_FAILURE_LOCATION = 6

        /** The app lacks the location permission. */
        const val ERROR_CODE_FAILURE_LOCATION_PERMISSION = 12
    }
}
