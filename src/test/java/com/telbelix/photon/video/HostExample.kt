/*
 * Walks the whole library in the order the engine would use it. It lists cameras, opens one with
 * an on-screen preview, feeds its capture into an H264 encoder, and starts a surface-view decoder
 * and a texture decoder. It then sends both decoders the same frames and closes everything,
 * printing each step to standard output. Main-looper work runs only at each idle call, so idles
 * follow every step that posts to it.
 */
package com.telbelix.photon.video

import android.app.Activity
import android.hardware.camera2.CameraMetadata
import android.media.MediaFormat
import android.os.Looper
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowMediaCodec

/**
 * The engine's part, as its scripts join the library on the device's activity: Robolectric is the
 * device, with two fake cameras and codecs that pass their input through; the engine's render
 * thread is JNA calling the native render-event function. Run with `mvn -B -q test -Dtest=HostExample`.
 */
@RunWith(RobolectricTestRunner::class)
class HostExample {
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    @Test
    fun run() {
        // Sends the library's log lines to standard output alongside the printed steps.
        ShadowLog.stream = System.out
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()

        addCamera(activity, "0", CameraMetadata.LENS_FACING_BACK, 4000)
        addCamera(activity, "1", CameraMetadata.LENS_FACING_FRONT, 2000)
        val devices = Camera.getDevices(activity)
        println("1. cameras: " + devices.joinToString { "$it facing ${Camera.getDeviceFacing(activity, it)}" })

        // An empty id opens camera "1", the 2000-wide front camera, as CameraTest shows.
        val camera = CameraSurfaceView(activity, "", 1280, 720, 30)
        println("2. camera video size ${camera.videoSize}, sensor ${camera.sensorSize}")
        val views = ViewManager(activity)
        views.addView(camera.preview)
        views.setViewBounds(camera.preview, 0, 0, 640, 360, 0)
        // Lets the view be placed in the window before its surface is delivered.
        idle()
        surfaceArrives(camera.preview, 640, 360)

        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_VIDEO_AVC, RecordingCodec().config())
        val encoder = Encoder()
        // 60 with 30 fps gives a two-second I-frame interval.
        val encoded = encoder.start("VideoH264", camera.videoSize.width, camera.videoSize.height, 2_000_000, 30, 60) { buf, flags ->
            println("   encoded ${buf.buffer.size} bytes, flags $flags")
        }
        // The encoder object itself is used as the surface's key here. Together with the preview
        // surface, this gives the camera its two surfaces before start.
        camera.addSurface(encoder, encoder.surface!!)
        camera.start()
        idle()
        println("3. encoder start: $encoded, capture session started: ${camera.started}")

        val decoderCodec = RecordingCodec()
        // One recording codec serves both decoders, so its frame list is printed and cleared after
        // each decoder.
        ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_VIDEO_AVC, decoderCodec.config())
        val decoderView = DecoderSurfaceView(activity)
        views.addView(decoderView.preview)
        views.setViewBounds(decoderView.preview, 640, 0, 640, 360, 1)
        idle()
        println("4. decoder view start: ${decoderView.start("VideoH264", 1280, 720)}")
        surfaceArrives(decoderView.preview, 640, 360)
        val decoderTexture = DecoderTexture(object : Decoder.OnReadyCallback {
            override fun onReady() = println("   decoder texture ready")
        })
        println("   decoder texture start: ${decoderTexture.start("VideoH264", 1280, 720)}")
        // The first render event creates the texture decoder's surface, so the frames below reach
        // its codec.
        renderEvent(decoderTexture.nativeCallback)
        println("   decoder texture preview: ${decoderTexture.preview}")

        // Frames as they would arrive from the network: a delta frame, then a keyframe (flags 2).
        val frames = listOf(byteArrayOf(1, 10) to 0, byteArrayOf(2, 20, 21) to 2, byteArrayOf(3, 30) to 0)
        for (decoder in listOf(decoderView, decoderTexture)) {
            for ((frame, flags) in frames) {
                decoder.decode(frame, 0, frame.size, flags)
                // A render event after each frame lets the texture decoder process it; it is sent
                // for both decoders.
                renderEvent(decoderTexture.nativeCallback)
                idle()
            }
            println("   ${decoder.javaClass.simpleName} codec received: ${decoderCodec.frames}")
            decoderCodec.frames.clear()
        }

        // The decoders are closed first, then the camera and encoder. The background thread is
        // stopped before the camera view is removed, and a final idle runs what close posted.
        decoderTexture.close()
        decoderView.close()
        views.removeView(decoderView.preview)
        camera.close()
        encoder.close()
        camera.stopBackgroundThread()
        views.removeView(camera.preview)
        idle()
        println("5. closed")
    }
}
