/*
 * Wraps an Android MediaCodec video encoder whose frames arrive through an input Surface. start
 * closes any earlier session, looks up the codec name in MimeTypes and builds the MediaFormat. It
 * then creates and configures the codec, makes the input surface and starts the codec, in the
 * order MediaCodec requires. Encoded output arrives asynchronously in CodecCallback, which copies
 * each buffer and hands it to the caller's DataCallback. start and close are synchronized on the
 * instance and share the codec and surface fields.
 */
package com.telbelix.photon.video

import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaCodecList
import android.media.MediaFormat
import android.os.Build
import android.util.Log
import android.view.Surface
import java.io.IOException

class Encoder {

    private val TAG = "[PV] [VE]"
    /**
     * Null while no session is open; set by start and released and nulled by close.
     */
    private var codec: MediaCodec? = null
    /**
     * Surface the caller renders frames into; null until start succeeds and again after close.
     */
    var surface: Surface? = null
        private set

    /**
     * bufferflags carries MediaCodec.BufferInfo flags such as key frame or codec config.
     */
    fun interface DataCallback {
        fun onData(buf: ArrayObj, bufferflags: Int)
    }

    class ArrayObj(val buffer: ByteArray)

    /**
     * Registered before configure, so the codec runs in asynchronous mode and delivers output
     * through these overrides.
     */
    internal class CodecCallback(val pushCallback: DataCallback)
        : MediaCodec.Callback()
    {
        private val TAG = "[PV] [VE] Callback"

        /**
         * Input comes from the surface, so no input buffers need filling.
         */
        override fun onInputBufferAvailable (codec: MediaCodec, index: Int) { }
        override fun onOutputBufferAvailable (codec: MediaCodec, index: Int, info: MediaCodec.BufferInfo) {
            try {
                val buf = codec.getOutputBuffer(index)!!
                // rewind sets position to 0, so the copy covers the buffer from index 0 to its
                // limit.
                buf.rewind()
                val buffer = ByteArray(buf.remaining())
                buf.get(buffer)

                pushCallback.onData(ArrayObj(buffer), info.flags)
                // The data was already copied, so the buffer can go back to the codec; false
                // because there is no output surface to render to.
                codec.releaseOutputBuffer(index, false)

                // Codec config data is logged as two-digit hex bytes, so bytes 1 and 255 print as
                // "01 ff".
                if ((info.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                    Log.i(TAG, "codec config frame ${buffer.size}: ${buffer.asUByteArray().joinToString(" ") { it.toString(16).padStart(2, '0') }}")
                }
            } catch (e: IllegalStateException) {
                // For example, a callback that runs after close released the codec lands here; the
                // buffer is logged and dropped.
                Log.w(TAG, String.format("onOutputBufferAvailable %s", e))
            }
        }
        override fun onError (codec: MediaCodec, e: MediaCodec.CodecException) {
            // Errors are only logged; the codec keeps its state and the caller is not told.
            Log.i(TAG, String.format("onError %s", e.message))
        }
        override fun onOutputFormatChanged (codec: MediaCodec, format: MediaFormat) {
            Log.i(TAG, String.format("onOutputFormatChanged %s", format))
        }
    }

    /**
     * Returns 0 once the codec is started, or 1 if codecName is not in MimeTypes; the IOException
     * from createEncoderByType propagates to the caller.
     */
    @Synchronized
    @Throws(IOException::class)
    fun start (
        codecName: String,
        width: Int,
        height: Int,
        bitRate: Int,
        fps: Int,
        keyFrameInt: Int,
        pushCallback: DataCallback)
    : Int {
        // Releases any previous codec and surface so that a repeated start does not leak them.
        close()

        val (mimeType, adjustFormat) = MimeTypes[codecName] ?: run {
            Log.e(TAG, "Unsupported codec ${codecName}")
            return 1
        }

        val format = MediaFormat.createVideoFormat(mimeType, width, height)
        format.setInteger(MediaFormat.KEY_BIT_RATE, bitRate)
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface)
        format.setInteger(MediaFormat.KEY_FRAME_RATE, fps)
        // Before API 25 the interval must be whole seconds, so keyFrameInt frames are divided by
        // fps: 45/30 gives 1, and 10/30 gives 0, which is raised to 1. The float path gives 1.5
        // for 45/30. An fps of 0 throws ArithmeticException on the integer path.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N_MR1) {
            // integer interval, at least 1
            var intraInt = keyFrameInt / fps
            if (intraInt == 0) intraInt = 1
            format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, intraInt)
            Log.i(TAG,"KEY_I_FRAME_INTERVAL set to $keyFrameInt/$fps = $intraInt(int)")
        } else {
            // fractional interval
            val intraFloat = keyFrameInt.toFloat() / fps.toFloat()
            format.setFloat(MediaFormat.KEY_I_FRAME_INTERVAL, intraFloat)
            Log.i(TAG,"KEY_I_FRAME_INTERVAL set to $keyFrameInt/$fps = $intraFloat(float)")
        }

        // Runs after the common keys are set, so a codec-specific setting can override them.
        adjustFormat(format)
        Log.i(TAG, "format: $format")
        // Only logs each encoder's name, its types and the color formats of its first type; the
        // choice of codec does not depend on it.
        val list = MediaCodecList(MediaCodecList.ALL_CODECS)
        list.codecInfos.forEach {
            if (it.isEncoder) {
                try {
                    val capabilities = it.getCapabilitiesForType(it.supportedTypes[0])
                    Log.i(TAG, "codec: ${it.name} - ${it.supportedTypes.joinToString()} - ${capabilities.colorFormats.joinToString()}")
                } catch (e: IllegalArgumentException) {
                    // getCapabilitiesForType threw, so the color formats are left out of the log
                    // line.
                    Log.i(TAG, "codec: ${it.name} - ${it.supportedTypes.joinToString()}")
                }
            }
        }
        // The platform picks an encoder for the MIME type and throws IOException if there is none.
        codec = MediaCodec.createEncoderByType(mimeType)
        Log.i(TAG, "codec created: ${codec!!.name}")
        codec!!.setCallback(CodecCallback(pushCallback))
        codec!!.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
        // Must be called after configure and before start.
        surface = codec!!.createInputSurface()
        Log.i(TAG, "input surface created")
        codec!!.start()
        Log.i(TAG, "codec configured and started")
        return 0
    }

    /**
     * Releases the input surface and the codec. The fields are nulled, so a second call does
     * nothing.
     */
    @Synchronized
    fun close()
    {
        surface?.let {
            it.release()
            surface = null
            Log.i(TAG, "input surface released")
        }
        codec?.let {
            it.release()
            codec = null
            Log.i(TAG, "codec released")
        }
    }

}
