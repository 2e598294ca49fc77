// Stand-in for ExoPlayer 2's C: only the constant the player stand-in uses.
package com.google.android.exoplayer2

/** Constants. */
object C {
    /** A time that is not known, e.g. the duration before it has been read. */
    const val TIME_UNSET = Long.MIN_VALUE + 1
}
