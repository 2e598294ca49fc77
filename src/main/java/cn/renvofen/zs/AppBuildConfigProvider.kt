package cn.renvofen.zs

import com.solnevo.camera.gpsparser.BuildConfigProvider

/**
 * Passes this build's flavor flags to GpsmapLibrary.
 */
class AppBuildConfigProvider : BuildConfigProvider {
    override fun isTecent(): Boolean {
        return  BuildConfig.IS_TECENT
    }

    override fun isGoogle(): Boolean {
        return  BuildConfig.IS_GOOGLE
    }
}
