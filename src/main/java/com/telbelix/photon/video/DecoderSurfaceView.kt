/*
 * Decodes video into a SurfaceView by coordinating two events that may come in either order. start
 * creates the codec, and the view's callback supplies the output Surface. Whichever of the two
 * finds both present configures the codec, starts it and sets started, after which decode accepts
 * frames. Later surface callbacks swap the output with setOutputSurface, without restarting the
 * codec, and release the surface they replace.
 */
package com.telbelix.photon.video

import android.app.Activity
import android.media.MediaCodec
import android.util.Log
import android.view.SurfaceView

@Suppress("unused")
class DecoderSurfaceView(private val activity: Activity) : Decoder() {
    @Suppress("MemberVisibilityCanBePrivate")
    val preview: View = View(SurfaceView(activity)) { s, width, height ->
        Log.i(TAG, "previewOnAvailable " + width + " " + height)

        synchronized(this) {
            // A resize hands over the surface already held, which changes nothing.
            if (s === surface) return@synchronized
            if (codec != null) {
                if (surface == null) { // init
                    surface = s

                    codec!!.setCallback(CodecCallback(inBufQueue))
                    codec!!.configure(format, surface, null, 0)
                    codec!!.start()
                    started = true
                    Log.i(TAG, "previewOnAvailable: codec started: ${codec?.name}")
                } else { // resize
                    val oldSurface = surface
                    surface = s

                    // setOutputSurface requires a codec already configured with a surface, which
                    // the init branch ensures. The old surface is released only after the codec
                    // has moved off it.
                    codec!!.setOutputSurface(surface!!)
                    oldSurface!!.release()
                    Log.i(TAG, "previewOnAvailable: codec output surface updated and old output surface released")
                }
            } else if(surface == null) {
                surface = s
            } else {
                val oldSurface = surface
                surface = s

                oldSurface!!.release()
            }
        }
    }

    @Suppress("MemberVisibilityCanBePrivate")
    fun start(codecName: String, width: Int, height: Int): Int {
        // Returns 1 when init rejects the codec name. It returns 0 once the codec is created, even
        // if no surface has arrived yet to start it.
        val mimeType = init(codecName, width, height) ?: return 1

        synchronized(this) {
            codec = MediaCodec.createDecoderByType(mimeType)
            Log.i(TAG, "codec created: ${codec?.name}")

            if (surface != null) {
                codec!!.setCallback(CodecCallback(inBufQueue))
                codec!!.configure(format, surface, null, 0)
                codec!!.start()
                started = true
                Log.i(TAG, "open(): codec started: ${codec?.name}")
            }
        }

        return 0 // success
    }
}
