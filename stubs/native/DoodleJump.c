/*
 * Stand-in for the game's native library libDoodleJump.so (the game's core: drawing, rules,
 * servers), which is not part of this project. It holds every native method of the built Java
 * classes and does none of the game's work: each call answers 0 or false, and the licence check
 * Util.plca always answers false. Each call is printed, one line, to standard output, or appended
 * to the file named by the environment variable DJ_NATIVE_LOG when that is set, so a run shows
 * what went to native code.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>

static void trace(const char *format, ...) __attribute__((format(printf, 1, 2)));

#include <stdarg.h>
static void trace(const char *format, ...)
{
    const char *path = getenv("DJ_NATIVE_LOG");
    FILE *out = path ? fopen(path, "a") : stdout;
    if (!out) return;
    va_list args;
    va_start(args, format);
    fputs("native: ", out);
    vfprintf(out, format, args);
    fputc('\n', out);
    va_end(args);
    if (path) fclose(out); else fflush(out);
}

#define NC(name) Java_com_ixmedex_doodlejumpandroid_NotificationCenter_##name

JNIEXPORT jint JNICALL NC(sendMessageNative)(JNIEnv *env, jclass cls, jint eventType, jobject data, jint senderId, jint targetId)
{
    trace("sendMessageNative %d %s %d %d", eventType, data ? "data" : "null", senderId, targetId);
    return 0;
}

JNIEXPORT jint JNICALL NC(runGameLoopNative)(JNIEnv *env, jclass cls, jint touchCount, jfloatArray touches, jint keyCount, jintArray keys)
{
    if (touchCount > 0 || keyCount > 0) {
        jfloat t[4] = {0, 0, 0, 0};
        jint k[2] = {0, 0};
        if (touchCount > 0) (*env)->GetFloatArrayRegion(env, touches, 0, 4, t);
        if (keyCount > 0) (*env)->GetIntArrayRegion(env, keys, 0, 2, k);
        trace("runGameLoopNative touches %d first %g %g %g %g keys %d first %d %d",
              touchCount, t[0], t[1], t[2], t[3], keyCount, k[0], k[1]);
    } else {
        trace("runGameLoopNative touches 0 keys 0");
    }
    return 0;
}

JNIEXPORT void JNICALL NC(initSensors)(JNIEnv *env, jclass cls) { trace("initSensors"); }
JNIEXPORT void JNICALL NC(pauseSensors)(JNIEnv *env, jclass cls) { trace("pauseSensors"); }
JNIEXPORT void JNICALL NC(resumeSensors)(JNIEnv *env, jclass cls) { trace("resumeSensors"); }
JNIEXPORT void JNICALL NC(surfaceChangedSensors)(JNIEnv *env, jclass cls, jint portrait, jfloat ratio)
{
    trace("surfaceChangedSensors %d %g", portrait, ratio);
}
JNIEXPORT void JNICALL NC(updateScheduler)(JNIEnv *env, jclass cls) { }

JNIEXPORT jboolean JNICALL Java_com_ixmedex_doodlejumpandroid_MainApplication_initializeNativeAudio(JNIEnv *env, jclass cls)
{
    trace("initializeNativeAudio");
    return JNI_FALSE;
}

JNIEXPORT void JNICALL Java_com_ixmedex_doodlejumpandroid_MainApplication_setUpBreakpad(JNIEnv *env, jobject self, jstring path)
{
    const char *p = (*env)->GetStringUTFChars(env, path, NULL);
    trace("setUpBreakpad %s", p);
    (*env)->ReleaseStringUTFChars(env, path, p);
}

/* The licence check: no copy is licensed by the native side. */
JNIEXPORT jboolean JNICALL Java_com_ixmedex_doodlejumpandroid_Util_plca(JNIEnv *env, jclass cls)
{
    trace("plca false");
    return JNI_FALSE;
}

JNIEXPORT jboolean JNICALL Java_com_ixmedex_doodlejumpandroid_AdsMediationManager_isAudioMuted(JNIEnv *env, jclass cls)
{
    return JNI_FALSE;
}
