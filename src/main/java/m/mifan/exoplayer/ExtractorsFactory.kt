/*
 * Gives ExoPlayer an extractor factory that creates only a WAV extractor, so no other container
 * format can be parsed through it.
 */
package m.mifan.exoplayer

import com.google.android.exoplayer2.extractor.Extractor
import com.google.android.exoplayer2.extractor.wav.WavExtractor

class ExtractorsFactory : com.google.android.exoplayer2.extractor.ExtractorsFactory {

    override fun createExtractors(): Array<Extractor> = arrayOf(
        WavExtractor()
    )
}
