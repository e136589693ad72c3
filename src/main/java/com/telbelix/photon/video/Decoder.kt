/*
 * Base for asynchronous MediaCodec video decoders that take encoded frames and render decoded
 * output straight to a Surface. init builds the MediaFormat. A subclass then creates the codec,
 * configures it with a surface and sets started, and only after that does decode feed frames.
 * Input buffer indices flow from the codec's callback thread into inBufQueue, and decode0 takes
 * one per frame. Output buffers are released to the surface as soon as they arrive.
 */
package com.telbelix.photon.video

import android.media.MediaCodec
import android.media.MediaFormat
import android.util.Log
import android.view.Surface
import java.util.LinkedList

open class Decoder {
    protected val TAG = "[PV] [VD]"
    var cnt = 0
    protected var codec: MediaCodec? = null
    protected var format: MediaFormat? = null
    protected var started = false
    private var firstKeyframeDecoded = false
    protected var surface: Surface? = null
    protected val inBufQueue = LinkedList<Int>()
        @Synchronized get

    /**
     * Returns the MIME type for codecName, or null when MimeTypes has no entry for it. The stored
     * format is what subclasses later pass to configure.
     */
    fun init(codecName: String, width: Int, height: Int): String? {
        Log.i(TAG, String.format("open() %s, mode: %s", codecName, "async"))


        val mimeType = MimeTypes[codecName]
        if (mimeType == null) {
            Log.e(TAG, "Unsupported codec $codecName")
            return null
        }

        format = MediaFormat.createVideoFormat(mimeType.first, width, height)
        Log.i(TAG, "format: $format")
        return mimeType.first
    }

    @Synchronized
    fun decode(buf: ByteArray, offset: Int, length: Int, flags: Int) {
        // Only the bit with value 2 is tested. A frame with flags 3 or 2 counts as a keyframe, and
        // one with flags 1 or 0 does not.
        val keyframe = (flags and 2) != 0
        if (!started) {
            return
        }

        if (!firstKeyframeDecoded) {
            if (!keyframe) {
                return
            }
            // the first frame to decode must be a keyframe
            firstKeyframeDecoded = decode0(buf, offset, length)
        } else {
            decode0(buf, offset, length)
        }
    }

    private fun decode0(buf: ByteArray, offset: Int, length: Int): Boolean {
        // The first four frames are logged with at most 20 leading bytes in hex. A 50-byte frame
        // logs 20 bytes, while an 8-byte frame logs all 8.
        if (cnt < 4) {
            Log.i(
                TAG,
                "decode0: ${cnt++} $length: " + buf.copyOfRange(
                    offset,
                    offset + (if (length < 20) length else 20)
                ).joinToString(" ") { it.toUByte().toString(16).padStart(2, '0') })
        }


        // Taking an index transfers its ownership. An empty queue yields -1, so the frame is
        // dropped and false is returned. If that happens to the first keyframe, decoding waits for
        // the next keyframe.
        val idx = synchronized(inBufQueue) { inBufQueue.poll() } ?: -1
        val decoded = idx >= 0


        if (idx >= 0) {
            val inputBuffer = codec!!.getInputBuffer(idx)!!
            inputBuffer.clear()
            inputBuffer.put(buf, offset, length)


            // Once queued, the index belongs to the codec again and comes back through
            // onInputBufferAvailable when it is free.
            codec!!.queueInputBuffer(idx, 0, length, 0, 0)
        } else {
            Log.w(TAG, "decode0: codec input buffer is not available")
        }
        return decoded
    }

    @Synchronized
    open fun close() {
        // Cleared first, under the lock decode holds, so decode stops touching the codec before it
        // is released.
        started = false

        codec?.release()
        codec = null
        Log.i(TAG, "close(): codec released")

        surface?.release()
        surface = null
        Log.i(TAG, "close(): output surface released")
    }

    interface OnReadyCallback {
        fun onReady()
    }

    /**
     * Runs on the codec's callback thread and shares the queue object with Decoder, which is why
     * both sides lock that list.
     */
    protected class CodecCallback(val inBufQueue: LinkedList<Int>) : MediaCodec.Callback() {
        private val TAG = "[PV] [VD] Callback"
        override fun onInputBufferAvailable(codec: MediaCodec, index: Int) {
            // push adds at the head and poll in decode0 takes from the head, so the newest free
            // index is used first. After 0, 1 and 2 arrive, the next frame gets 2.
            synchronized(inBufQueue) { inBufQueue.push(index) }
        }

        override fun onOutputBufferAvailable(
            codec: MediaCodec,
            index: Int,
            info: MediaCodec.BufferInfo
        ) {
            try {
                // Each decoded frame is rendered as soon as it is ready, with no pacing by
                // timestamp. An IllegalStateException, which MediaCodec throws once it is no
                // longer executing, is only logged.
                codec.releaseOutputBuffer(
                    index,
                    true
                ) // true makes it render to the Surface provided in configure()
            } catch (ex: IllegalStateException) {
                Log.w(TAG, ex.toString())
            }
        }

        override fun onOutputFormatChanged(codec: MediaCodec, format: MediaFormat) {
            Log.i(TAG, String.format("onOutputFormatChanged %s", format))
        }

        override fun onError(codec: MediaCodec, e: MediaCodec.CodecException) {
            Log.i(TAG, String.format("onError %s", e.message))
        }
    }
}
