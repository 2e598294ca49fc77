/*
 * Plays back GPS points parsed from a file in step with a media position that Event supplies. The
 * current index is position/duration scaled to the list length, so each point covers an equal
 * share of the duration. load parses off the main thread, reports completion and, with auto, calls
 * start. start sends the non-empty points already passed as a path, then polls once a second to
 * report speed and the current point. stop cancels the poll loop but keeps gpsModels.
 */
package cn.renvofen.gpsmap.core

import com.solnevo.camera.gpsparser.GPSParser
import com.solnevo.camera.gpsparser.GpsInfo
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class GpsInfoParser(private val scope: CoroutineScope, private val event: Event) {
    var gpsModels: List<GpsInfo> = emptyList()
        private set
    /**
     * Kept so that each start cancels the previous poll loop rather than running two at once.
     */
    private var lastExecuteJob: Job? = null
    private var processGpsInfoReady = false

    interface Event {
        fun onSpeedChange(speed: Int)
        fun onCoordinatePathReset(history: List<GpsInfo>)

        /**
         * @param coordinateInfo 当前最新的坐标
         * @param history 历史坐标
         */
        fun onCoordinatePathChange(coordinateInfo: GpsInfo, history: List<GpsInfo>)

        val duration: Long
        val position: Long
        fun onGpsInfoParseComplete(parser: GpsInfoParser, gpsModels: List<GpsInfo>)
    }

    fun load(file: String, auto: Boolean = false) {
        scope.launch {
            // Parsing runs on Dispatchers.IO; the assignment and the callbacks after it run back
            // on scope's dispatcher.
            gpsModels = withContext(Dispatchers.IO) {
                return@withContext GPSParser.parse(file)
            }
            event.onGpsInfoParseComplete(this@GpsInfoParser, gpsModels)
            if (auto) {
                start()
            }
        }
    }

    fun start() {
        if (gpsModels.isEmpty()) return
        val history = getHistoryGps()
        processGpsInfoReady = history.isNotEmpty()
        if (processGpsInfoReady.not()) {
            // 还没有经纬度坐标
            event.onCoordinatePathReset(emptyList())
        } else {
            val info = history.last()
            // A 0.0 latitude or longitude counts as no fix, so that point is not sent.
            if (info.longitude != 0.0 && info.latitude != 0.0) {
                // 有经纬度
                event.onCoordinatePathChange(info, history)
            }
        }
        lastExecuteJob?.cancel()
        lastExecuteJob = scope.launch {
            while (true) {
                processGpsInfo()
                delay(1000)
            }
        }
    }

    fun stop() {
        lastExecuteJob?.cancel()
    }

    private fun getHistoryGps(): List<GpsInfo> {
        val gps = ArrayList<GpsInfo>()
        // Example: position 30000 of duration 60000 over 100 points gives 50, so points 0 to 49
        // are scanned. coerceAtMost keeps a position past the end from running off the list.
        val currentPos = event.position / event.duration.toFloat()
        val unit = currentPos * gpsModels.size
        val end = unit.toInt().coerceAtMost(gpsModels.size)
        for (index in 0 until end) {
            val info = gpsModels[index]
            if (info.isEmpty().not()) {
                gps.add(info)
            }
        }
        return gps
    }

    private fun processGpsInfo() {
        if (gpsModels.isEmpty()) return
        val currentPos = event.position / event.duration.toFloat()
        val unit = currentPos * gpsModels.size
        val unitIndex = unit.toInt()
        // A position at or past the end gives an index beyond the list, and nothing is reported.
        val info = gpsModels.getOrNull(unitIndex) ?: return
        // GpsInfo has already turned knots into km/h (1 海里 = 1.852 公里)
        val kmPerHour = info.speed.coerceAtLeast(0f).toInt()
        event.onSpeedChange(kmPerHour)
        println("===info:$info")
        if (info.longitude != 0.0 && info.latitude != 0.0) {
            // 有经纬度
            event.onCoordinatePathChange(info, emptyList())
        }
    }
}
