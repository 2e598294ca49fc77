package cn.renvofen.gpsmap.core

/**
 * Values a MapDelegate reports through mapType to name its provider.
 */
enum class MapType {
    MapType_GAODE,
    MapType_Google
}
