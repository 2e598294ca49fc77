// Stand-in for ExoPlayer 2's ExtractorsFactory: the interface the app's m.mifan.exoplayer
// ExtractorsFactory implements.
package com.google.android.exoplayer2.extractor

/** Makes the extractors a progressive source tries in turn. */
interface ExtractorsFactory {
    fun createExtractors(): Array<Extractor>
}
