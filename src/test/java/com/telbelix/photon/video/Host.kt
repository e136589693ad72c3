/*
 * Shared fixtures for the video tests. addCamera registers a fake camera with fixed outputs.
 * renderEvent plays the engine's render thread by calling the native render-event function through
 * JNA. surfaceArrives plays the window by sending a real Surface to a view's holder callbacks.
 * RecordingCodec is a pass-through codec that records the frames and the configuration it was
 * given.
 */
package com.telbelix.photon.video

import android.app.Activity
import android.graphics.Rect
import android.graphics.SurfaceTexture
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.media.MediaCrypto
import android.media.MediaFormat
import android.util.Size
import android.view.Surface
import com.sun.jna.Function
import com.sun.jna.Pointer
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowSurfaceView
import org.robolectric.shadows.StreamConfigurationMapBuilder
import java.nio.ByteBuffer

/** A fake camera with outputs 1920x1080, 1280x720 and 640x480; a null facing is left out. */
fun addCamera(activity: Activity, id: String, facing: Int?, sensorWidth: Int) {
    val characteristics = ShadowCameraCharacteristics.newCameraCharacteristics()
    val shadow = Shadow.extract<ShadowCameraCharacteristics>(characteristics)
    // Only a non-null facing is set, so getDeviceFacing on such a camera sees no LENS_FACING
    // entry.
    facing?.let { shadow.set(CameraCharacteristics.LENS_FACING, it) }
    // The height is always 1000, so sensorWidth 2000 gives a sensor size of Size(2000, 1000).
    shadow.set(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE, Rect(0, 0, sensorWidth, 1000))
    shadow.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, StreamConfigurationMapBuilder.newBuilder()
        .addOutputSize(Size(1920, 1080)).addOutputSize(Size(1280, 720)).addOutputSize(Size(640, 480)).build())
    shadowOf(activity.getSystemService(CameraManager::class.java)).addCamera(id, characteristics)
}

/** The engine's render thread: calls the plug-in's render-event function with the event id. */
fun renderEvent(callback: NativeCallback, eventID: Int = 1) {
    // Gets the address of the native function for this event id.
    val pointer = callback.getNativeFunctionPointer(eventID)
    // JNA wraps the address and calls it with the event id as its single argument, expecting no
    // return value.
    Function.getFunction(Pointer(pointer)).invoke(Void::class.java, arrayOf<Any>(eventID))
}

/** The window: hands the view's holder callbacks a holder whose surface is real. */
fun surfaceArrives(view: View, width: Int, height: Int): Surface {
    val surface = Surface(SurfaceTexture(0))
    // The holder returns the real surface created above, so code that reads holder.surface gets a
    // valid Surface.
    val holder = object : ShadowSurfaceView.FakeSurfaceHolder() {
        override fun getSurface() = surface
    }
    // The callbacks are copied to a list first, so a callback that changes the holder's callback
    // list does not disturb the iteration.
    shadowOf(view.surface).fakeSurfaceHolder.callbacks.toList().forEach { it.surfaceChanged(holder, 0, width, height) }
    return surface
}

/** A codec that passes its input through and keeps every frame it was given. */
class RecordingCodec : ShadowMediaCodec.CodecConfig.Codec {
    val frames = mutableListOf<List<Byte>>()
    var configuredFormat: MediaFormat? = null
    var configuredSurface: Surface? = null

    override fun process(input: ByteBuffer, output: ByteBuffer) {
        // Takes every byte from the buffer's position to its limit, so one call records one whole
        // queued frame.
        val bytes = ByteArray(input.remaining())
        input.get(bytes)
        frames.add(bytes.toList())
        // Writes the bytes back unchanged, so encoder output equals its input.
        output.put(bytes)
    }

    override fun onConfigured(format: MediaFormat, surface: Surface?, crypto: MediaCrypto?, flags: Int) {
        configuredFormat = format
        configuredSurface = surface
    }

    /**
     * The two 64s are the input and output buffer sizes given to ShadowMediaCodec, so one frame
     * must fit in 64 bytes.
     */
    fun config() = ShadowMediaCodec.CodecConfig(64, 64, this)
}
