/*
 * Checks that Encoder configures the AVC codec from the arguments to start and forwards each
 * encoded buffer, with its flags, to the callback. It also checks that an unknown codec name or
 * close releases the codec and its input surface. The input surface comes from
 * ShadowInputSurfaceMediaCodec, and encoded output is produced by queuing input by hand on the
 * private codec.
 */
package com.telbelix.photon.video

import android.media.MediaCodec
import android.media.MediaFormat
import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaCodec

@RunWith(RobolectricTestRunner::class)
class EncoderTest {
    @Test
    fun encodedBuffersReachTheCallbackAndAnUnknownNameReleasesTheOldCodec() {
        val codec = RecordingCodec()
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_VIDEO_AVC, codec.config())
        val received = mutableListOf<Pair<List<Byte>, Int>>()
        val encoder = Encoder()

        // The arguments are name, width, height, bit rate, frame rate and 60. With 30 fps, the
        // I-frame interval becomes 60 / 30 = 2 seconds, as the assertion below expects.
        assertEquals(0, encoder.start("VideoH264", 1280, 720, 2_000_000, 30, 60) { buf, flags ->
            received.add(buf.buffer.toList() to flags)
        })
        val format = codec.configuredFormat!!
        assertEquals(2_000_000, format.getInteger(MediaFormat.KEY_BIT_RATE))
        assertEquals(30, format.getInteger(MediaFormat.KEY_FRAME_RATE))
        assertEquals(2f, format.getFloat(MediaFormat.KEY_I_FRAME_INTERVAL))
        // Asks the codec to repeat its stream headers before each sync frame.
        assertEquals(1, format.getInteger(MediaFormat.KEY_PREPEND_HEADER_TO_SYNC_FRAMES))
        val surface = encoder.surface!!

        // The camera drawing into the input surface, which Robolectric can't do.
        val mediaCodec = Encoder::class.java.getDeclaredField("codec").apply { isAccessible = true }.get(encoder) as MediaCodec
        // Lets the codec's queued start-up work run before an input buffer is requested.
        shadowOf(Looper.getMainLooper()).idle()
        mediaCodec.getInputBuffer(0)!!.put(byteArrayOf(5, 6, 7))
        // The pass-through codec emits the same three bytes, so the callback receives [5, 6, 7]
        // with the keyframe flag unchanged.
        mediaCodec.queueInputBuffer(0, 0, 3, 0, MediaCodec.BUFFER_FLAG_KEY_FRAME)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf(listOf<Byte>(5, 6, 7) to MediaCodec.BUFFER_FLAG_KEY_FRAME), received)

        // An unknown name returns 1 and also releases the codec from the previous start: surface
        // becomes null and the old surface is invalid.
        assertEquals(1, encoder.start("VideoMPEG2", 1280, 720, 2_000_000, 30, 60) { _, _ -> })
        assertNull(encoder.surface)
        assertFalse(surface.isValid)
    }

    @Test
    fun closeReleasesTheCodecAndItsInputSurface() {
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_VIDEO_AVC, RecordingCodec().config())
        val encoder = Encoder()
        encoder.start("VideoH264", 1280, 720, 2_000_000, 30, 60) { _, _ -> }
        val surface = encoder.surface!!
        encoder.close()
        assertNull(encoder.surface)
        assertFalse(surface.isValid)
    }
}
