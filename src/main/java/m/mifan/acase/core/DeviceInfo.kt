/*
 * Holds a connected camera's version, mode value, chip and mutable camera id.
 */
package m.mifan.acase.core

data class DeviceInfo(
    val version: String,
    val modeValue: String,
    val chip: Chip,
    var cameraId: String = ""
)
