/*
 * Pairs a SurfaceView with a handler that takes a Surface and two Ints.
 */
package com.telbelix.photon.video

import android.view.Surface
import android.view.SurfaceView

class View(val surface: SurfaceView, val onAvailable: (Surface, Int, Int) -> Unit)
