@file:JvmName("LyProtocolKt")

package m.mifan.acase.ly

import m.mifan.acase.core.cameraHost

/**
 * The camera's address; LY_URL_PHOTO and LY_URL_VIDEO follow it.
 */
val API_HOST_IP_LY = cameraHost("192.168.1.254")
val LY_URL_PHOTO = "http://$API_HOST_IP_LY:8192"
val LY_URL_VIDEO = "rtsp://$API_HOST_IP_LY:554/xxx.mp4"

/**
 * Error codes are negative, so they cannot be confused with mode or state values.
 */
const val LY_ERROR_CODE_STORAGE_FULL = -11
const val LY_ERROR_CODE_FOLDER_FULL = -12
const val LY_ERROR_CODE_UNKNOWN = -13

/**
 * NONE is -1, outside the real modes 0..6.
 */
const val LY_WORK_MODE_NONE = -1
const val LY_WORK_MODE_PHOTO = 0
const val LY_WORK_MODE_VIDEO = 1
const val LY_WORK_MODE_PLAYBACK = 2
const val LY_WORK_MODE_VIDEO_TIMELAPSE = 3
const val LY_WORK_MODE_PHOTO_TIMER = 4
const val LY_WORK_MODE_VIDEO_SLOW = 5
const val LY_WORK_MODE_PHOTO_BLURT = 6

/**
 * In FR and RF the camera named first comes first, as in the comments.
 */
const val CAMERA_ID_F = 0  // front
const val CAMERA_ID_R = 1  // rear
const val CAMERA_ID_FR = 2 // front rear
const val CAMERA_ID_RF = 3  // rear front

/**
 * Values are not contiguous (1 is skipped), so they cannot be used as list indexes.
 */
const val CAMERA_IMAGE_SIZE_12MP = 0
const val CAMERA_IMAGE_SIZE_8MP = 2
const val CAMERA_IMAGE_SIZE_5MP = 3


/**
 * 录像事务 状态 通知
 */
const val NOTIFICATION_RECORD_START = 1
const val NOTIFICATION_RECORD_STOP = 2

const val NOTIFICATION_SENSOR_NUM_CHANGE = 8

const val NOTIFICATION_CARD_INSERT_START = 9
const val NOTIFICATION_CARD_REMOVE_START = 10

/**
 * Notification values overlap: 10, 11 and 12 each have several names. A received value cannot be
 * mapped back to one constant alone.
 */
const val NOTIFICATION_RECORD_CAPTURE_TIMELAPSE_START = 10
const val NOTIFICATION_RECORD_CAPTURE_TIMELAPSE_STOP = 11

const val NOTIFICATION_RECORD_EMR = 11

const val NOTIFICATION_RECORD_GPS_OPEN_START = 11
const val NOTIFICATION_RECORD_NORMAL = 12
const val NOTIFICATION_RECORD_GPS_CLOSE_START = 12
const val NOTIFICATION_RECORD_PROTECT_OPEN_START = 13
const val NOTIFICATION_RECORD_PROTECT_CLOSE_START = 14

const val NOTIFICATION_RECORD_TIMELAPSE_START = 21
const val NOTIFICATION_RECORD_RECORD_TIMELAPSE_STOP = 22



const val CMD_VIDEO_RESOLUTION = 2002
const val CMD_PHOTO_RESOLUTION = 1002

const val CMD_GET_ALL_SUPPORT_VALUE = 3014

/**
 * 当前录制时间
 */
const val RECORD_TIME_NOTIFICATION = 2020

const val CAMERA_ACTION_NOTIFICATION = 3020

/**
 * 电池状态通知  -1代表在充电 其他 0满 1高 2中 3低 4空
 */
const val NOTIFICATION_BATTERY_CHANGE = 9019

// 磁盘空间

const val CMD_GET_SDCARD_FREE_SPACE =  3017

// restart wifi

const val CMD_RESTART_WIFI =  3018

const val CMD_SET_WIFI_PASS =  3004

const val CMD_SET_WIFI_SSID =  3003

// 保存菜单
const val CMD_SAVE_MENU =  3021


// 设置自定义菜单
const val CMD_RESET_SHORTCUT_MENU =  8318


const val CMD_GET_SETTING_MENU =  3031



/**
 * 测速单位设置
 */
const val CMD_SPEED_UNIT = 9129


const val CMD_SET_WIFI_SSID_PASS =  3032

const val CMD_GET_WIFI_INFO =  3029

/**
 * 卡 info
 * 返回当前卡状态
 * int   0:no card, 1:card is inserted   2:SD card locked
 */
const val CMD_GET_CARD_STATE =  3024


 // 获取当前所有的分辨率  状态
const val CMD_GET_RESOLUTION =  3030

 // status
const val CARD_STATE_REMOVE =  0
const val CARD_STATE_INSERTED =  1   //  Using CMD 3024 to check the card state
const val CARD_STATE_LOCKED =  2   // SD card locked

 // FS status
const val CARD_FS_ERROR_ =  0
const val CARD_FS_UNKOWN_FORMAT =  1   // do not know if is format or not.  maybe ok maybe error
const val CARD_FS_UNFORMATTED =  2
const val CARD_FS_NOT_INIT =  3   //  file system is not init, maybe not fomat, maybe format error
const val CARD_FS_INIT_OK =  4   // ok to record
const val CARD_FS_NUM_FULL =  5   // folder is full


//ly电池状态 0满 1高 2中 3低 4空
const val LY_BATTERY_CHARGING =  -1   // 充电中
/**
 * Runs 0..4 from full to empty, so a higher value means less charge; charging is -1, outside that
 * range.
 */
const val LY_BATTERY_FULL =  0   // 满
const val LY_BATTERY_HEIGHT =  1   // 高
const val LY_BATTERY_MED =  2   // 中
const val LY_BATTERY_LOW =  3   // 低
const val LY_BATTERY_EMPTY =  4   // 空
