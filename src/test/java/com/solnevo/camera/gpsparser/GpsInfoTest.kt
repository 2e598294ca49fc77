/*
 * Checks GpsInfo's three record parsers and CoordinateConverter's shift from WGS-84 to GCJ-02.
 * setUp initialises GpsmapLibrary before each test. The comma record read by the constructor and
 * the space-separated text read by parserHttpFile both come out converted to GCJ-02. parser2
 * instead turns NMEA degrees and minutes into decimal degrees without shifting them.
 */
package com.solnevo.camera.gpsparser

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test

class GpsInfoTest {

    @Before
    fun setUp() {
        // Runs before every test, so the library is configured whenever GpsInfo parses.
        GpsmapLibrary.initialize(object : BuildConfigProvider {
            override val isTecent = true
            override val isGoogle = false
        })
    }

    @Test
    fun cameraRecordIsReadWithKnotsAsKmhAndMapCoordinates() {
        // Holds time fields, status A, the hemispheres, latitude 22.5, longitude 113.9, speed 10
        // and angle 90.5. The speed is in knots and becomes 10 × 1.852 = 18.52 km/h.
        val info = GpsInfo("$,12,30,45,2024,5,6,A,N,E,22.5,113.9,10,90.5")
        assertEquals(45, info.second)
        assertEquals('A', info.status)
        assertEquals(18.52f, info.speed, 0.001f)
        assertEquals(90.5f, info.angle, 0.001f)
        // wgs84ToGcj02 takes longitude then latitude and returns them in the same order, hence the
        // indices.
        val gcj = CoordinateConverter.wgs84ToGcj02(113.9, 22.5)
        assertEquals(gcj[1], info.latitude, 1e-9)
        assertEquals(gcj[0], info.longitude, 1e-9)
    }

    @Test
    fun shortRecordLeavesAnEmptyFix() {
        // The record stops after the hemisphere, so nothing is filled in: even the status present
        // in the record stays blank.
        val info = GpsInfo("$,12,30,45,2024,5,6,A,N")
        assertEquals(0.0, info.latitude, 0.0)
        assertEquals(' ', info.status)
    }

    @Test
    fun fieldRecordWithNmeaCoordinatesKeepsItsSpeedAndHeading() {
        // The coordinates are ddmm.mmmm. 2232.4000 is 22 + 32.4/60 = 22.54 and 11357.0000 is 113 +
        // 57/60 = 113.95, with no GCJ-02 shift, and the speed stays as given.
        val info = GpsInfo.parser2("$,12,30,45,2024,5,6,A,N,E,2232.4000,11357.0000,10.5,90.5")
        assertEquals(22.54, info.latitude, 1e-9)
        assertEquals(113.95, info.longitude, 1e-9)
        assertEquals(10.5f, info.speed, 0f)
        assertEquals(90.5f, info.angle, 0f)
    }

    @Test
    fun sidecarTextRecordIsRead() {
        // Tokens carry the prefixes T:, N:, E:, A: for heading, H: for altitude and G: for
        // acceleration, while the speed and its unit are bare tokens.
        val info = GpsInfo.parserHttpFile("0 T:12:30:45 N:22.5 E:113.9 36 km/h x x x A:270 H:52.5 G:0.3")
        assertEquals(45, info.second)
        assertEquals(36f, info.speed, 0f)
        assertEquals("km/h", info.speedUnit)
        assertEquals(270f, info.angle, 0f)
        assertEquals(52.5, info.altitude, 0.0)
        assertEquals(0.3, info.accelerationSpeed, 0.0)
        assertEquals('N', info.nSind)
        // Always shifted to GCJ-02, by a few hundred metres.
        assertTrue(info.latitude != 22.5 && Math.abs(info.latitude - 22.5) < 0.01)
        assertTrue(info.longitude != 113.9 && Math.abs(info.longitude - 113.9) < 0.01)
    }

    @Test
    fun sidecarRecordWithBadCoordinatesGivesAnEmptyFix() {
        val info = GpsInfo.parserHttpFile("0 T:12:30:45 N:x E:y 36 km/h")
        assertEquals(0.0, info.latitude, 0.0)
        assertEquals(0.0, info.longitude, 0.0)
    }

    @Test
    fun wgs84IsShiftedInsideChinaOnly() {
        val beijing = CoordinateConverter.wgs84ToGcj02(116.397, 39.909)
        // Beijing moves a few thousandths of a degree east and less than that north, while Paris
        // comes back unchanged.
        assertTrue(beijing[0] - 116.397 in 0.004..0.008)
        assertTrue(beijing[1] - 39.909 in 0.0005..0.003)
        val paris = CoordinateConverter.wgs84ToGcj02(2.35, 48.85)
        assertEquals(2.35, paris[0], 0.0)
        assertEquals(48.85, paris[1], 0.0)
    }
}
