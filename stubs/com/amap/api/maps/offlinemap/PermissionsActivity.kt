// Stand-in for the base Activity of the AMap SDK's offline-map screen: asks once, when first resumed,
// for the permissions in its needPermissions field (storage for the map data) that are not granted.
package com.amap.api.maps.offlinemap

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager

/**
 * Requests the missing [needPermissions] on the first onResume; a subclass may replace the list
 * (by reflection) in its onCreate.
 */
open class PermissionsActivity : Activity() {
    private var needPermissions: Array<String> = arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE)
    private var asked = false

    override fun onResume() {
        super.onResume()
        if (asked) return
        asked = true
        val missing = needPermissions.filter { checkSelfPermission(it) != PackageManager.PERMISSION_GRANTED }
        if (missing.isNotEmpty()) {
            requestPermissions(missing.toTypedArray(), REQUEST_CODE)
        }
    }

    private companion object {
        const val REQUEST_CODE = 0x4d50
    }
}
