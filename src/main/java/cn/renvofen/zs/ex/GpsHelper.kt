/*
 * Fuses GPS fixes with accelerometer and magnetometer readings into LocationData records passed to
 * a callback. start resets the filter state and registers the sensor, location and (API 24+) GNSS
 * status listeners; stop removes them and clears both buffers. Sensor events update low-pass
 * filtered gravity and geomagnetic vectors, a stability check over the last ten snapshots and a
 * median-filtered compass azimuth. Each GPS fix then chooses a bearing from GPS or the compass,
 * smooths accuracy as a median over earlier records, scores signal quality and appends the record
 * to a ten-entry buffer.
 */
package cn.renvofen.zs.ex

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.location.GnssStatus
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Build
import android.os.Looper
import java.util.LinkedList
import kotlin.math.abs
import kotlin.math.pow
import kotlin.math.sqrt

/**
 * One instance serves as the SensorEventListener for both sensors, so onSensorChanged dispatches
 * on the sensor type.
 */
class GpsHelper(
    private val context: Context,
    private val callback: LocationListenerCallback
) : SensorEventListener {

    private val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    private val sensorManager = context.getSystemService(Context.SENSOR_SERVICE) as SensorManager
    private val accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)
    private val magnetometer = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD)

    /**
     * gravity and geomagnetic hold running filtered 3-axis values, zeroed by resetSensorData;
     * rotationMatrix and orientation are scratch outputs for SensorManager.
     */
    private val gravity = FloatArray(3)
    private val geomagnetic = FloatArray(3)
    private val rotationMatrix = FloatArray(9)
    private val orientation = FloatArray(3)

    /**
     * Ring of the last five azimuths in degrees; bufferIndex counts writes without wrapping and is
     * taken modulo 5 to pick a slot.
     */
    private val azimuthBuffer = FloatArray(5)
    private var bufferIndex = 0
    private var lastAzimuthUpdateTime = 0L

    private var currentAzimuth = 0f
    private var isAzimuthReliable = false
    private var sensorDataStable = false
    /**
     * A value of 0 means there is no earlier sample, so isSensorDataValid treats the change rate
     * as 0.
     */
    private var lastMagneticFieldStrength = 0f

    /**
     * Six-value snapshots in the order gx, gy, gz, mx, my, mz, capped at ten entries.
     */
    private val sensorDataHistory = ArrayList<FloatArray>()
    private val locationBuffer = LinkedList<LocationData>()
    /**
     * Written by the GNSS callback; it stays at 0 below API 24 because that callback is never
     * registered.
     */
    private var satelliteCount = 0

    companion object {
        /**
         * Mean per-channel variance below 0.3 counts as stable.
         */
        private const val SENSOR_STABILITY_THRESHOLD = 0.3f
        private const val AZIMUTH_UPDATE_INTERVAL = 100L
        /**
         * Allowed magnitudes: gravity in m/s² around 9.8, and magnetic field in microtesla.
         */
        private const val GRAVITY_NORM_MIN = 8.0f
        private const val GRAVITY_NORM_MAX = 11.0f
        private const val MAGNETIC_FIELD_NORM_MIN = 20.0f
        private const val MAGNETIC_FIELD_NORM_MAX = 70.0f
    }

    private val MAX_BUFFER_SIZE = 10

    // GNSS 状态回调
    private val gnssStatusCallback = object : GnssStatus.Callback() {
        // Counts only satellites used in the fix; for example, 14 visible with 9 used gives
        // satelliteCount 9.
        override fun onSatelliteStatusChanged(status: GnssStatus) {
            var used = 0
            for (i in 0 until status.satelliteCount) {
                if (status.usedInFix(i)) {
                    used++
                    status.getCn0DbHz(i) // 可用于信号质量计算
                }
            }
            satelliteCount = used
        }

        override fun onStarted() {}
        override fun onStopped() {}
    }

    // 位置回调
    private val locationListener = LocationListener { location ->
        val data = processLocationData(location)
        // The record is buffered in processLocationData before it is forwarded, so the callback
        // gets the same object that is stored.
        callback.onLocationUpdate(data)
    }

    /**
     * The reset runs first so stale vectors don't seed the filters; GPS updates come at most every
     * 1 s or 1 m and are delivered on the main looper.
     */
    fun start() {
        resetSensorData()
        sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_GAME)
        sensorManager.registerListener(this, magnetometer, SensorManager.SENSOR_DELAY_GAME)
        locationManager.requestLocationUpdates(
            LocationManager.GPS_PROVIDER,
            1000L, // 更新间隔 1 秒
            1f,    // 最小距离 1 米
            locationListener,
            Looper.getMainLooper()
        )
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            locationManager.registerGnssStatusCallback(gnssStatusCallback, null)
        }
    }

    /**
     * Clearing locationBuffer makes the first fix after a restart report its raw accuracy.
     */
    fun stop() {
        locationManager.removeUpdates(locationListener)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            locationManager.unregisterGnssStatusCallback(gnssStatusCallback)
        }
        sensorManager.unregisterListener(this)
        locationBuffer.clear()
        sensorDataHistory.clear()
    }

    private fun resetSensorData() {
        gravity.fill(0f)
        geomagnetic.fill(0f)
        azimuthBuffer.fill(0f)
        bufferIndex = 0
        currentAzimuth = 0f
        isAzimuthReliable = false
        sensorDataStable = false
        lastAzimuthUpdateTime = 0L
    }

    /**
     * Accuracy is smoothed before the new record is added, so the current fix's accuracy is left
     * out of the median unless the buffer is empty.
     */
    private fun processLocationData(location: Location): LocationData {
        val smoothedBearing = calculateSmoothedBearing(location)
        val smoothedAccuracy = calculateSmoothedAccuracy(location)
        val signalQuality = calculateGpsSignalQuality(smoothedAccuracy, satelliteCount, location.speed)

        val data = LocationData(
            latitude = location.latitude,
            longitude = location.longitude,
            speed = location.speed,
            bearing = smoothedBearing,
            accuracy = smoothedAccuracy,
            satelliteCount = satelliteCount,
            gpsSignals = signalQuality
        )

        locationBuffer.add(data)
        if (locationBuffer.size > MAX_BUFFER_SIZE) locationBuffer.removeFirst()

        return data
    }

    /** 传感器事件处理 */
    override fun onSensorChanged(event: SensorEvent) {
        when (event.sensor.type) {
            Sensor.TYPE_ACCELEROMETER -> {
                lowPassFilter(event.values, gravity)
                checkSensorStability()
            }
            Sensor.TYPE_MAGNETIC_FIELD -> {
                lowPassFilter(event.values, geomagnetic)
                checkSensorStability()
                updateAzimuth()
            }
        }
    }

    /**
     * Each call moves the output 80% of the way toward the input: from 0 with input 9.8 it gives
     * 7.84, and a second 9.8 gives 9.408.
     */
    private fun lowPassFilter(input: FloatArray, output: FloatArray, alpha: Float = 0.8f) {
        for (i in input.indices) {
            output[i] += alpha * (input[i] - output[i])
        }
    }

    /**
     * Both sensor types call this, so each snapshot combines the latest filtered values of both;
     * the first ten calls only fill the history, and sensorDataStable stays false until the
     * eleventh.
     */
    private fun checkSensorStability() {
        // 正常稳定性检查
        if (sensorDataHistory.size < 10) {
            sensorDataHistory.add(floatArrayOf(gravity[0], gravity[1], gravity[2], geomagnetic[0], geomagnetic[1], geomagnetic[2]))
        } else if (sensorDataHistory.size == 10) {
            sensorDataHistory.removeAt(0)
            sensorDataHistory.add(floatArrayOf(gravity[0], gravity[1], gravity[2], geomagnetic[0], geomagnetic[1], geomagnetic[2]))
            val variance = calculateSensorVariance()
            sensorDataStable = variance < SENSOR_STABILITY_THRESHOLD
        }
    }

    /**
     * Computes the population variance of each of the six channels and averages them; one channel
     * at 1.2 with the rest at 0 gives 0.2, which counts as stable.
     */
    private fun calculateSensorVariance(): Float {
        var totalVariance = 0f
        for (i in 0 until 6) {
            val mean = sensorDataHistory.map { it[i] }.average().toFloat()
            val variance = sensorDataHistory.map { (it[i] - mean) * (it[i] - mean) }.average().toFloat()
            totalVariance += variance
        }
        return totalVariance / 6
    }

    private fun updateAzimuth() {
        val currentTime = System.currentTimeMillis()
        if (!isSensorDataValid()) {
            isAzimuthReliable = false
            return
        }

        // getRotationMatrix returns false when the vectors can't yield a rotation, for example
        // during free fall.
        if (SensorManager.getRotationMatrix(rotationMatrix, null, gravity, geomagnetic)) {
            SensorManager.getOrientation(rotationMatrix, orientation)
            // orientation[0] is the azimuth in radians in [-π, π]; -90° normalizes to 270°.
            var azimuth = Math.toDegrees(orientation[0].toDouble()).toFloat()
            azimuth = normalizeAngle(azimuth)

            azimuthBuffer[bufferIndex % azimuthBuffer.size] = azimuth
            bufferIndex++

            currentAzimuth = calculateFilteredAzimuth()
            lastAzimuthUpdateTime = currentTime
            // A reliable azimuth needs a stable history window and a jump of less than 45° from
            // the previous raw sample.
            isAzimuthReliable = sensorDataStable && isAzimuthChangeReasonable(azimuth)
        } else {
            isAzimuthReliable = false
        }
    }

    /**
     * lastMagneticFieldStrength is updated even when the check fails; a previous 40 followed by 65
     * gives a rate of 0.625, which is rejected.
     */
    private fun isSensorDataValid(): Boolean {
        val gravityNorm = sqrt(gravity[0].toDouble().pow(2) + gravity[1].toDouble().pow(2) + gravity[2].toDouble().pow(2)).toFloat()
        val magneticNorm = sqrt(geomagnetic[0].toDouble().pow(2) + geomagnetic[1].toDouble().pow(2) + geomagnetic[2].toDouble().pow(2)).toFloat()
        val changeRate = if (lastMagneticFieldStrength > 0) abs(magneticNorm - lastMagneticFieldStrength) / lastMagneticFieldStrength else 0f
        lastMagneticFieldStrength = magneticNorm
        return gravityNorm in GRAVITY_NORM_MIN..GRAVITY_NORM_MAX &&
                magneticNorm in MAGNETIC_FIELD_NORM_MIN..MAGNETIC_FIELD_NORM_MAX &&
                changeRate < 0.5f
    }

    private fun isAzimuthChangeReasonable(newAzimuth: Float): Boolean {
        if (bufferIndex < 2) return true
        // bufferIndex has already been incremented, so index - 1 holds the new sample and index -
        // 2 holds the previous one.
        val prevAzimuth = azimuthBuffer[(bufferIndex - 2) % azimuthBuffer.size]
        return abs(newAzimuth - prevAzimuth) < 45f
    }

    /**
     * Zero slots count as unfilled; buffer [90, 100, 95, 0, 0] keeps three values, and their
     * median is 95.
     */
    private fun calculateFilteredAzimuth(): Float {
        val values = azimuthBuffer.filter { it != 0f }
        if (values.isEmpty()) return 0f
        val sorted = values.sorted()
        return if (sorted.size % 2 == 1) sorted[sorted.size / 2]
        else (sorted[sorted.size / 2 - 1] + sorted[sorted.size / 2]) / 2
    }

    private fun calculateSmoothedBearing(location: Location): Float {
        // Order of choice: GPS bearing above 5 m/s, then a reliable compass reading, then any
        // nonzero GPS bearing, then the last filtered azimuth.
        val azimuth = when {
            location.speed > 5f -> location.bearing
            isAzimuthReliable && sensorDataStable -> currentAzimuth
            location.bearing != 0f -> location.bearing
            else -> currentAzimuth
        }
        return normalizeAngle(azimuth)
    }

    private fun calculateSmoothedAccuracy(location: Location): Float {
        if (locationBuffer.isEmpty()) return location.accuracy
        // Median over up to ten earlier records; accuracies 4, 8, 5 and 12 sort to 4, 5, 8, 12 and
        // give 6.5.
        val accuracies = locationBuffer.map { it.accuracy }.sorted()
        return if (accuracies.size % 2 == 1) accuracies[accuracies.size / 2]
        else (accuracies[accuracies.size / 2 - 1] + accuracies[accuracies.size / 2]) / 2
    }

    /**
     * Example: accuracy 6.5 scores 70, 9 satellites score 85, and speed 0.5 adds 5, so 42 + 34 + 5
     * = 81, which is 4 stars.
     */
    private fun calculateGpsSignalQuality(accuracy: Float, satellites: Int, speed: Float): Int {
        val accuracyScore = when {
            accuracy <= 3f -> 100
            accuracy <= 6f -> 85
            accuracy <= 10f -> 70
            accuracy <= 20f -> 55
            accuracy <= 50f -> 40
            else -> 25
        }
        val satelliteScore = when {
            satellites >= 12 -> 100
            satellites >= 9 -> 85
            satellites >= 7 -> 70
            satellites >= 5 -> 55
            satellites >= 3 -> 40
            else -> 25
        }
        val speedBonus = when {
            speed > 15f -> -10
            speed < 1f -> 5
            else -> 0
        }

        // toInt truncates, so 74.9 becomes 74 and gets 3 stars instead of 4.
        val finalScore = (accuracyScore * 0.6 + satelliteScore * 0.4 + speedBonus).coerceIn(0.0, 100.0).toInt()
        return gpsSignalToStars(finalScore)
    }

    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {
        // An unreliable status from either sensor clears the flag until the next successful
        // updateAzimuth sets it again.
        if (accuracy == SensorManager.SENSOR_STATUS_UNRELIABLE) isAzimuthReliable = false
    }

    private fun gpsSignalToStars(score: Int): Int = when {
        score >= 90 -> 5
        score >= 75 -> 4
        score >= 60 -> 3
        score >= 40 -> 2
        score >= 20 -> 1
        else -> 0
    }

    /**
     * Wraps the angle into [0, 360): -450 becomes 270 and 725 becomes 5.
     */
    private fun normalizeAngle(value: Float): Float {
        var v = value
        while (v < 0f) v += 360f
        while (v >= 360f) v -= 360f
        return v
    }

    // 可选：提供接口获取传感器稳定性
    fun getAzimuthReliability(): Boolean = isAzimuthReliable
    /**
     * Both getters return the flags as left by the latest sensor event.
     */
    fun getSensorStability(): Boolean = sensorDataStable
}
