/*
 * Holds the shared codes for media types, parameter types, UI actions, camera ids, paging and
 * work-mode keys. Because the JvmName and JvmMultifileClass annotations match Case.kt, Java sees
 * both files' top-level constants as one CaseKt class.
 */
@file:JvmName("CaseKt")
@file:JvmMultifileClass

package m.mifan.acase.core

// Media Type
const val MEDIA_TYPE_NONE = 0

const val MEDIA_TYPE_PHOTO = 1

const val MEDIA_TYPE_VIDEO = 2

const val MEDIA_TYPE_EMERGENCY = 3

const val MEDIA_TYPE_PARKING = 4

const val MEDIA_TYPE_ALL = -1

// Param Type
const val PARAM_TYPE_LIST = 1
const val PARAM_TYPE_SWITCH = 2
const val PARAM_TYPE_SDCARD = 3

// UI Action
const val UINone = -1
const val UICustom = -1
const val UIList = 1
const val UISwitch = 2
const val UIText = 3
const val UISDFormat = 4
const val UIReset = 5
const val UIActionDialog = 6
const val UIInput = 7
const val UIWifiSet = 8

const val CAMERA_ID_FRONT = 1
const val CAMERA_ID_REAR = 2

const val PAGE_SIZE = 20

// Case Mode
const val CASE_MODE_NONE = -1

/**
 * Keys 1 to 4 are video modes and 5 to 8 photo modes. Case.isPhotoMode and Case.getShutterAction
 * branch on these values.
 */
const val CASE_MODE_VIDEO = 1

const val CASE_MODE_VIDEO_SLOW = 2

const val CASE_MODE_VIDEO_LOOP = 3

const val CASE_MODE_VIDEO_TIMELAPSE = 4

const val CASE_MODE_PHOTO = 5

const val CASE_MODE_PHOTO_TIMER = 6

const val CASE_MODE_PHOTO_BLURT = 7

const val CASE_MODE_PHOTO_AUTO = 8

const val CASE_MODE_SETT_ENTER = 9

const val CASE_MODE_SETT_EXIT = 10

const val CASE_MODE_ALBUM_ENTER = 11

const val CASE_MODE_ALBUM_EXIT = 12
