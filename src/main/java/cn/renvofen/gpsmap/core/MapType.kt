package cn.renvofen.gpsmap.core

/**
 * Values a MapDelegate reports through mapTYpe to name its provider.
 */
enum class MapType {
    MapType_GAODE,
    MapType_Google
}
