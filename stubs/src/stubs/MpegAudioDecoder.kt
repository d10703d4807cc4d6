/*
 * STAND-IN (stubs/) for the device's MPEG audio decoder, which the Robolectric host lacks: a
 * MediaCodec for "audio/mpeg-L2" (the live streams of Medium.kt). It hands out one frame of silence
 * (1152 mono 16-bit samples) for every frame, the only kind that the stand-in's live stream holds.
 * A Robolectric test or the start calls install() inside the sandbox before it plays live TV.
 */
package stubs

import android.media.MediaFormat
import org.robolectric.shadows.MediaCodecInfoBuilder
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaCodecList

object MpegAudioDecoder {
    private const val MIME = "audio/mpeg-L2"

    fun install() {
        ShadowMediaCodec.addDecoder(MIME, ShadowMediaCodec.CodecConfig(4096, 2304) { _, out -> out.put(ByteArray(2304)) })
        ShadowMediaCodecList.addCodec(
            MediaCodecInfoBuilder.newBuilder().setName("stubs.mpeg.l2.decoder").setCapabilities(
                MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                    .setMediaFormat(MediaFormat().apply { setString(MediaFormat.KEY_MIME, MIME) }).build(),
            ).build(),
        )
    }
}
