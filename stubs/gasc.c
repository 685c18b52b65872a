/* Stand-in for the native capture library (libgasc) that the host hands in; it captures nothing.
 * Each native method of ScreenRecorderEntry logs its call through android.util.Log under "gasc". */
#include <jni.h>
#include <stdarg.h>
#include <stdio.h>

static int frames;

static void logf(JNIEnv *env, const char *format, ...) {
    char text[128];
    va_list args;
    va_start(args, format);
    vsnprintf(text, sizeof text, format, args);
    va_end(args);
    jclass log = (*env)->FindClass(env, "android/util/Log");
    jmethodID i = (*env)->GetStaticMethodID(env, log, "i", "(Ljava/lang/String;Ljava/lang/String;)I");
    (*env)->CallStaticIntMethod(env, log, i, (*env)->NewStringUTF(env, "gasc"), (*env)->NewStringUTF(env, text));
}

#define ENTRY(name) Java_com_duowan_asc_ScreenRecorderEntry_##name

JNIEXPORT jboolean JNICALL ENTRY(registerNativeMethods)(JNIEnv *env, jclass entry, jclass clazz) {
    logf(env, "register");
    return JNI_TRUE;
}

JNIEXPORT void JNICALL ENTRY(nativeInit)(JNIEnv *env, jobject self, jstring ascPath, jstring yuvPath,
                                         jint width, jint height, jint format) {
    logf(env, "init %dx%d format %d", width, height, format);
}

JNIEXPORT void JNICALL ENTRY(nativeSetFrameRate)(JNIEnv *env, jobject self, jint rate) {
    logf(env, "frame rate %d", rate);
}

JNIEXPORT jboolean JNICALL ENTRY(nativeStart)(JNIEnv *env, jobject self) {
    frames = 0;
    logf(env, "start");
    return JNI_TRUE;
}

JNIEXPORT void JNICALL ENTRY(update)(JNIEnv *env, jobject self, jint width, jint height, jint orientation) {
    frames++;
    logf(env, "frame %dx%d orientation %d", width, height, orientation);
}

JNIEXPORT void JNICALL ENTRY(nativeStop)(JNIEnv *env, jobject self) {
    logf(env, "stop after %d frames", frames);
}

JNIEXPORT void JNICALL ENTRY(nativeClear)(JNIEnv *env, jobject self) {
    logf(env, "clear");
}

JNIEXPORT void JNICALL ENTRY(nativeSetSurface)(JNIEnv *env, jclass entry, jobject surface) {
    logf(env, surface ? "surface set" : "surface cleared");
}
