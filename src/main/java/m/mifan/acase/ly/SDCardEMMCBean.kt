/*
 * Holds one storage entry's index, name and byte sizes, and turns a byte count into readable text.
 */
package m.mifan.acase.ly

import java.math.BigDecimal
import java.math.RoundingMode

data class SDCardEMMCBean(
    var index: Int = 0,
    var name: String = "",
    /** 单位byte */
    var freeSize: Long = 0,
    /** 单位byte */
    var totalSize: Long = 0
) {
    /**
     * Below 0.1 GB the value is shown in MB, otherwise in GB, rounded half-up to one decimal; for
     * example, 52428800 bytes gives 50.0MB.
     */
    fun format(sizeValue: Long): String = if (sizeValue / 1024.0 / 1024.0 / 1024.0 < 0.1) {
        "${BigDecimal(sizeValue / 1024.0 / 1024.0).setScale(1, RoundingMode.HALF_UP).toDouble()}MB"
    } else {
        "${BigDecimal(sizeValue / 1024.0 / 1024.0 / 1024.0).setScale(1, RoundingMode.HALF_UP).toDouble()}GB"
    }
}
