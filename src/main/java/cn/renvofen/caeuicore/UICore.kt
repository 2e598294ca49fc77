/*
 * Helpers for launching activities and system settings screens, prompting about Wi-Fi, reacting to
 * lifecycle events and checking location and email availability. The launch helpers build an
 * explicit Intent for the given class and let an optional receiver lambda fill in extras or flags
 * before starting it. The lifecycle helpers register a LifecycleEventObserver and detach it on
 * destroy, so callers need no cleanup of their own.
 */
package cn.renvofen.caeuicore

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.location.LocationManager
import android.net.Uri
import android.provider.Settings
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

/**
 * Only the OK button acts, opening the system Wi-Fi settings screen through the given context;
 * Cancel just closes the dialog.
 */
fun showNotConnectedTargetWifiDialog(context: Context) {
    AlertDialog.Builder(context)
        .setMessage(R.string.case_ui_core_check_wifi)
        .setPositiveButton(android.R.string.ok) { _, _ ->
            context.startActivity(
                Intent(Settings.ACTION_WIFI_SETTINGS)
            )
        }
        .setNegativeButton(android.R.string.cancel, null)
        .show()
}

fun Context.pushActivity(cls: Class<*>) {
    startActivity(Intent(this, cls))
}

fun Context.pushActivity(cls: Class<*>, block: Intent.() -> Unit) {
    val intent = Intent(this, cls)
    intent.block()
    startActivity(intent)
}

/**
 * The result arrives in this activity's onActivityResult under the same request code.
 */
fun Activity.pushActivityForResult(cls: Class<*>, code: Int, block: Intent.() -> Unit) {
    val intent = Intent(this, cls)
    intent.block()
    startActivityForResult(intent, code)
}

/**
 * Runs block on ON_DESTROY and then unregisters the observer itself.
 */
inline fun Lifecycle.onDestroy(crossinline block: () -> Unit) {
    addObserver(object : LifecycleEventObserver {
        override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
            if (event == Lifecycle.Event.ON_DESTROY) {
                block()
                removeObserver(this)
            }
        }
    })
}

fun LifecycleOwner.observe(observeEvent: Lifecycle.Event?, block: (event: Lifecycle.Event?) -> Unit) {
    lifecycle.addObserver(object : LifecycleEventObserver {
        override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
            // On destroy the observer is removed first, but block still runs below when the filter
            // matches, so a null or ON_DESTROY filter still sees the final event.
            if (event == Lifecycle.Event.ON_DESTROY) {
                source.lifecycle.removeObserver(this)
            }
            // A null observeEvent forwards every event.
            if (observeEvent == null || event == observeEvent) {
                block(event)
            }
        }
    })
}


fun Fragment.isLocationProviderEnabled(): Boolean {
    var result = false
    // Any failure, such as requireActivity throwing when the fragment is not attached, leaves the
    // result false.
    try {
        val locationManager = requireActivity().getSystemService(Context.LOCATION_SERVICE) as LocationManager
        // Either the GPS or the network provider being on counts as enabled.
        result = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) || locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
    } catch (e: Exception) {
    }
    return result
}

fun Fragment.openLocationSettings() {
    val intent = Intent()
    intent.action = Settings.ACTION_LOCATION_SOURCE_SETTINGS
    startActivity(intent)
}


fun openEmail(context: Context, email: String) {
    try {
        val uri = Uri.parse("mailto:$email")
        val sendIntent = Intent(Intent.ACTION_VIEW, uri)
        context.startActivity(sendIntent)
    } catch (e: Exception) {
        e.printStackTrace()
    }
}


fun isEmailAppInstalled(context: Context,email: String): Boolean {
    val sendIntent = Intent(Intent.ACTION_SENDTO)
    sendIntent.data = Uri.parse("mailto:$email")
    return sendIntent.resolveActivity(context.packageManager) != null
}
