/*
 * Camera subclass whose preview wraps a new SurfaceView; the preview callback registers its
 * surface with this camera as owner, making one of the two surfaces capture needs.
 */
package com.telbelix.photon.video

import android.app.Activity
import android.util.Log
import android.view.SurfaceView
import java.io.IOException

class CameraSurfaceView @Throws(IOException::class) constructor(activity: Activity, cameraId: String, expectedWidth: Int, expectedHeight: Int, fps: Int)
    : Camera(activity, cameraId, expectedWidth, expectedHeight, fps) {

    val preview = View(SurfaceView(activity)) { surface, width, height  ->
        Log.i(TAG, "previewOnAvailable ${width} ${height}")
        this.addSurface(this, surface);
    }
}
