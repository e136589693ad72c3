/*
 * Checks that a DecoderTexture creates its texture and reports ready on the first render event,
 * starts feeding the codec only after that, and creates nothing more after close.
 */
package com.telbelix.photon.video

import android.media.MediaFormat
import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaCodec

@RunWith(RobolectricTestRunner::class)
class DecoderTextureTest {
    @Test
    fun renderEventsCreateTheTextureStartTheCodecAndStopAfterClose() {
        val codec = RecordingCodec()
        ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_VIDEO_AVC, codec.config())
        var ready = 0
        val decoder = DecoderTexture(object : Decoder.OnReadyCallback {
            override fun onReady() { ready++ }
        })
        assertEquals(0, decoder.start("VideoH264", 640, 480))
        // This keyframe arrives before any render event has made a texture, and it is never
        // recorded; only the later [3, 4] frame is.
        decoder.decode(byteArrayOf(1, 2), 0, 2, 2)

        renderEvent(decoder.nativeCallback)
        // Two render events still give only one onReady.
        renderEvent(decoder.nativeCallback)
        shadowOf(Looper.getMainLooper()).idle()
        decoder.decode(byteArrayOf(3, 4), 0, 2, 2)
        shadowOf(Looper.getMainLooper()).idle()

        assertTrue(decoder.preview > 0)
        assertEquals(1, ready)
        assertNotNull(codec.configuredSurface)
        assertEquals(listOf(listOf<Byte>(3, 4)), codec.frames)

        decoder.close()
        // preview is reset by hand, so the assertion below shows that a render event after close
        // creates no new texture.
        decoder.preview = 0
        renderEvent(decoder.nativeCallback)
        assertEquals(0, decoder.preview)
    }
}
