/*
 * Reads GPS tracks from recorded video files through a native library. The path's suffix chooses a
 * container flag: 1 for names ending in "ts", ignoring case, and 0 for anything else. parse gets
 * one '|'-separated string from native code and turns each segment into a GpsInfo. parse2 applies
 * the same splitting to a string the caller already has.
 */
package com.solnevo.camera.gpsparser

object GPSParser {

    /**
     * Runs once when GPSParser is first touched, so the native calls below need this load to have
     * succeeded.
     */
    init {
        System.loadLibrary("mp4Parser-lib")
    }

    /**
     * Returns -1 when the native call throws; otherwise it passes the native result through.
     */
    fun hasGpsType(path: String): Int {
        var ret = -1
        try {
            val type = if (path.endsWith("ts", true)) 1 else 0
            ret = hasGPS(path, type)
        } catch (e: Exception) {

        }
        println("hasGpsType:$ret path:$path")
        return ret
    }

    /**
     * Any exception from native parsing, or a null or empty result, yields an empty list.
     */
    fun parse(path: String): List<GpsInfo> {
        val type = if (path.endsWith("ts", true)) 1 else 0
        val source = try {
            println("=== start parserGPS   type=$type")
            parserGPS(path, type)
        } catch (e: Exception) {
            println("===parserGPS error $e")
            e.printStackTrace()
            return emptyList()
        }
        println("===sourceAAAA =$path =$type =$source")
        if (source.isNullOrEmpty()) return emptyList<GpsInfo>()
        val list = source.split(Regex("\\|"))
        if (list.isEmpty()) return emptyList<GpsInfo>()
        println("===source  list size=${list.size}")
        val gpsList = ArrayList<GpsInfo>()
        var hasNormalData = false
        list.forEach { s ->
            val gpsInfo = GpsInfo(s)
            println("===source  list str=$s")
            println("===source  info=$gpsInfo")
            // The list is all-or-nothing. A single entry with status 'A' or 'a' keeps every entry,
            // other statuses included. With none, the whole result is discarded.
            if (!hasNormalData) {
                if (gpsInfo.status == 'A' || gpsInfo.status == 'a') hasNormalData = true
            }
            gpsList.add(gpsInfo)
        }
        println("========hasNormalData:$hasNormalData")
        return if (!hasNormalData) emptyList<GpsInfo>() else gpsList
    }


    /**
     * Same rules as parse, except it does no native call and no null check.
     */
    fun parse2(source: String): List<GpsInfo> {
        println("===source $source")
        if (source.isEmpty()) return emptyList<GpsInfo>()
        val list = source.split(Regex("\\|"))
        if (list.isEmpty()) return emptyList<GpsInfo>()
        println("===source  list size=${list.size}")
        val gpsList = ArrayList<GpsInfo>()
        var hasNormalData = false
        list.forEach { s ->
            val gpsInfo = GpsInfo(s)
            println("===source  list str=$s")
            println("===source  info=$gpsInfo")
            if (!hasNormalData) {
                if (gpsInfo.status == 'A' || gpsInfo.status == 'a') hasNormalData = true
            }
            gpsList.add(gpsInfo)
        }
        println("========hasNormalData:$hasNormalData")
        return if (!hasNormalData) emptyList<GpsInfo>() else gpsList
    }

    private external fun hasGPS(path: String, ts: Int): Int

    private external fun parserGPS(path: String, ts: Int): String?

    private external fun parserGPS(path: String): String

}
