package m.mifan.acase.hisi

const val API_HOST_IP_HISI = "192.168.0.1"

const val CGI_PATH = "/cgi-bin/hisnet/"


const val CODE_SUCCESS = 0

const val CODE_ERROR = -1

/**
 * HisiHttpResponseConverter treats any response containing this key as an error, whatever its
 * value.
 */
const val RESPONSE_KEY_ERROR = "SvrFuncResult"


const val RESPONSE_KEY_SUCCESS = "Success"

const val HI_SD_STATE_NONE = 0
const val HI_SD_STATE_NORMAL = 1
const val HI_SD_STATE_NOT_MOUNTED = 2
const val HI_SD_STATE_READ_ONLY = 3
const val HI_SD_STATE_NOT_PARTITIONED = 4

// CGI 请求返回的错误码
const val ERROR_CGI_EXEC_FAILED = -2222
const val ERROR_CGI_TYPE_ERROR = -4444
const val ERROR_CGI_UNREGISTERED = -3333
const val ERROR_CGI_FORMAT_ERROR = -5555

const val HI_WORK_MODE_PHOTO = "PHOTO"
const val HI_WORK_MODE_VIDEO = "NORM_REC"
const val HI_WORK_MODE_EMR = "EMR"

const val HISI_VIDEO_RESOLUTION_CMD = "MEDIAMODE"
/**
 * RTSP on port 554 of the device IP. It ends with '/' so a stream name can follow.
 */
const val LIVE_VIEW_URI = "rtsp://$API_HOST_IP_HISI:554/livestream/"

/**
 * Comma-separated with no spaces. The first name is HISI_VIDEO_RESOLUTION_CMD.
 */
private const val MODE_RELATED_ATTR = "$HISI_VIDEO_RESOLUTION_CMD,ENC_PAYLOAD_TYPE,FLIP,ANTIFLICKER,MIRROR,LDC,OSD,PHOTO_VIDEO"
