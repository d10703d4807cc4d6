package de.mireria.iptvplayer.data.net

import android.content.Context
import androidx.media3.common.audio.AudioProcessor
import androidx.media3.exoplayer.DefaultRenderersFactory
import androidx.media3.exoplayer.audio.TeeAudioProcessor

/**
 * Die eine Renderer-Fabrik für alle Player: Erweiterungs-Renderer eingeschaltet
 * und Decoder-Rückfall aktiv, damit überall dieselbe Decoder-Wahl gilt.
 */
object PlayerRenderers {

    /**
     * Build every player with this factory so that all of them choose decoders the same way.
     */
    fun create(
        context: Context,
        audioTap: TeeAudioProcessor.AudioBufferSink? = null,
        /**
         * Optionaler Ton-Prozessor, der an [IntroTapRenderersFactory] weitergereicht
         * wird. Sonst `null`.
         */
        tonVersatz: AudioProcessor? = null,
    ): DefaultRenderersFactory =
        IntroTapRenderersFactory(context, audioTap, tonVersatz)
            .setExtensionRendererMode(DefaultRenderersFactory.EXTENSION_RENDERER_MODE_ON)
            .setEnableDecoderFallback(true)
}
