/*
 * Loads the photon-native-video library when the class is initialized and declares JNI calls that
 * register this object and return native function pointers by event id.
 */
package com.telbelix.photon.video

open class NativeCallback
{
    companion object {
        init {
            System.loadLibrary("photon-native-video")
        }
    }

    external fun registerNativeCallbackObjJNI ()
    external fun unregisterNativeCallbackObjJNI ()
    private external fun getNativeFunctionPointerJNI (eventID: Int): Long

    open fun nativeCallback () { }

    fun getNativeFunctionPointer (eventID: Int): Long {
        return getNativeFunctionPointerJNI(eventID)
    }
}
