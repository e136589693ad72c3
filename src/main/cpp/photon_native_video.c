/*
 * photon-native-video: the render-event bridge behind NativeCallback.
 *
 * The engine asks for the address of OnRenderEvent and calls it on its render thread as
 * f(eventID) each frame; every registered NativeCallback object then has nativeCallback() run
 * on that thread.
 */
#include <jni.h>
#include <pthread.h>
#include <stdint.h>
#include <stdlib.h>

static JavaVM *javaVM;
static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static jobject *callbacks; /* global references */
static int callbackCount;
static int callbackCapacity;
static jmethodID nativeCallbackMethod;

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved) {
    javaVM = vm;
    return JNI_VERSION_1_6;
}

static void OnRenderEvent(int eventID) {
    JNIEnv *env;
    int attached = 0;
    if ((*javaVM)->GetEnv(javaVM, (void **) &env, JNI_VERSION_1_6) == JNI_EDETACHED) {
        if ((*javaVM)->AttachCurrentThread(javaVM, (void **) &env, NULL) != JNI_OK) {
            return;
        }
        attached = 1;
    }

    /* Local references taken under the lock let a callback register or unregister. */
    pthread_mutex_lock(&lock);
    int count = callbackCount;
    jobject objects[count > 0 ? count : 1];
    for (int i = 0; i < count; i++) {
        objects[i] = (*env)->NewLocalRef(env, callbacks[i]);
    }
    pthread_mutex_unlock(&lock);

    for (int i = 0; i < count; i++) {
        (*env)->CallVoidMethod(env, objects[i], nativeCallbackMethod);
        if ((*env)->ExceptionCheck(env)) {
            (*env)->ExceptionDescribe(env);
        }
        (*env)->DeleteLocalRef(env, objects[i]);
    }

    if (attached) {
        (*javaVM)->DetachCurrentThread(javaVM);
    }
}

JNIEXPORT void JNICALL
Java_com_telbelix_photon_video_NativeCallback_registerNativeCallbackObjJNI(JNIEnv *env, jobject obj) {
    jobject ref = (*env)->NewGlobalRef(env, obj);
    /* Looked up once on the base class; calls through it dispatch to each subclass's override. */
    jmethodID method = (*env)->GetMethodID(env, (*env)->FindClass(env, "com/telbelix/photon/video/NativeCallback"), "nativeCallback", "()V");
    pthread_mutex_lock(&lock);
    nativeCallbackMethod = method;
    if (callbackCount == callbackCapacity) {
        callbackCapacity = callbackCapacity ? callbackCapacity * 2 : 4;
        callbacks = realloc(callbacks, sizeof(jobject) * callbackCapacity);
    }
    callbacks[callbackCount++] = ref;
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL
Java_com_telbelix_photon_video_NativeCallback_unregisterNativeCallbackObjJNI(JNIEnv *env, jobject obj) {
    pthread_mutex_lock(&lock);
    for (int i = 0; i < callbackCount; i++) {
        if ((*env)->IsSameObject(env, callbacks[i], obj)) {
            (*env)->DeleteGlobalRef(env, callbacks[i]);
            callbacks[i] = callbacks[--callbackCount];
            break;
        }
    }
    pthread_mutex_unlock(&lock);
}

JNIEXPORT jlong JNICALL
Java_com_telbelix_photon_video_NativeCallback_getNativeFunctionPointerJNI(JNIEnv *env, jobject obj, jint eventID) {
    return (jlong) (intptr_t) OnRenderEvent;
}
