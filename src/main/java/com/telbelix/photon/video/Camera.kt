/*
 * Wraps one camera2 device for video: the constructor picks a camera id and output size and starts
 * a background handler thread, start() opens the device, and capture begins only once the device
 * is open and at least two surfaces are registered. Surfaces sit in a map keyed by their owner
 * object, and both addSurface and the device's onOpened callback lead into tryStartCapture, which
 * builds a record-template request aimed at every surface and asks for a session. When the session
 * is configured, its callback stores it and setCameraRequest starts the repeating request on the
 * background handler. A one-permit semaphore orders start() and close(): start() takes the permit
 * and the device callbacks hand it back.
 */
package com.telbelix.photon.video

import android.app.Activity
import android.content.Context
import android.graphics.Matrix
import android.graphics.RectF
import android.graphics.SurfaceTexture
import android.hardware.camera2.CameraAccessException
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CameraMetadata
import android.hardware.camera2.CaptureRequest
import android.os.Handler
import android.os.HandlerThread
import android.util.Log
import android.util.Size
import android.view.Surface
import android.widget.Toast
import java.io.IOException
import java.util.concurrent.Semaphore
import java.util.concurrent.TimeUnit

/**
 * Holds one camera's chosen id, sizes, open device, session and surfaces. The synchronized methods
 * and the callbacks' synchronized(camera) blocks lock the same monitor, which is this instance.
 */
public open class Camera @Throws(IOException::class) constructor (private val activity: Activity, cameraIdRequested: String, protected val expectedWidth: Int, protected val expectedHeight: Int, protected val fps: Int) {
    /**
     * True from the moment a session is requested, not from when it is configured; removeSurface
     * and close() clear it so that a later tryStartCapture builds a new session.
     */
    public var started: Boolean = false
    /**
     * Same string as the companion's TAG, read through logTag, which the nested callbacks extend
     * with a suffix.
     */
    protected val TAG: String = logTag

    public companion object {
        private const val TAG = "[PV] [VC]"

        @Throws(CameraAccessException::class)
        public fun getDevices(activity: Activity): Array<String> {
            val cameraManager  = activity.getSystemService(Context.CAMERA_SERVICE) as CameraManager
            return cameraManager.cameraIdList
        }

        @Throws(CameraAccessException::class)
        public fun getDeviceFacing(activity: Activity, cameraId: String): Int {
            var facing = -1
            try {
                val cameraManager = activity.getSystemService(Context.CAMERA_SERVICE) as CameraManager
                val cameraCharacteristics = cameraManager.getCameraCharacteristics(cameraId)
                facing = cameraCharacteristics?.get(CameraCharacteristics.LENS_FACING)!!
            } catch (e: RuntimeException) {
                Log.i(logTag, "Camera.getDeviceFacing Exception: ${e}")
            }
            return facing;
        }

        protected val logTag
            get() = TAG
    }

    /**
     * Replaced in init when the requested id is empty; start() opens whichever id ends up here.
     */
    protected var cameraId: String = cameraIdRequested
    /**
     * Every SurfaceTexture output size the camera reports; it stays empty if init cannot read
     * them.
     */
    public var videoSizes: Array<Size> = arrayOf()
        private set

    /**
     * Chosen in init as the size with the closest width; it stays 0x0 when no sizes were read.
     */
    public var videoSize: Size = Size(0, 0)
        private set

    public var sensorSize: Size = Size(0,0)
        private set

    private var cameraDevice: CameraDevice? = null
    private var cameraCaptureSession: CameraCaptureSession? = null
    private var captureRequestBuilder: CaptureRequest.Builder? = null
    /**
     * One permit: start() takes it before openCamera and a CameraStateCallback returns it, so
     * close() cannot proceed while an open is in flight, waiting at most 2500 ms.
     */
    private val cameraOpenCloseLock: Semaphore = Semaphore(1)

    private var serviceHandlerThread: HandlerThread? = null
    private var serviceHandler: Handler? = null
    /**
     * Runs the capture session callbacks and the repeating request; it is created in init, and
     * only stopBackgroundThread tears it down.
     */
    private var backgroundThread: HandlerThread? = null
    private var backgroundHandler: Handler? = null

    /**
     * Keyed by the owner that registered the surface, so each owner contributes one surface;
     * capture needs two entries.
     */
    private val surfaces: MutableMap<Any, Surface> = mutableMapOf()
    private var nativeTextureId: Int = 0

    public var permissionGranted: Boolean = false

    public interface OnReadyCallback {
        public fun onReady(camera: Camera)
    }

    /**
     * Runs before start(); the background thread must exist before any session is created, because
     * tryStartCapture passes its handler.
     */
    init {
        Log.d(TAG, "Init, expected: ${expectedWidth}x${expectedHeight}")

        val cameraManager = activity.getSystemService(Context.CAMERA_SERVICE) as CameraManager;

        try {
            val deviceCount = cameraManager.cameraIdList.size
            // An empty request picks the second listed camera when there are two or more, else the
            // first; an empty list makes the index throw.
            this.cameraId = if (cameraIdRequested == "") cameraManager.cameraIdList[if (deviceCount>1) 1 else 0] else cameraIdRequested

            val characteristics = cameraManager.getCameraCharacteristics(this.cameraId)
            // The !! turns a missing stream configuration map into a NullPointerException, not the
            // CameraAccessException caught below.
            val streamConfigurationMap = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP)!!
            val sensorRect = characteristics.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE)!!
            this.sensorSize = Size(sensorRect.width(), sensorRect.height())

            this.videoSizes = streamConfigurationMap.getOutputSizes(SurfaceTexture::class.java)
            Log.d(TAG, "Sensor rect: ${sensorRect}")
            Log.d(TAG, "Camera supported sizes: ${videoSizes.joinToString()}")

            val formats = streamConfigurationMap.outputFormats;
            Log.d(TAG, "Camera supported image/pixels fotmats: ${formats.joinToString()}")

            // -1 marks that no size has been seen yet, since a squared difference is never
            // negative.
            var minDiff: Long = -1
            this.videoSize = Size(0, 0)
            for (size in this.videoSizes) {
                // Only the width is compared, by squared difference, and the strict > keeps the
                // first of tied sizes. Expected 1280 against 1920x1080, 1280x720 and 640x480 gives
                // 409600, 0 and 409600, so 1280x720 is chosen.
                val diffLen = (expectedWidth - size.width).toLong()
                // Squared as Long: a width gap of 50000 squares to 2.5e9, past the Int maximum.
                val diff = diffLen * diffLen
                if (minDiff < 0 || minDiff > diff) {
                    minDiff = diff;
                    this.videoSize = size
                }
            }
            Log.i(TAG, "Setting video size from expected ${expectedWidth} => ${videoSize}");

        } catch (e: CameraAccessException) {
            Log.i(TAG, "Cannot access the camera.")
            Toast.makeText(activity, "Cannot access the camera.", Toast.LENGTH_LONG).show()
        }

        // Started even when reading the camera failed, so every instance owns a background thread
        // until stopBackgroundThread.
        startBackgroundThread()
    }

    @Synchronized
    fun clearSurfaces(){
        Log.d(TAG, "clearSurfaces")
        surfaces.values.forEach { it.release() }
        surfaces.clear()
    }

    @Synchronized
    fun addSurface(obj: Any, s: Surface){
        // A second surface under the same key releases the earlier one, so each owner holds at
        // most one surface. The same surface again, as a resized SurfaceView hands over, is kept.
        if (surfaces[obj] !== s) this.removeSurface(obj)
        Log.d(TAG, "addSurface  ...] %s %s %s %s %s".format(obj.hashCode(), s.hashCode(), obj, s, s.isValid))
        surfaces[obj] = s
        // Starts capture at once if the device is already open and this makes a second surface.
        tryStartCapture();
    }

    @Synchronized
    fun removeSurface(obj: Any){
        // An owner with no surface does nothing: nothing is released and started is kept.
        val surface = surfaces[obj];
        Log.d(TAG, "removeSurface  ...] %s %s %s %s %s".format(obj.hashCode(), surface?.hashCode() ?: 0, obj, surface, surface?.isValid ?: false))
        if (surface != null ) {
            surfaces.remove(obj)
            // The map owns its surfaces: removal releases them, and the next capture session is
            // built without this one.
            surface.release()
            // Clearing started lets the next addSurface or onOpened request a fresh session; the
            // current session is not closed here.
            started = false
        }
    }

    /**
     * Runs at most one session setup until close() or a surface change: it needs an open device,
     * no earlier start, and two or more surfaces.
     */
    fun tryStartCapture() {
        if (this.cameraDevice == null) {
            Log.i(TAG, "skip startCapture(), cameraDevice is null")
            return
        }
        if (started) {
            Log.i(TAG, "skip startCapture(), already started")
            return
        }
        if (surfaces.size < 2) {
            Log.i(TAG, "skip startCapture(), surfaces count=${surfaces.size}")
            return
        }
        Log.i(TAG, "startCapture(), surfaces count=${surfaces.size}")
        try {
            listSurfaces()
            Log.i(TAG, "startCapture(): createCaptureRequest()")
            // setCameraRequest later adds the control mode and frame duration to this same
            // builder, once the session exists.
            this.captureRequestBuilder = this.cameraDevice!!.createCaptureRequest(CameraDevice.TEMPLATE_RECORD)
            for (surface in surfaces.values) {
                this.captureRequestBuilder!!.addTarget(surface)
            }
            Log.i(TAG, "startCapture(): createCaptureSession()")
            // Session callbacks run on the background handler, so onConfigured arrives on that
            // thread after this call returns.
            this.cameraDevice!!.createCaptureSession(surfaces.values.toList(), CaptureStateCallback(this), this.backgroundHandler)
            // Set as soon as the session is requested, so a surface added before onConfigured does
            // not request a second one.
            started = true
        } catch (e: CameraAccessException) {
            Log.e(TAG, String.format("CameraAccessException in startCapture: %s", e.message))
        } catch (e: IOException) {
            Log.e(TAG, String.format("IOException in startCapture: %s", e.message))
        }
    }

    fun listSurfaces(){
        for (entry in this.surfaces.entries) {
            Log.d(TAG, String.format("surface: %s/%s = %s/%s %s", entry.key, entry.key.hashCode(), entry.value, entry.value.hashCode(), entry.value.isValid))
        }
    }

    /**
     * Called from onConfigured while it holds the camera's monitor. It needs the builder from
     * tryStartCapture and the session just stored; the !! throw a NullPointerException if either
     * is missing.
     */
    fun setCameraRequest() {
        if (this.cameraDevice == null) {
            return
        }
        try {
            listSurfaces()
            this.captureRequestBuilder!!.set(CaptureRequest.CONTROL_MODE, CameraMetadata.CONTROL_MODE_AUTO)
            // Frame duration in nanoseconds: fps 30 gives 1000000000 / 30 = 33333333 ns. fps must
            // be positive, because 0 divides by zero and ArithmeticException is not among the
            // exceptions caught.
            this.captureRequestBuilder!!.set(CaptureRequest.SENSOR_FRAME_DURATION, 1000000000L / fps)

            // Repeats with no capture listener, on the background handler, until the session
            // closes or a new request replaces it.
            this.cameraCaptureSession!!.setRepeatingRequest(this.captureRequestBuilder!!.build(), null, backgroundHandler)
        } catch (e: CameraAccessException) {
            Log.e(TAG, e.toString())
            e.printStackTrace()
        } catch (e: IllegalArgumentException) {
            Log.e(TAG, e.toString())
            e.printStackTrace()
        }
    }

    /**
     * Of the four overrides, only onConfigured acts: it stores the session and starts the
     * repeating request, while the others only log.
     */
    class CaptureStateCallback(val camera: Camera) : CameraCaptureSession.StateCallback() {
        private val TAG: String = logTag  + " CaptureStateCallback"

        override fun onActive(session: CameraCaptureSession) {
            Log.i(TAG, "onActive")
        }

        override fun onConfigured(session: CameraCaptureSession) {
            // Locks the same monitor as addSurface and removeSurface, so the surface map and
            // builder do not change while the request is set up.
            synchronized(camera) {
                camera.cameraCaptureSession = session
                Log.i(TAG, "onConfigured")
                camera.setCameraRequest()
            }
        }

        override fun onConfigureFailed(session: CameraCaptureSession) {
            Log.e(TAG, "Camera configuration failed")
        }

        override fun onClosed(session: CameraCaptureSession) {
            Log.i(TAG, "onclosed")
        }
    }

    /**
     * onOpened, onDisconnected and onError release the permit taken in start(), so close() can
     * take it after opening settles.
     */
    class CameraStateCallback(val camera: Camera) : CameraDevice.StateCallback() {
        private val TAG: String = logTag  + " CameraStateCallback"
        override fun onOpened(cameraDevice: CameraDevice) {
            Log.i(TAG, "onOpened");
            // Released before taking the monitor, so close() can get the permit even while this
            // thread waits to lock the camera.
            camera.cameraOpenCloseLock.release()
            synchronized(camera) {
                camera.cameraDevice = cameraDevice
                // Starts capture if two surfaces were registered before the device opened.
                camera.tryStartCapture()
            }
        }

        // Closing follows close(), onDisconnected or onError, which have already released the
        // permit.
        override fun onClosed(cameraDevice: CameraDevice) {
            camera.cameraDevice = null;
            Log.i(TAG, "onClosed");
        }

        override fun onDisconnected(cameraDevice: CameraDevice) {
            camera.cameraOpenCloseLock.release()
            synchronized(camera) {
                Log.i(TAG, "onDisconnected");
                // Closing the device leads to onClosed, which clears the field again.
                cameraDevice.close()
                camera.cameraDevice = null
            }
        }

        override fun onError(cameraDevice: CameraDevice, error: Int) {
            camera.cameraOpenCloseLock.release()
            synchronized(camera) {
                Log.i(TAG, String.format("onError %s", error));
                cameraDevice.close()
                camera.cameraDevice = null
            }
        }
    }

    /**
     * Opens cameraId with a null handler, so the device callbacks use the calling thread's looper,
     * and that thread must have one. It returns without opening while the activity is finishing,
     * and throws RuntimeException if the permit is not free within 2500 ms, as when a second
     * start() comes before the first open settles.
     */
    public open fun start() {
        Log.i(TAG, "camera starting...");
        // Quits any earlier service thread before replacing it, so repeated start() calls do not
        // leave threads running.
        serviceHandlerThread?.quitSafely()
        serviceHandlerThread = HandlerThread(TAG + " service handler")
        serviceHandlerThread!!.start()
        serviceHandler = Handler(serviceHandlerThread!!.looper)

        if (activity.isFinishing) {
            Log.i(TAG, "Waiting for activity...");
            return;
        }

        val cameraManager = activity.getSystemService(Context.CAMERA_SERVICE) as CameraManager

        try {
            if (!cameraOpenCloseLock.tryAcquire(2500, TimeUnit.MILLISECONDS)) {
                throw RuntimeException("open(): Time out waiting to lock camera starting.")
            }
            cameraManager.openCamera(cameraId, CameraStateCallback(this), null)
        } catch (e: CameraAccessException) {
            throw e
        }

    }

    /**
     * Waits up to 2500 ms for a pending open to settle. It then closes the session before the
     * device and clears started, so the next open starts capture afresh; registered surfaces stay.
     * A timeout throws RuntimeException and closes nothing.
     */
    public open fun close() {
        Log.i(TAG, "closing...");
        var locked = false
        try {
            if (!cameraOpenCloseLock.tryAcquire(2500, TimeUnit.MILLISECONDS)) {
                throw RuntimeException("close(): Time out waiting to lock camera starting.")
            }
            // Records that this call owns the permit, so finally releases only a permit it took; a
            // release after a timed-out acquire would raise the count above one.
            locked = true
            if (this.cameraCaptureSession != null) {
                this.cameraCaptureSession!!.close()
                this.cameraCaptureSession = null
                Log.i(TAG, "cameraCaptureSession released");
            }
            started = false
            if (this.cameraDevice != null) {
                this.cameraDevice!!.close()
                this.cameraDevice = null
                Log.i(TAG, "cameraDevice closed");
            }
        } catch (e: InterruptedException) {
            throw RuntimeException("Interrupted while trying to lock camera closing.", e)
        } finally {
            if (locked) cameraOpenCloseLock.release()
        }
    }

    fun startBackgroundThread() {
        // A second call would replace these fields without stopping the earlier thread.
        backgroundThread = HandlerThread("CameraBackground")
        backgroundThread!!.start()
        backgroundHandler = Handler(backgroundThread!!.looper)
        Log.i(TAG, "background thread started")
    }

    fun stopBackgroundThread() {
        // quitSafely lets queued messages run before the looper stops, and join waits for the
        // thread to end, so no session callback runs after this returns. An interrupt leaves the
        // fields set.
        if (backgroundThread != null) {
           backgroundThread?.quitSafely()
        }
        try {
            if (backgroundThread != null) {
                backgroundThread?.join()
            }
            backgroundThread = null
            backgroundHandler = null
            Log.i(TAG, "background thread stopped")
        } catch (e: InterruptedException) {
            Log.e(TAG, String.format("Exception in stopBackgroundThread: %s", e))
            e.printStackTrace()
        }
    }

    /**
     * Builds a preview matrix for the display rotation, with the buffer rect taking the video size
     * with width and height swapped. For ROTATION_90 and ROTATION_270, the buffer is centred on
     * the view and the view is mapped onto it, then scaled and rotated by 90 * (rotation - 2): -90
     * degrees for ROTATION_90 (1), 90 for ROTATION_270 (3). ROTATION_180 only rotates by 180, and
     * ROTATION_0 leaves the identity.
     */
    private fun configureTransform(viewWidth: Int, viewHeight: Int) {
        //  Fit preview
        val rotation = activity.windowManager.defaultDisplay.rotation
        val matrix = Matrix()
        val viewRect = RectF(0f, 0f, viewWidth.toFloat(), viewHeight.toFloat())
        val bufferRect = RectF(0f, 0f, videoSize.height.toFloat(), videoSize.width.toFloat())
        val centerX = viewRect.centerX()
        val centerY = viewRect.centerY()

        if (Surface.ROTATION_90 == rotation || Surface.ROTATION_270 == rotation) {
            bufferRect.offset(centerX - bufferRect.centerX(), centerY - bufferRect.centerY())
            matrix .setRectToRect(viewRect, bufferRect, Matrix.ScaleToFit.FILL)
            // The larger ratio covers the view: a 1080x1920 view with 1280x720 video gives
            // 1920/720 = 2.67 against 1080/1280 = 0.84, so the scale is 2.67.
            val scale = Math.max(
                viewHeight.toFloat() / this.videoSize.height,
                viewWidth.toFloat() / this.videoSize.width)
            matrix.postScale(scale, scale, centerX, centerY)
            matrix.postRotate((90 * (rotation - 2)).toFloat(), centerX, centerY)
        } else if (Surface.ROTATION_180 == rotation) {
            matrix.postRotate(180f, centerX, centerY)
        }
    }

}
