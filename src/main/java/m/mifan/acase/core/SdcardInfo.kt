/*
 * Holds storage sizes reported with a state, plus display strings that formatBean fills in from
 * byte counts. The Int sizes and the text fields are set independently: formatBean reads only its
 * own arguments and never the constructor values.
 */
package m.mifan.acase.core

import java.math.BigDecimal
import java.math.RoundingMode

class SdcardInfo(
    val state: Int,
    var usedSize: Int, //已用空间
    val freeSize: Int, //可用空间
    val totalSize: Int //总空间
) {
    var freeFormat = ""
    var totalFormat = ""
    var usedFormat = ""
    var freeUnit = ""
    var totalUnit = ""
    var usedUnit = ""

    override fun toString(): String {
        return "SdcardInfo(state=$state, usedSize=$usedSize, freeSize=$freeSize, totalSize=$totalSize, freeFormat='$freeFormat', totalFormat='$totalFormat', usedFormat='$usedFormat', freeUnit='$freeUnit', totalUnit='$totalUnit', usedUnit='$usedUnit')"
    }




    /**
     * Converts bytes to GB, rounded half-up to one decimal; free and used switch to MB below 0.1
     * GB. For example, total 32212254720 gives 30.0 GB, free 52428800 is 0.049 GB and so shows as
     * 50.0 MB, and used 1610612736 gives 1.5 GB.
     */
    fun formatBean(total: Long, free: Long, used: Long) {
        totalFormat =
            BigDecimal((total / 1024.0 / 1024 / 1024)).setScale(
                1,
                RoundingMode.HALF_UP
            ).toDouble()
                .toString()

        totalUnit = "GB"

        if (free / 1024.0 / 1024 / 1024 < 0.1) {
            freeFormat = BigDecimal((free / 1024.0 / 1024)).setScale(
                1,
                RoundingMode.HALF_UP
            ).toDouble().toString()
            freeUnit = "MB"
        } else {
            freeFormat = BigDecimal((free / 1024.0 / 1024 / 1024)).setScale(
                1,
                RoundingMode.HALF_UP
            ).toDouble().toString()
            freeUnit = "GB"
        }

        if (used / 1024.0 / 1024 / 1024 < 0.1) {
            usedFormat = BigDecimal((used / 1024.0 / 1024)).setScale(
                1,
                RoundingMode.HALF_UP
            ).toDouble().toString()
            usedUnit = "MB"
        } else {
            usedFormat = BigDecimal((used / 1024.0 / 1024 / 1024)).setScale(
                1,
                RoundingMode.HALF_UP
            ).toDouble().toString()
            usedUnit = "GB"
        }

        println("======== formatBean $this")
    }






}
