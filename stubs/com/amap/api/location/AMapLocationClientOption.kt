// Stand-in for the AMap SDK's AMapLocationClientOption: the settings AMapLocationClient follows
// (location mode, update interval, one-shot location).
package com.amap.api.location

/**
 * Settings of an [AMapLocationClient].
 */
class AMapLocationClientOption {

    /** Which sources give fixes; high accuracy uses both satellite (GPS) and network. */
    enum class AMapLocationMode {
        Hight_Accuracy
    }

    private var mode = AMapLocationMode.Hight_Accuracy

    /** Wanted time between updates, in milliseconds. */
    var interval = 2000L

    /** Deliver one fix, then stop. */
    var isOnceLocation = false

    /**
     * With [isOnceLocation], return the latest fix; the client hands on the first new fix it gets,
     * which is the latest.
     */
    var isOnceLocationLatest = false

    fun setLocationMode(mode: AMapLocationMode): AMapLocationClientOption {
        this.mode = mode
        return this
    }

    fun getLocationMode(): AMapLocationMode = mode
}
