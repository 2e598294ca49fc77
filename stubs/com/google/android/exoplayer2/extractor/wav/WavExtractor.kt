// Stand-in for ExoPlayer 2's WavExtractor: only the type; reads nothing.
package com.google.android.exoplayer2.extractor.wav

import com.google.android.exoplayer2.extractor.Extractor

/** Extractor for WAV files. */
class WavExtractor : Extractor
