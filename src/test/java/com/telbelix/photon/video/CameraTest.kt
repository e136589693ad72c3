/*
 * Drives Camera and CameraTexture under Robolectric against the two fake cameras that setUp
 * registers. The tests cover listing devices and their facing, choosing a camera and video size,
 * starting a capture session once two surfaces are present, replacing a surface, and closing and
 * reopening. Callbacks posted to the main looper or to the camera's background handler run only
 * when a test idles that looper, so each step that expects a callback is followed by an idle.
 * Private fields are read by reflection, and capture sessions are counted from log lines.
 */
package com.telbelix.photon.video

import android.app.Activity
import android.graphics.SurfaceTexture
import android.hardware.camera2.CameraMetadata
import android.hardware.camera2.CaptureRequest
import android.os.Handler
import android.os.Looper
import android.util.Size
import android.view.Surface
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import java.util.concurrent.Semaphore

@RunWith(RobolectricTestRunner::class)
class CameraTest {
    private lateinit var activity: Activity

    @Before
    fun setUp() {
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // The sensor widths differ (4000 and 2000), so a test can tell which camera was opened
        // from sensorSize alone.
        addCamera(activity, "0", CameraMetadata.LENS_FACING_BACK, 4000)
        addCamera(activity, "1", CameraMetadata.LENS_FACING_FRONT, 2000)
    }

    private fun idleMain() = shadowOf(Looper.getMainLooper()).idle()

    private fun surface() = Surface(SurfaceTexture(0))

    /**
     * Reads a private field by its name through reflection, so renaming a field in Camera breaks
     * these tests at run time rather than at compile time.
     */
    private fun field(camera: Camera, name: String) = Camera::class.java.getDeclaredField(name).apply { isAccessible = true }.get(camera)

    /**
     * Each configured capture session logs "onConfigured" under this tag, so the count is the
     * number of sessions configured so far.
     */
    private fun sessions() = ShadowLog.getLogsForTag("[PV] [VC] CaptureStateCallback").count { it.msg == "onConfigured" }

    @Test
    fun listsTheCamerasAndTheirFacing() {
        // Camera "2" is registered with no LENS_FACING entry, and getDeviceFacing reports -1 for
        // it.
        addCamera(activity, "2", null, 1000)
        assertArrayEquals(arrayOf("0", "1", "2"), Camera.getDevices(activity))
        assertEquals(CameraMetadata.LENS_FACING_FRONT, Camera.getDeviceFacing(activity, "1"))
        assertEquals(-1, Camera.getDeviceFacing(activity, "2"))
    }

    @Test
    fun anEmptyIdOpensTheSecondCameraAtTheOutputClosestInWidth() {
        val camera = Camera(activity, "", 1280, 720, 30)
        // Size(2000, 1000) is the active array of camera "1": its width is 2000, and addCamera
        // always sets the height to 1000.
        assertEquals(Size(2000, 1000), camera.sensorSize)
        assertEquals(Size(1280, 720), camera.videoSize)
        // All three fake outputs are offered: 1920x1080, 1280x720 and 640x480.
        assertEquals(3, camera.videoSizes.size)
        // The constructor starts a background thread, so each test stops it to keep the thread
        // from outliving the test.
        camera.stopBackgroundThread()
    }

    @Test
    fun captureStartsWithTwoSurfacesAndRepeatsTheRequest() {
        val camera = Camera(activity, "0", 1280, 720, 30)
        camera.start()
        idleMain()
        val first = surface()
        camera.addSurface("preview", first)
        // One surface is not enough: started turns true only when the second surface is added.
        assertFalse(camera.started)
        val second = surface()
        camera.addSurface("encoder", second)
        assertTrue(camera.started)

        val background = field(camera, "backgroundHandler") as Handler
        // The session is configured on the background looper, so the request builder is filled
        // only after this idle.
        shadowOf(background.looper).idle()
        val builder = field(camera, "captureRequestBuilder") as CaptureRequest.Builder
        // At 30 fps the frame duration is 1_000_000_000 / 30 = 33_333_333 ns.
        assertEquals(1_000_000_000L / 30, builder.get(CaptureRequest.SENSOR_FRAME_DURATION))
        assertEquals(CameraMetadata.CONTROL_MODE_AUTO, builder.get(CaptureRequest.CONTROL_MODE))
        assertTrue(builder.build().containsTarget(first) && builder.build().containsTarget(second))

        val replacement = surface()
        // Adding a surface under a name already in use releases the old surface and configures a
        // second session, which targets the replacement.
        camera.addSurface("preview", replacement)
        assertFalse(first.isValid)
        assertTrue(replacement.isValid)
        shadowOf(background.looper).idle()
        assertEquals(2, sessions())
        assertTrue((field(camera, "captureRequestBuilder") as CaptureRequest.Builder).build().containsTarget(replacement))
        // Adding the same surface again under the same name leaves it valid.
        camera.addSurface("preview", replacement)
        assertTrue(replacement.isValid)

        camera.close()
        // Close posts work to both loopers; both are idled before the thread stops so that the
        // close callbacks get to log.
        idleMain()
        shadowOf(background.looper).idle()
        camera.stopBackgroundThread()
        // The log messages are matched exactly, including case, so "onclosed" and "onClosed" must
        // match what Camera writes.
        assertTrue(ShadowLog.getLogsForTag("[PV] [VC] CaptureStateCallback").any { it.msg == "onclosed" })
        assertTrue(ShadowLog.getLogsForTag("[PV] [VC] CameraStateCallback").any { it.msg == "onClosed" })
    }

    @Test
    fun closeFreesTheDeviceForAnotherStart() {
        val camera = Camera(activity, "0", 1280, 720, 30)
        camera.start()
        idleMain()
        camera.addSurface("preview", surface())
        camera.addSurface("encoder", surface())
        camera.close()
        idleMain()
        // After close, the open/close semaphore has its single permit back, so a later start can
        // acquire it.
        assertEquals(1, (field(camera, "cameraOpenCloseLock") as Semaphore).availablePermits())

        camera.start()
        idleMain()
        shadowOf((field(camera, "backgroundHandler") as Handler).looper).idle()
        // No surfaces are added after the restart, yet a second session is configured, so the
        // camera keeps its surfaces across close and start.
        assertEquals(2, sessions())
        camera.close()
        camera.stopBackgroundThread()
    }

    @Test
    fun aRenderEventGivesTheCameraItsTextureSurfaceOnce() {
        var ready = 0
        val camera = CameraTexture(activity, "0", 1280, 720, 30, object : Camera.OnReadyCallback {
            override fun onReady(camera: Camera) { ready++ }
        })
        camera.start()
        idleMain()
        renderEvent(camera.nativeCallback)
        // A second render event must not call onReady again: the count stays at 1.
        renderEvent(camera.nativeCallback)
        assertEquals(1, ready)
        assertTrue(camera.preview > 0)
        // With the texture surface already present, the encoder surface alone is enough to start
        // the session.
        camera.addSurface("encoder", surface())
        assertTrue(camera.started)
        camera.close()
        camera.stopBackgroundThread()
    }
}
