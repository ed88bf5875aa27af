/*
 * Stand-in for the JNI bridge (libraw2dng-jni) between ConverterService's native methods
 * and the stand-in conversion engine libraw2dng (raw2dng.c).
 */

#include <jni.h>
#include <stddef.h>
#include "raw2dng.h"

//! the object and method registered by registerListener, receiving progress messages
static jobject listener = NULL;
static jmethodID listenerMethod = NULL;

static void throwException(JNIEnv *env, const char *message)
{
    jclass cls = (*env)->FindClass(env, "java/lang/Exception");
    if (cls != NULL)
        (*env)->ThrowNew(env, cls, message);
}

/**
 * Engine progress callback: context is the JNIEnv of the running conversion call.
 */
static void onProgress(const char *message, void *context)
{
    JNIEnv *env = (JNIEnv *)context;
    if (listener == NULL || (*env)->ExceptionCheck(env))
        return;
    jstring msg = (*env)->NewStringUTF(env, message);
    if (msg == NULL)
        return;
    (*env)->CallVoidMethod(env, listener, listenerMethod, msg);
    (*env)->DeleteLocalRef(env, msg);
}

JNIEXPORT void JNICALL
Java_com_belmedex_raw2dng_ConverterService_registerListener(JNIEnv *env, jobject thiz, jstring functionName)
{
    const char *name = (*env)->GetStringUTFChars(env, functionName, NULL);
    if (name == NULL)
        return;
    jclass cls = (*env)->GetObjectClass(env, thiz);
    jmethodID method = (*env)->GetMethodID(env, cls, name, "(Ljava/lang/String;)V");
    (*env)->ReleaseStringUTFChars(env, functionName, name);

    if (method == NULL) {
        // NoSuchMethodError is an Error; the caller catches Exception.
        (*env)->ExceptionClear(env);
        throwException(env, "listener method not found");
        return;
    }

    if (listener != NULL)
        (*env)->DeleteGlobalRef(env, listener);
    listener = (*env)->NewGlobalRef(env, thiz);
    listenerMethod = method;
}

JNIEXPORT void JNICALL
Java_com_belmedex_raw2dng_ConverterService_deRegisterListener(JNIEnv *env, jobject thiz)
{
    if (listener != NULL)
        (*env)->DeleteGlobalRef(env, listener);
    listener = NULL;
    listenerMethod = NULL;
}

/**
 * Runs one engine conversion with the Java strings and throws java.lang.Exception with
 * the engine's message on failure.
 */
static void convert(JNIEnv *env, jstring infile, jstring outfile, jstring dcp, int format, jboolean includeOriginal)
{
    const char *in = (*env)->GetStringUTFChars(env, infile, NULL);
    const char *out = (*env)->GetStringUTFChars(env, outfile, NULL);
    const char *dcpPath = (*env)->GetStringUTFChars(env, dcp, NULL);
    const char *err;

    if (format == 0)
        err = raw2dng_convert(in, out, dcpPath, includeOriginal, onProgress, env);
    else if (format == 1)
        err = raw2tiff_convert(in, out, dcpPath, onProgress, env);
    else
        err = raw2jpeg_convert(in, out, dcpPath, onProgress, env);

    (*env)->ReleaseStringUTFChars(env, infile, in);
    (*env)->ReleaseStringUTFChars(env, outfile, out);
    (*env)->ReleaseStringUTFChars(env, dcp, dcpPath);

    if (err != NULL && !(*env)->ExceptionCheck(env))
        throwException(env, err);
}

JNIEXPORT void JNICALL
Java_com_belmedex_raw2dng_ConverterService_raw2dng(JNIEnv *env, jobject thiz, jstring infile, jstring outfile, jstring dcp, jboolean includeOriginal)
{
    convert(env, infile, outfile, dcp, 0, includeOriginal);
}

JNIEXPORT void JNICALL
Java_com_belmedex_raw2dng_ConverterService_raw2tiff(JNIEnv *env, jobject thiz, jstring infile, jstring outfile, jstring dcp)
{
    convert(env, infile, outfile, dcp, 1, JNI_FALSE);
}

JNIEXPORT void JNICALL
Java_com_belmedex_raw2dng_ConverterService_raw2jpeg(JNIEnv *env, jobject thiz, jstring infile, jstring outfile, jstring dcp)
{
    convert(env, infile, outfile, dcp, 2, JNI_FALSE);
}
