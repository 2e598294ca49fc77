/*
 * Gives GpsmapLibrary this app's BuildConfig flags, read on each property access.
 */
package cn.renvofen.zs

import com.solnevo.camera.gpsparser.BuildConfigProvider

class AppBuildConfigProvider : BuildConfigProvider {
    override val isTecent: Boolean get() {
        return  BuildConfig.IS_TECENT
    }

    override val isGoogle: Boolean get() {
        return  BuildConfig.IS_GOOGLE
    }
}
