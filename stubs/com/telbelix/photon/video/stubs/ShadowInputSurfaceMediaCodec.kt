// Stand-in for the device's encoder input surface: Robolectric's MediaCodec returns null from
// createInputSurface(). This shadow gives each configured encoder a Surface and leaves everything
// else to ShadowMediaCodec. Registered for every test through robolectric.properties.
package com.telbelix.photon.video.stubs

import android.graphics.SurfaceTexture
import android.media.MediaCodec
import android.view.Surface
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowMediaCodec

@Implements(MediaCodec::class)
class ShadowInputSurfaceMediaCodec : ShadowMediaCodec() {
    /**
     * Returns a new Surface on every call whatever state the codec is in, unlike MediaCodec, which
     * throws IllegalStateException unless it is called after configure() and before start().
     */
    @Implementation
    protected fun createInputSurface(): Surface = Surface(SurfaceTexture(0))
}
