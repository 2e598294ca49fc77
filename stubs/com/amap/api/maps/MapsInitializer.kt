// Stand-in for the AMap SDK's MapsInitializer: records the privacy-policy consent the app reports
// before using the map.
package com.amap.api.maps

import android.content.Context

/**
 * Takes the app's privacy-policy state for the map SDK.
 */
object MapsInitializer {
    /** Whether the app's privacy policy mentions the map SDK. */
    var isPrivacyContained = false
        private set

    /** Whether that privacy policy was shown to the user. */
    var isPrivacyShown = false
        private set

    /** Whether the user agreed to it. */
    var isPrivacyAgreed = false
        private set

    @JvmStatic
    fun updatePrivacyShow(context: Context, isContains: Boolean, isShow: Boolean) {
        isPrivacyContained = isContains
        isPrivacyShown = isShow
    }

    @JvmStatic
    fun updatePrivacyAgree(context: Context, isAgree: Boolean) {
        isPrivacyAgreed = isAgree
    }
}
