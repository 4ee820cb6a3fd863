/*
 * Renderers factory for every player. Once a player has hit a decoder error, the process-wide flag
 * is set, and the renderers built after that take software decoders first and may fall back from
 * one decoder to the next; while the flag is clear, Media3's default decoder choice stands. A
 * player keeps the decoders it was built with.
 */
package com.garnodor.dmsplus

import android.content.Context
import androidx.media3.exoplayer.DefaultRenderersFactory
import androidx.media3.exoplayer.mediacodec.MediaCodecUtil

class SoftwareRenderersFactory(context: Context) : DefaultRenderersFactory(context) {

    companion object {
        @Volatile
        private var hardwareDecoderFailed = false

        fun markHardwareDecoderFailed() {
            hardwareDecoderFailed = true
        }

        fun resetHardwareDecoderState() {
            hardwareDecoderFailed = false
        }
    }

    init {
        if (hardwareDecoderFailed) {
            // sortedByDescending is stable, so each group keeps the platform's order.
            setMediaCodecSelector { mimeType, requiresSecureDecoder, requiresTunnelingDecoder ->
                MediaCodecUtil.getDecoderInfos(mimeType, requiresSecureDecoder, requiresTunnelingDecoder)
                    .sortedByDescending { it.softwareOnly }
            }
            setEnableDecoderFallback(true)
        }
    }
}
