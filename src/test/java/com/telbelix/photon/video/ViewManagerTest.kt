/*
 * Checks that ViewManager places only views it was given, in an AbsoluteLayout over the activity's
 * decor view. The tests cover moving and resizing them, removing a view whose width is zero, and
 * passing the window surface to the view's callback. A second test checks that this surface
 * becomes a CameraSurfaceView's preview, with a newer surface replacing an older one.
 */
package com.telbelix.photon.video

import android.app.Activity
import android.graphics.SurfaceTexture
import android.os.Looper
import android.view.Surface
import android.view.SurfaceView
import android.widget.AbsoluteLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ViewManagerTest {
    private lateinit var activity: Activity
    private lateinit var manager: ViewManager

    @Before
    fun setUp() {
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        manager = ViewManager(activity)
    }

    /**
     * Layout changes are posted to the main looper, so each bounds call idles it before any
     * assertion.
     */
    private fun bounds(view: View, x: Int, y: Int, w: Int, h: Int) {
        manager.setViewBounds(view, x, y, w, h, 0)
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun placesKnownViewsOverTheDecorViewAndMovesThem() {
        val received = mutableListOf<Surface>()
        // The lambda records each surface the view is handed; the width and height are ignored.
        val view = View(SurfaceView(activity)) { s, _, _ -> received.add(s) }
        bounds(view, 10, 20, 320, 240)
        // Bounds for a view not yet added place nothing in the layout.
        assertEquals(0, manager.viewInserter!!.childCount)

        manager.addView(view)
        // A width of 0 takes the view out of the layout, so it has no parent.
        bounds(view, 10, 20, 0, 240)
        assertNull(view.surface.parent)
        bounds(view, 10, 20, 320, 240)
        val layout = manager.viewInserter!!
        assertSame(activity.window.decorView, layout.parent)
        val params = view.surface.layoutParams as AbsoluteLayout.LayoutParams
        assertEquals(listOf(320, 240, 10, 20), listOf(params.width, params.height, params.x, params.y))

        // Moving a placed view updates its layout params without adding a second child.
        bounds(view, 30, 40, 160, 120)
        assertEquals(1, layout.childCount)
        assertEquals(30, (view.surface.layoutParams as AbsoluteLayout.LayoutParams).x)

        val surface = surfaceArrives(view, 160, 120)
        // The callback receives exactly the one surface that arrived.
        assertEquals(listOf(surface), received)

        manager.removeView(view)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(0, layout.childCount)
    }

    @Test
    fun theWindowSurfaceBecomesTheCameraPreview() {
        addCamera(activity, "0", null, 4000)
        val camera = CameraSurfaceView(activity, "0", 1280, 720, 30)
        camera.start()
        shadowOf(Looper.getMainLooper()).idle()
        manager.addView(camera.preview)
        bounds(camera.preview, 0, 0, 1280, 720)

        val first = surfaceArrives(camera.preview, 1280, 720)
        // A second surface replaces the preview and releases the first.
        surfaceArrives(camera.preview, 640, 360)
        assertFalse(first.isValid)
        // The preview surface alone does not start a session; the encoder surface below does.
        assertFalse(camera.started)
        camera.addSurface("encoder", Surface(SurfaceTexture(0)))
        assertTrue(camera.started)
        camera.close()
        camera.stopBackgroundThread()
    }
}
