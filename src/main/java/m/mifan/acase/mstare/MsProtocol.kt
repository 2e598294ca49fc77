package m.mifan.acase.mstare

//Rtsp
const val MS_LIVE_PREVIEW_URL = "rtsp://192.168.1.1/liveRTSP/av4"

/**
 * Same host as the RTSP preview URL and the heartbeat request.
 */
const val API_HOST_IP_MS = "192.168.1.1"

/**
 * Wildcard keys that cover every menu property and every preview property.
 */
const val MS_CMD_MENU = "Camera.Menu.*"
const val MS_CMD_WORK_STATE = "Camera.Preview.*"

const val MS_ATTR_MODE = "Camera.Preview.MJPEG.status.mode"
const val MS_ATTR_SDCARD_STATE = "Camera.Menu.SD0"
/**
 * Value of the SD card property when no card is inserted.
 */
const val MS_ATTR_VALUE_NO_CARD = "NO_CARD"
const val MS_ATTR_RECORDING = "Camera.Preview.MJPEG.status.record"
const val MS_ATTR_VALUE_RECORDING = "ON"
const val MS_ATTR_RES_VIDEO = "Camera.Menu.VideoRes"
const val MS_ATTR_RES_IMAGE = "Camera.Menu.ImageRes"

const val MS_ATTR_VERSION = "Camera.Menu.FWversion"
const val MS_ATTR_RTK = "Camera.Menu.OsType"

const val MS_WORK_MODE_VIDEO = "ms_mode_video"
const val MS_WORK_MODE_PHOTO = "ms_mode_photo"

const val MS_CAMERA_ID_FRONT = "Front"
const val MS_CAMERA_ID_REAR = "Rear"

const val MS_KEY_WIFI_SSID = "Camera.Menu.WiFiSSID"
/**
 * Alternative keys for the same Wi-Fi settings.
 */
const val MS_KEY_WIFI_SSID_2 = "Net.WIFI_AP.SSID"
const val MS_KEY_WIFI_PASSWORD = "Camera.Menu.WiFiPassd"
const val MS_KEY_WIFI_PASSWORD_2 = "Net.WIFI_AP.CryptoKey"

const val MS_KEY_PHOTO_RESOLUTION = "Camera.Menu.ImageRes"
const val MS_KEY_VIDEO_RESOLUTION = "Camera.Menu.VideoRes"
