/*
 * Shows camera frames in an OpenGL texture that is set up lazily from a native callback. The first
 * run of that callback creates the texture and a SurfaceTexture on it, gives the camera a Surface
 * wrapping it through addSurface, and reports readiness through onReady. Later runs copy in the
 * newest frame. close undoes these steps in reverse order before the base class closes.
 */
package com.telbelix.photon.video

import android.app.Activity
import android.graphics.SurfaceTexture
import android.util.Log
import android.view.Surface

@Suppress("unused")
class CameraTexture(
    activity: Activity,
    cameraId: String,
    expectedWidth: Int,
    expectedHeight: Int,
    fps: Int,
    private val onReady: Camera.OnReadyCallback
) : Camera(
    activity,
    cameraId,
    expectedWidth,
    expectedHeight,
    fps,
    ) {
    @Suppress("MemberVisibilityCanBePrivate")
    var preview: Int = 0
    val nativeCallback = object : NativeCallback() {
        override fun nativeCallback() {
            updatePreview()
        }
    }

    init {
        nativeCallback.registerNativeCallbackObjJNI()
    }

    private var surfaceTexture: SurfaceTexture? = null
    private var newFrameAvailable = false

    fun updatePreview() {
        if (preview == 0) {
            preview = GLUtil.createTextureObject(TAG)
            Log.d(TAG, "Init, preview: $preview, expected: ${expectedWidth}x$expectedHeight")

            surfaceTexture = SurfaceTexture(preview)

            surfaceTexture!!.setOnFrameAvailableListener {
                newFrameAvailable = true
            }

            addSurface(this, Surface(surfaceTexture))

            onReady.onReady(this)
        }

        // The frame listener only sets a flag, and the copy into the texture happens here inside
        // the native callback. Several frames arriving between callbacks lead to a single
        // updateTexImage, which takes the latest one.
        if (newFrameAvailable && surfaceTexture != null) {
            surfaceTexture!!.updateTexImage()
            newFrameAvailable = false
        }
    }

    override fun close() {
        nativeCallback.unregisterNativeCallbackObjJNI()

        surfaceTexture?.release()
        surfaceTexture = null
        Log.i(TAG, "close(): output surfaceTexture released")

        removeSurface(this)

        super.close()
    }
}
