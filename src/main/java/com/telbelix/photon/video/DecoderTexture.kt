/*
 * Decodes video into an OpenGL texture whose setup is driven by a native callback. start creates
 * the codec and registers that callback but leaves the codec unconfigured. The callback's first
 * run creates the texture, a SurfaceTexture and a Surface over it, then configures and starts the
 * codec on that Surface and calls onReady. Until that run, started stays false and decode drops
 * every frame.
 */
package com.telbelix.photon.video

import android.graphics.SurfaceTexture
import android.media.MediaCodec
import android.util.Log
import android.view.Surface

@Suppress("unused")
class DecoderTexture(
    protected val onReady: Decoder.OnReadyCallback
) : Decoder() {
    @Suppress("MemberVisibilityCanBePrivate")
    var preview: Int = 0
    val nativeCallback = object : NativeCallback() {
        override fun nativeCallback() {
            updatePreview()
        }
    }

    fun start(codecName: String, width: Int, height: Int): Int {
        val mimeType = init(codecName, width, height) ?: return 1

        codec = MediaCodec.createDecoderByType(mimeType)
        Log.i(TAG, "codec created: ${codec?.name}")

        // Registered only after codec is assigned, because updatePreview dereferences codec on its
        // first run.
        nativeCallback.registerNativeCallbackObjJNI()

        return 0 // success
    }

    override fun close() {
        // Cleared before unregistering so decode stops queuing input during teardown. super.close
        // then releases the codec and the Surface wrapping surfaceTexture.
        started = false
        nativeCallback.unregisterNativeCallbackObjJNI()

        surfaceTexture?.release()
        surfaceTexture = null
        Log.i(TAG, "close(): output surfaceTexture released")

        super.close()
    }

    private var surfaceTexture: SurfaceTexture? = null
    private var newFrameAvailable = false

    fun updatePreview() {
        if (preview == 0) {
            preview = GLUtil.createTextureObject(TAG)
            Log.d(TAG, "Init, preview: $preview")

            surfaceTexture = SurfaceTexture(preview)

            surface = Surface(surfaceTexture)
            Log.d(TAG, "Init, preview setOutputSurface @2")
            Log.d(TAG, "Init, preview setOutputSurface ${codec!!} ${surface!!}")
            Log.d(TAG, "Init, preview setOutputSurface")
            surfaceTexture!!.setOnFrameAvailableListener {
                newFrameAvailable = true
            }

            codec!!.setCallback(CodecCallback(inBufQueue))
            codec!!.configure(format, surface, null, 0)
            codec!!.start()
            started = true
            Log.i(TAG, "open(): codec started: ${codec?.name}")

            onReady.onReady()
        }

        // newFrameAvailable is set by the frame listener and cleared here after the latch. Several
        // decoded frames between callbacks therefore cost one update, which takes the latest.
        if (newFrameAvailable && surfaceTexture != null) {
            surfaceTexture!!.updateTexImage()
            newFrameAvailable = false
        }
    }
}
