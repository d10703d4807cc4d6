/*
 * Builds the audio sink for a Media3 player so that decoded PCM can be copied to an optional
 * buffer sink and passed through an optional extra processor before output. If neither is set, the
 * default sink from DefaultRenderersFactory is used unchanged.
 */
package de.mireria.iptvplayer.data.net

import android.content.Context
import androidx.annotation.OptIn
import androidx.media3.common.audio.AudioProcessor
import androidx.media3.common.util.UnstableApi
import androidx.media3.exoplayer.DefaultRenderersFactory
import androidx.media3.exoplayer.audio.AudioSink
import androidx.media3.exoplayer.audio.DefaultAudioSink
import androidx.media3.exoplayer.audio.TeeAudioProcessor
import androidx.media3.exoplayer.audio.TeeAudioProcessor.AudioBufferSink

/**
 * RenderersFactory, die optional einen PCM-Abgriff und einen weiteren Ton-Prozessor
 * in die Audio-Kette hängt. Ist keines von beiden gesetzt, bleibt der Standard-AudioSink.
 */
@OptIn(UnstableApi::class)
class IntroTapRenderersFactory(
    context: Context,
    /** Roher PCM-Abgriff. */
    private val audioTap: AudioBufferSink?,
    /** Ton-Versatz. `null` heißt: unverändert durchreichen. */
    private val tonVersatz: AudioProcessor? = null,
) : DefaultRenderersFactory(context) {

    override fun buildAudioSink(
        context: Context,
        enableFloatOutput: Boolean,
        enableAudioTrackPlaybackParams: Boolean,
    ): AudioSink? {
        val prozessoren = buildList<AudioProcessor> {
            // The tee is added first, so the tapped PCM is captured before the extra processor
            // alters it.
            audioTap?.let { add(TeeAudioProcessor(it)) }
            tonVersatz?.let { add(it) }
        }
        // With no processors, fall back to the parent's sink rather than building one with an
        // empty chain.
        if (prozessoren.isEmpty()) {
            return super.buildAudioSink(context, enableFloatOutput, enableAudioTrackPlaybackParams)
        }
        // Both flags are forwarded so the custom sink keeps the float and playback-parameter
        // settings the player requested.
        return DefaultAudioSink.Builder(context)
            .setAudioProcessors(prozessoren.toTypedArray())
            .setEnableFloatOutput(enableFloatOutput)
            .setEnableAudioTrackPlaybackParams(enableAudioTrackPlaybackParams)
            .build()
    }
}
