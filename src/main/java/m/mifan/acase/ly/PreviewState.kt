/*
 * Immutable preview settings: flags default to false and camera fields to -1.
 */
package m.mifan.acase.ly

data class PreviewState(
    val stopCarEnable: Boolean = false,
    val gpsEnable: Boolean = false,
    val cameraId: Int = -1,
    val cameraImageSize: Int = -1,
    val isEmrRecording: Boolean = false
)
