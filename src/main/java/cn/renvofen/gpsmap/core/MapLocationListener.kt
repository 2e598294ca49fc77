/*
 * Callback that receives a location lookup's city code and error flag.
 */
package cn.renvofen.gpsmap.core

interface MapLocationListener {
    fun onLocationChange(cityCode: String?, isError: Boolean)
}
