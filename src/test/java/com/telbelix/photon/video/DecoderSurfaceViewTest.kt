/*
 * Checks that DecoderSurfaceView feeds the H264 codec only after start, and only once a keyframe
 * has arrived. It also checks how the view's surface is handed to the codec, replaced when a new
 * one arrives, and released on close. A RecordingCodec registered as the AVC decoder records every
 * frame and the surface it was configured with.
 */
package com.telbelix.photon.video

import android.app.Activity
import android.graphics.SurfaceTexture
import android.media.MediaFormat
import android.os.Looper
import android.view.Surface
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaCodec

@RunWith(RobolectricTestRunner::class)
class DecoderSurfaceViewTest {
    private val codec = RecordingCodec()
    private lateinit var decoder: DecoderSurfaceView

    @Before
    fun setUp() {
        ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_VIDEO_AVC, codec.config())
        decoder = DecoderSurfaceView(Robolectric.buildActivity(Activity::class.java).setup().get())
    }

    private fun decode(value: Byte, flags: Int) {
        // Passes offset 1 and length 1, so only the second byte reaches the codec; each recorded
        // frame is therefore the single value passed in.
        decoder.decode(byteArrayOf(9, value), 1, 1, flags)
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun framesReachTheCodecFromTheFirstKeyframeAfterStart() {
        // A frame decoded before start never reaches the codec.
        decode(1, 2)
        // An unknown codec name makes start return 1; "VideoH264" returns 0.
        assertEquals(1, decoder.start("VideoMPEG2", 640, 480))
        assertEquals(0, decoder.start("VideoH264", 640, 480))
        val surface = Surface(SurfaceTexture(0))
        decoder.preview.onAvailable(surface, 640, 480)
        shadowOf(Looper.getMainLooper()).idle()

        // Flags 1 has no keyframe bit and comes before any keyframe, so it is dropped. Flags 3
        // includes bit 2, so frame 3 is accepted, and frame 4 with flags 0 follows it.
        decode(2, 1)
        decode(3, 3)
        decode(4, 0)

        assertSame(surface, codec.configuredSurface)
        assertEquals(listOf(listOf<Byte>(3), listOf<Byte>(4)), codec.frames)
        // The same surface arriving again with a new size stays valid.
        decoder.preview.onAvailable(surface, 320, 240)
        assertTrue(surface.isValid)
        decoder.close()
        assertFalse(surface.isValid)
    }

    @Test
    fun aSurfaceBeforeStartIsConfiguredAndANewOneReplacesIt() {
        val first = Surface(SurfaceTexture(0))
        val second = Surface(SurfaceTexture(0))
        decoder.preview.onAvailable(first, 640, 480)
        decoder.start("VideoH264", 640, 480)
        // A surface that arrives after start releases the earlier one, yet the codec stays
        // configured with the first.
        decoder.preview.onAvailable(second, 320, 240)
        shadowOf(Looper.getMainLooper()).idle()
        decode(5, 2)

        assertSame(first, codec.configuredSurface)
        assertFalse(first.isValid)
        assertTrue(second.isValid)
        assertEquals(listOf(listOf<Byte>(5)), codec.frames)
        decoder.close()
    }
}
