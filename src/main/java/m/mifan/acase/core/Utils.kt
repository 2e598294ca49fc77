/*
 * Small helpers for formatting and device information: duration and date text, comma joining, app
 * version and device model or brand. The version lookups and the date parser fall back to an empty
 * string or 0 on failure.
 */
package m.mifan.acase.core

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import java.text.SimpleDateFormat

/**
 * 时间格式化
 */
fun formatTime(seconds: Int): String {
    // Hours are not wrapped at 24: 3725 gives 01:02:05 and 90000 gives 25:00:00.
    val hour = seconds / 3600
    val minute = seconds % 3600 / 60
    val second = seconds % 60
    return String.format("%02d:%02d:%02d", hour, minute, second)
}

fun formatTime2(seconds: Int): String {
    val hour = seconds / 3600
    val minute = seconds % 3600 / 60
    val second = seconds % 60
    // Hours are dropped when zero: 125 gives 02:05.
    return if (hour > 0) {
        String.format("%02d:%02d:%02d", hour, minute, second)
    } else {
        String.format("%02d:%02d", minute, second)
    }
}

fun Long.format(pattern: String): String {
    try {
        // The receiver is epoch milliseconds; an invalid pattern yields an empty string.
        return SimpleDateFormat(pattern).format(this)
    } catch (e: Exception) {
        return ""
    }
}

fun String?.toTimestamp(pattern: String): Long {
    // Null, empty or unparsable text all give 0, so a result of 0 does not show which of these
    // happened.
    if (this.isNullOrEmpty()) return 0
    var timestamp: Long = 0
    try {
        val format = SimpleDateFormat(pattern)
        timestamp = format.parse(this.trim()).time
    } catch (e: Exception) {
        e.printStackTrace()
    }
    return timestamp
}


fun List<*>.toCommaText(): String {
    return this.joinToString(", ")
}


fun Context.getAppVersionName(): String {
    var appVersionName = ""
    val packageManager = packageManager
    try {
        val packageInfo = packageManager.getPackageInfo(packageName, 0)
        // Stays empty if the package cannot be found.
        appVersionName = packageInfo.versionName
    } catch (e: PackageManager.NameNotFoundException) {
        e.printStackTrace()
    }
    return appVersionName
}

fun Context.getAppVersionCode():Int {
    try {
        val packageManager = packageManager
        val packageInfo = packageManager.getPackageInfo(packageName, 0)
        return  packageInfo.versionCode
    } catch (e: PackageManager.NameNotFoundException) {
        e.printStackTrace()
    }
    return  0
}

fun getSystemModel() : String {
    return Build.MODEL
}


fun getDeviceBrand() : String {
    return Build.BRAND
}
