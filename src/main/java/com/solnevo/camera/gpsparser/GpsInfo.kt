/*
 * Turns several text forms of GPS records into one mutable holder of position, time, speed and
 * heading. The constructor reads a comma-separated line of at least 14 fields, plus mode, time and
 * distance when there are 20 or more. The companion parsers instead start from GpsInfo(""), which
 * keeps every field at its default, and then assign only the values they pull out. The to* helpers
 * turn unreadable text into 0 or a space, so bad fields give defaults rather than exceptions. The
 * shared lastAltitude carries altitude from one parserHttpFile call to the next.
 */
package com.solnevo.camera.gpsparser

import com.solnevo.camera.gpsparser.map.Converter

import java.math.BigDecimal
import java.math.RoundingMode

/**
 * Passing an empty string makes split return a single empty field, which fails the 14-field check,
 * so the instance keeps all defaults; every companion parser relies on this to get a blank object.
 */
class GpsInfo(data: String) {

    // 命令符号
    var id = ""
    // 时-分-秒
    var hour = 0
    var minute = 0
    var second = 0
    // 年-月-日
    var year = 0
    var month = 0
    var day = 0
    // 状态，A=定位，V=未定位
    var status = ' '
    // N=北纬，S=南纬
    var nSind = ' '
    // E=东经，W=西经
    var eWInd = ' '
    // 纬度
    var latitude: Double = 0.0
    // 经度
    var longitude: Double = 0.0
    // 车速
    var speed = 0F
    // 方向角
    var angle = 0F

    // 重力传感器 X轴
    var gsensorX = 0
    // 重力传感器 Y轴
    var gsensorY = 0
    // 重力传感器 Z轴
    var gsensorZ = 0

    // 生成此条数据的时间 ---> 小时
    var mHour = 0
    // 生成此条数据的时间 ---> 分钟
    var mMinute = 0
    // 生成此条数据的时间 ---> 秒
    var mSecond = 0
    // 生成此条数据的时间 ---> 年
    var mYear = 0
    // 生成此条数据的时间 ---> 月
    var mMonth = 0
    // 生成此条数据的时间 ---> 日
    var mDay = 0

    var gpsMode = ' ' // 定位模式 N=未定位；A=自主定位；D=差分；E=估算；M=手工输入；S=模拟；P=并行机部分定位；R=实时严密差分解；F=浮点解
    /**
     * Set only by the constructor, from field 18, when the line has at least 20 fields; otherwise
     * it stays 0.
     */
    var speedTime: Float = 0F
    /**
     * Set only by the constructor, from field 19, under the same 20-field rule.
     */
    var distance: Float = 0F

    /**
     * True only when the constructor saw 20 or more fields; the companion parsers never set it.
     */
    var isNewGpsType: Boolean = false

    /**
     * parserHttpFile overwrites this with the raw unit token from its input; every other path
     * keeps "km/h".
     */
    var speedUnit: String = "km/h"

    var accelerationSpeed: Double = 0.0 //加速度

    var altitude: Double = 0.0 //海拔

    init {
        // No trimming is done, so a field such as " 12" fails toIntOrNull and becomes 0.
        val vs = data.split(",")
        println("======gps.data:${data}")
        // Field positions: 0 id, 1–3 time, 4–6 date, 7 status, 8–9 hemispheres, 10–11 coordinates,
        // 12 speed, 13 angle.
        if (vs.size >= 14) {
            id = vs[0]
            hour = toInt(vs[1])
            minute = toInt(vs[2])
            second = toInt(vs[3])
            year = toInt(vs[4])
            month = toInt(vs[5])
            day = toInt(vs[6])
            status = toChar(vs[7])
            nSind = toChar(vs[8])
            eWInd = toChar(vs[9])
            // 节 -> km/h
            speed = BigDecimal(toFloat(vs[12]) * 1.852).setScale(2, RoundingMode.HALF_DOWN).toFloat()
            speedUnit = "km/h"
            angle = toFloat(vs[13])
            // Fields 10 and 11 go to Converter as plain numbers; this path does not call
            // convertNMEACoordinate.
            val latLng = Converter.convert(toDouble(vs[10]), toDouble(vs[11]))
            latitude = latLng.latitude
            longitude = latLng.longitude
            println("yefgtu7sdy7uftgsdy ==${GpsmapLibrary.getIsTecent()}  ==${latitude} ==${longitude}")
            if (vs.size >= 20) {
                // 65 and 97 are the character codes of 'A' and 'a'. A letter such as "D" parses to
                // 0 and falls to the else branch, giving 'D'. A number such as "68" gives its
                // first digit, '6'.
                val mode = toInt(vs[17])
                gpsMode = when (mode) {
                    65 -> 'A'
                    97 -> 'a'
                    else -> toChar(vs[17])
                }
                speedTime = toFloat(vs[18])
                distance = toFloat(vs[19])
                isNewGpsType = true
            }
        }
    }

    companion object {
        /**
         * Held in the companion, so a single value is shared by all calls of parserHttpFile in the
         * process. It starts as "0.0".
         */
        var lastAltitude: String = "0.0"

        /**
         * Coordinates go through Converter, but speed and angle are stored as given, with no knot
         * conversion; unreadable text becomes 0.
         */
        fun build(lat: String, lon: String, angle: String, speed: String): GpsInfo {
            val latLng = Converter.convert(toDouble(lat), toDouble(lon))
            val ret = GpsInfo("")
            ret.latitude = latLng.latitude
            ret.longitude = latLng.longitude
            ret.angle = toFloat(angle)
            ret.speed = toFloat(speed)
            return ret
        }

        /**
         * $GPRMC,064951.000,A,2907.7651,N,11759.2874,E,2.19,188.36,220618,,,A,V*05
         */
        fun parser(gpsContent: String): GpsInfo {
            // Reads RMC positions: 2 status, 3–6 latitude, hemisphere, longitude, hemisphere, then
            // 7 speed and 8 angle.
            try {
                val vs = gpsContent.split(",")

                // 验证是否合法
                val status = try { vs[2] } catch (e: Exception) { "" }
                // A missing status field reads as "" and does not stop parsing; only an explicit
                // "V" returns a blank result.
                if (status == "V") return GpsInfo("")

                // Each index is read inside its own try, so a short line yields "" instead of an
                // index exception.
                val lat = try { vs[3] } catch (e: Exception) { "" }
                val lon = try { vs[5] } catch (e: Exception) { "" }
                val latDirection = try { vs[4] } catch (e: Exception) { "" }
                val lonDirection = try { vs[6] } catch (e: Exception) { "" }
                val spd = try { vs[7] } catch (e: Exception) { "" }
                val ang = try { vs[8] } catch (e: Exception) { "" }

                // For the sample line, "2907.7651","N" gives 29 + 7.7651/60 ≈ 29.12942, and
                // "11759.2874","E" gives 117 + 59.2874/60 ≈ 117.98812. An empty field throws
                // IllegalArgumentException, which the outer catch turns into a blank result.
                val xLat = convertNMEACoordinate(lat, latDirection)
                val xLong = convertNMEACoordinate(lon, lonDirection)
                //转换GPS
                val latLng = Converter.convert(toDouble(xLat.toString()), toDouble(xLong.toString()))

                val gpsInfo = GpsInfo("")
                gpsInfo.latitude = latLng.latitude
                gpsInfo.longitude = latLng.longitude
                gpsInfo.nSind = toChar(latDirection)
                gpsInfo.eWInd = toChar(lonDirection)
                gpsInfo.angle = toFloat(ang)
                // Speed is stored as read from the sentence, with no knot conversion, while
                // speedUnit keeps its default.
                gpsInfo.speed = toFloat(spd)
                return gpsInfo

            } catch (e: Exception) {
                // Any other failure is logged and gives a blank instance, so callers should test
                // isEmpty rather than expect an exception.
                e.printStackTrace()
                return GpsInfo("")
            }
        }

        /**
         * Splits on single spaces. Tokens of the form "label:value" keep the part after the last
         * colon. Positions: 1 time, 2 latitude, 3 longitude, 4 speed, 5 unit, 9 angle, 10
         * altitude, 11 acceleration.
         */
        fun parserHttpFile(gpsContent: String): GpsInfo {
            try {
                val vs = gpsContent.split(" ")
                // With a time token such as "12:34:56", the last part "56" becomes the seconds;
                // hour and minute are never set in this path.
                val seconds = try { vs[1].split(":").lastOrNull()?:"0" } catch (e: Exception) { "0" }
                val lat = try { vs[2].split(":").lastOrNull()?:"" } catch (e: Exception) { "" }
                val lon = try { vs[3].split(":").lastOrNull()?:"" } catch (e: Exception) { "" }
                // The part before the first colon of the latitude and longitude tokens is taken as
                // the hemisphere letter.
                val latDirection = try { vs[2].split(":").firstOrNull()?:"" } catch (e: Exception) { "" }
                val lonDirection = try { vs[3].split(":").firstOrNull()?:"" } catch (e: Exception) { "" }
                val spd = try { vs[4] } catch (e: Exception) { "" }
                val speedUnit = try { vs[5] } catch (e: Exception) { "" }
                val ang = try { vs[9].split(":").lastOrNull()?:"" } catch (e: Exception) { "" }
                var altitude = try { vs[10].split(":").lastOrNull()?:"" } catch (e: Exception) { "" }
                val altitudeValue = altitude.toBigDecimalOrNull()
                if (altitudeValue != null) {
                    // 异常海拔沿用上一次的值
                    if (altitudeValue > BigDecimal("10000")){
                        altitude = lastAltitude
                    }else{
                        lastAltitude = altitude
                    }
                }
                // split never returns an empty list, so last() cannot fail; only a missing token
                // falls back to "0".
                var accelerationSpeed = try { vs[11].split(":").last() } catch (e: Exception) { "0" }

                val latLng: DoubleArray = CoordinateConverter.wgs84ToGcj02(lon.toDouble(), lat.toDouble())

                val gpsInfo = GpsInfo("")
                gpsInfo.latitude = latLng[1]
                gpsInfo.longitude = latLng[0]
                gpsInfo.nSind = toChar(latDirection)
                gpsInfo.eWInd = toChar(lonDirection)
                gpsInfo.angle = toFloat(ang)
                gpsInfo.speed = toFloat(spd)
                gpsInfo.second = toInt(seconds)
                gpsInfo.accelerationSpeed = toDouble(accelerationSpeed)
                gpsInfo.speedUnit = speedUnit
                gpsInfo.altitude = toDouble(altitude)

                return gpsInfo
            } catch (e: Exception) {
                e.printStackTrace()
                return GpsInfo("")
            }
        }

        /**
         * Uses the same field positions as the constructor, but with an explicit "V" check and
         * conversion of the coordinates from degrees and minutes.
         */
        fun parser2(gpsContent: String): GpsInfo {
            try {
                val vs = gpsContent.split(",")

                // 验证是否合法
                val status = try { vs[7] } catch (e: Exception) { "" }
                if (status == "V") return GpsInfo("")

                val lat = try { vs[10] } catch (e: Exception) { "" }
                val lon = try { vs[11] } catch (e: Exception) { "" }
                val latDirection = try { vs[8] } catch (e: Exception) { "" }
                val lonDirection = try { vs[9] } catch (e: Exception) { "" }
                val spd = try { vs[12] } catch (e: Exception) { "" }
                val ang = try { vs[13] } catch (e: Exception) { "" }

                val xLat = convertNMEACoordinate(lat, latDirection)
                val xLong = convertNMEACoordinate(lon, lonDirection)
                //转换GPS
                val latLng = Converter.convert(toDouble(xLat.toString()), toDouble(xLong.toString()))
                val gpsInfo = GpsInfo("")
                // The stored coordinates are the signed decimal degrees from
                // convertNMEACoordinate, negative for S and W.
                gpsInfo.latitude = convertNMEACoordinate(lat, latDirection)
                gpsInfo.longitude =convertNMEACoordinate(lon, lonDirection)
                gpsInfo.nSind = toChar(latDirection)
                gpsInfo.eWInd = toChar(lonDirection)
                gpsInfo.angle = toFloat(ang)
                gpsInfo.speed = toFloat(spd)
                return gpsInfo

            } catch (e: Exception) {
                e.printStackTrace()
                return GpsInfo("")
            }
        }

        /**
         * There is no try here: indexes are guarded by the 14-field check, and the to* helpers
         * never throw. The result carries only coordinates, hemispheres, speed and angle, with the
         * coordinates stored exactly as read.
         */
        fun parserDCJ(gpsContent: String): GpsInfo {
            val vs = gpsContent.split(",")
            println("======gps.data:${gpsContent}")
            if (vs.size >= 14) {
                val id = vs[0]
                val hour = toInt(vs[1])
                val minute = toInt(vs[2])
                val second = toInt(vs[3])
                val year = toInt(vs[4])
                val month = toInt(vs[5])
                val day = toInt(vs[6])
                val status = toChar(vs[7])
                val nSind = toChar(vs[8]).toString()
                val eWInd = toChar(vs[9]).toString()
                val lat = toDouble(vs[10])
                val lon = toDouble(vs[11])
                val speed = toFloat(vs[12]).toString()
                val angle = toFloat(vs[13]).toString()
                val gpsInfo = GpsInfo("")
                gpsInfo.latitude = lat
                gpsInfo.longitude = lon
                gpsInfo.nSind = toChar(nSind)
                gpsInfo.eWInd = toChar(eWInd)
                gpsInfo.angle = toFloat(angle)
                gpsInfo.speed = toFloat(speed)
                return gpsInfo
            }
            return GpsInfo("")
        }

        /**
         * Each helper turns null results from the standard parse into a default. For example,
         * toInt("12.5") gives 0, since toIntOrNull rejects decimals.
         */
        fun toDouble(value: String): Double {
            return value.toDoubleOrNull() ?: 0.0
        }

        fun toInt(value: String): Int {
            return value.toIntOrNull() ?: 0
        }

        fun toFloat(value: String): Float {
            return value.toFloatOrNull() ?: 0F
        }

        /**
         * Returns the first character, such as 'N' from "N", or a space for an empty string.
         */
        fun toChar(value: String): Char {
            if (value.isEmpty()) return ' '
            return value.toCharArray().first()
        }

        /**
         * Converts degree-minute text to decimal degrees. The first two digits are degrees for N
         * and S; any other direction, including lowercase, takes three. Null or empty input,
         * non-numeric parts, or text shorter than the degree width all surface as
         * IllegalArgumentException.
         */
        fun convertNMEACoordinate(coordinate: String?, direction: String?): Double {
            if (coordinate == null || coordinate.isEmpty() || direction == null || direction.isEmpty()) {
                throw IllegalArgumentException("Invalid coordinate or direction")
            }

            // 纬度的度占2位，经度的度占3位
            var i = 3
            if (direction == "N" || direction == "S") {
                i = 2
            }

            try {
                // 提取度的部分
                val degrees = coordinate.substring(0, i).toInt()

                // 提取分的部分
                val minutes = coordinate.substring(i).toDouble()

                // 转换为十进制度数（忽略秒的部分）
                var decimalDegrees = degrees + (minutes / 60)

                // 根据方向调整经度或纬度的符号
                if (direction == "S" || direction == "W") {
                    decimalDegrees = -decimalDegrees
                }

                return decimalDegrees
            } catch (e: NumberFormatException) {
                throw IllegalArgumentException("Error parsing coordinate: $coordinate", e)
            } catch (e: StringIndexOutOfBoundsException) {
                throw IllegalArgumentException("Error parsing coordinate: $coordinate", e)
            }
        }
    }

    /**
     * Lists the same fields used by equals; isNewGpsType, speedUnit, accelerationSpeed and
     * altitude are left out.
     */
    override fun toString(): String {
        return "GpsInfo(id='$id', hour=$hour, minute=$minute, second=$second, year=$year, month=$month, day=$day, status=$status, nSind=$nSind, eWInd=$eWInd, latitude=$latitude, longitude=$longitude, speed=$speed, angle=$angle, gsensorX=$gsensorX, gsensorY=$gsensorY, gsensorZ=$gsensorZ, mHour=$mHour, mMinute=$mMinute, mSecond=$mSecond, mYear=$mYear, mMonth=$mMonth, mDay=$mDay, gpsMode=$gpsMode, speedTime=$speedTime, distance=$distance)"
    }


    /**
     * Doubles and floats are compared exactly, and the four fields left out of toString are
     * ignored, so records differing only in altitude are equal.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as GpsInfo

        if (id != other.id) return false
        if (hour != other.hour) return false
        if (minute != other.minute) return false
        if (second != other.second) return false
        if (year != other.year) return false
        if (month != other.month) return false
        if (day != other.day) return false
        if (status != other.status) return false
        if (nSind != other.nSind) return false
        if (eWInd != other.eWInd) return false
        if (latitude != other.latitude) return false
        if (longitude != other.longitude) return false
        if (speed != other.speed) return false
        if (angle != other.angle) return false
        if (gsensorX != other.gsensorX) return false
        if (gsensorY != other.gsensorY) return false
        if (gsensorZ != other.gsensorZ) return false
        if (mHour != other.mHour) return false
        if (mMinute != other.mMinute) return false
        if (mSecond != other.mSecond) return false
        if (mYear != other.mYear) return false
        if (mMonth != other.mMonth) return false
        if (mDay != other.mDay) return false
        if (gpsMode != other.gpsMode) return false
        if (speedTime != other.speedTime) return false
        if (distance != other.distance) return false
        return true
    }

    /**
     * Mixes the same fields as equals with the usual multiply-by-31 step, so equal objects give
     * equal hashes.
     */
    override fun hashCode(): Int {
        var result = id.hashCode()
        result = 31 * result + hour
        result = 31 * result + minute
        result = 31 * result + second
        result = 31 * result + year
        result = 31 * result + month
        result = 31 * result + day
        result = 31 * result + status.hashCode()
        result = 31 * result + nSind.hashCode()
        result = 31 * result + eWInd.hashCode()
        result = 31 * result + latitude.hashCode()
        result = 31 * result + longitude.hashCode()
        result = 31 * result + speed.hashCode()
        result = 31 * result + angle.hashCode()
        result = 31 * result + gsensorX
        result = 31 * result + gsensorY
        result = 31 * result + gsensorZ
        result = 31 * result + mHour
        result = 31 * result + mMinute
        result = 31 * result + mSecond
        result = 31 * result + mYear
        result = 31 * result + mMonth
        result = 31 * result + mDay
        result = 31 * result + gpsMode.hashCode()
        result = 31 * result + speedTime.hashCode()
        result = 31 * result + distance.hashCode()
        return result
    }

    /**
     * True when either coordinate is exactly 0.0, which covers the defaults left by every failed
     * parse.
     */
    fun isEmpty(): Boolean {
        return latitude == 0.0 || longitude == 0.0
    }


    /**
     * FORMAT:
     * id,hour,minute,second,year,month,day,status,nSind,eWInd,latitude,longitude,speed,angle
     */
    fun toFormatString(): String {
        // Writes the 14 constructor fields in constructor order. Feeding the result back into the
        // constructor multiplies speed by 1.852 again and sends the stored coordinates through
        // Converter again.
        return "$id,$hour,$minute,$second,$year,$month,$day,$status,$nSind,$eWInd,$latitude,$longitude,$speed,$angle"
    }
}
