// Stand-in for ExoPlayer 2's ExoPlayer interface and its Builder; build() gives the plain
// ExoPlayerImpl stand-in, which decodes and renders nothing.
package com.google.android.exoplayer2

import android.content.Context

/**
 * The ExoPlayer: a Player made by [Builder].
 */
interface ExoPlayer : Player {

    /** Builds a player; [context] opens content Uris. */
    class Builder(context: Context) {
        private val appContext = context.applicationContext ?: context

        fun build(): ExoPlayer = ExoPlayerImpl(appContext)
    }
}
