/*
 * Supplies the extractors from vorgabe but wraps each AviExtractor in a GeflickterAviLeser, so AVI
 * input gets header patching and keyframe forcing while other formats pass through unchanged.
 */
package de.mireria.iptvplayer.data.media

import android.net.Uri
import androidx.media3.extractor.DefaultExtractorsFactory
import androidx.media3.extractor.Extractor
import androidx.media3.extractor.ExtractorsFactory
import androidx.media3.extractor.avi.AviExtractor

/**
 * Übernimmt die Extraktoren der [vorgabe] und hüllt jeden [AviExtractor] in einen
 * [GeflickterAviLeser].
 */
class NachsichtigeExtractorFabrik(
    private val vorgabe: ExtractorsFactory = DefaultExtractorsFactory(),
) : ExtractorsFactory {
    override fun createExtractors(): Array<Extractor> =
        vorgabe.createExtractors().umhuelle()

    override fun createExtractors(
        uri: Uri,
        responseHeaders: Map<String, List<String>>,
    ): Array<Extractor> = vorgabe.createExtractors(uri, responseHeaders).umhuelle()

    /**
     * The order and number of extractors stay as given; only the AVI entries are replaced.
     */
    private fun Array<Extractor>.umhuelle(): Array<Extractor> = map { leser ->
        if (leser is AviExtractor) GeflickterAviLeser(leser) else leser
    }.toTypedArray()
}
