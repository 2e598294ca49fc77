// Stand-in for ExoPlayer 2's Extractor: only the type, as the app's ExtractorsFactory names it;
// nothing reads media through it.
package com.google.android.exoplayer2.extractor

/** Reads one container format. */
interface Extractor
