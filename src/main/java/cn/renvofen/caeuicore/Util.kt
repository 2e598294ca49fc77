/*
 * Splits a count of seconds into hours, minutes and seconds, returned as zero-padded strings or as
 * an array, and adds a click listener that blocks repeat taps for a set time.
 */
package cn.renvofen.caeuicore

import android.view.View

fun formatTime2(se: Int): String {
    //秒数
    var s = se % 60
    //分钟
    var m = se % 3600 / 60
    //小时
    val h = se / 3600
    // For example, 3725 gives h=1, m=2, s=5 and "01:02:05", while 125 gives "02:05".
    return if (h > 0)
        String.format("%02d:%02d:%02d", h, m, s)
    else
        String.format("%02d:%02d", m, s)
}

fun formatTime(se: Int): String {
    //秒数
    var s = se % 60
    //分钟
    var m = se % 3600 / 60
    //小时
    val h = se / 3600
    return String.format("%02d:%02d:%02d", h, m, s)
}

fun getFormatTimeArray(se: Int): IntArray {
    //秒数
    var s = se % 60
    //分钟
    var m = se % 3600 / 60
    //小时
    val h = se / 3600
    return intArrayOf(h, m, s)
}


fun View.setSingleClickWithDisable(
    interval: Long = 3000,
    action: (view: View) -> Unit
) {
    setOnClickListener { view ->
        view.isEnabled = false
        view.alpha = 0.5f
        action(view)
        view.postDelayed({
            view.isEnabled = true
            view.alpha = 1.0f
        }, interval)
    }
}
