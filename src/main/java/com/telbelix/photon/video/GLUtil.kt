/*
 * Static OpenGL ES 2.0 helpers: checkGlError turns a pending GL error into a logged
 * RuntimeException, and createTextureObject calls it after each step when making an external OES
 * texture.
 */
package com.telbelix.photon.video

import android.opengl.GLES11Ext
import android.opengl.GLES20
import android.util.Log

class GLUtil {
    companion object {
        /**
         * glGetError returns and clears a single error flag, so only one error is reported per
         * call. For example, error 1282 gives the message "op: glError 0x502".
         */
        fun checkGlError(tag: String, op: String) {
            val error = GLES20.glGetError()
            if (error != GLES20.GL_NO_ERROR) {
                val msg = op + ": glError 0x" + Integer.toHexString(error)
                Log.e(tag, msg)
                throw RuntimeException(msg)
            }
        }

        // Generates a texture name, binds the texture, and sets default filter and wrap modes
        fun createTextureObject(tag: String): Int {
            // Needs a GL context current on the calling thread; the new texture stays bound to
            // GL_TEXTURE_EXTERNAL_OES when the method returns.
            val textures = IntArray(1)
            GLES20.glGenTextures(1, textures, 0)
            checkGlError(tag, "glGenTextures")
            val texId = textures[0]
            GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, texId)

            checkGlError(tag, "glBindTexture $texId")

            // External textures have no mipmaps, so the minification filter is NEAREST without a
            // mipmap mode and both axes clamp to the edge.
            GLES20.glTexParameterf(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_NEAREST.toFloat())
            GLES20.glTexParameterf(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR.toFloat())
            GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE)
            GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE)
            checkGlError(tag, "glTexParameter")
            return texId
        }

    }
}
