/*
 * Holds a log tag that is visible only inside this file.
 */
package com.renvofen.ffmpegplayer

private const val TAG: String = "lorien"
