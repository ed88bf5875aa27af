/*
 * Stand-in for the native raw thumbnail extractor behind
 * com.belmedex.libfilepicker.backend.ThumbnailLoader: it hands the work to
 * LibRaw's C API (Debian's libraw-dev).
 */

#include <jni.h>
#include <stdint.h>
#include <libraw/libraw.h>

/**
 * Throws a new exception of the given class through its no-argument constructor
 * (the ThumbnailLoader exceptions have no String constructor).
 */
static void throwNew(JNIEnv *env, const char *className)
{
    jclass cls = (*env)->FindClass(env, className);
    if (cls == NULL)
        return;
    jmethodID init = (*env)->GetMethodID(env, cls, "<init>", "()V");
    if (init == NULL)
        return;
    jobject ex = (*env)->NewObject(env, cls, init);
    if (ex != NULL)
        (*env)->Throw(env, (jthrowable)ex);
}

/**
 * Maps LibRaw's sizes.flip to the EXIF orientation value.
 */
static int flipToOrientation(int flip)
{
    switch (flip) {
        case 3: return 3; // rotate 180
        case 5: return 8; // rotate 270
        case 6: return 6; // rotate 90
        default: return 1; // normal
    }
}

JNIEXPORT jlong JNICALL
Java_com_belmedex_libfilepicker_backend_ThumbnailLoader_createProcessor(JNIEnv *env, jclass cls)
{
    return (jlong)(intptr_t)libraw_init(0);
}

JNIEXPORT void JNICALL
Java_com_belmedex_libfilepicker_backend_ThumbnailLoader_destroyProcessor(JNIEnv *env, jclass cls, jlong pointer)
{
    libraw_close((libraw_data_t *)(intptr_t)pointer);
}

JNIEXPORT jobject JNICALL
Java_com_belmedex_libfilepicker_backend_ThumbnailLoader_extractThumbnail(JNIEnv *env, jclass cls, jlong pointer, jstring fileName)
{
    libraw_data_t *raw = (libraw_data_t *)(intptr_t)pointer;

    const char *path = (*env)->GetStringUTFChars(env, fileName, NULL);
    if (path == NULL)
        return NULL;
    int ret = libraw_open_file(raw, path);
    (*env)->ReleaseStringUTFChars(env, fileName, path);

    if (ret != LIBRAW_SUCCESS) {
        libraw_recycle(raw);
        throwNew(env, "com/belmedex/libfilepicker/backend/ThumbnailLoader$RawNotSupportedException");
        return NULL;
    }

    libraw_processed_image_t *thumb = NULL;
    if (libraw_unpack_thumb(raw) == LIBRAW_SUCCESS)
        thumb = libraw_dcraw_make_mem_thumb(raw, &ret);

    if (thumb == NULL) {
        libraw_recycle(raw);
        throwNew(env, "com/belmedex/libfilepicker/backend/ThumbnailLoader$ThumbLoadException");
        return NULL;
    }

    int orientation = flipToOrientation(raw->sizes.flip);
    libraw_recycle(raw);

    jobject data = NULL;
    jclass dataCls = (*env)->FindClass(env, "com/belmedex/libfilepicker/backend/ThumbnailLoader$ThumbnailData");
    jmethodID init = dataCls ? (*env)->GetMethodID(env, dataCls, "<init>", "()V") : NULL;
    jbyteArray bytes = init ? (*env)->NewByteArray(env, (jsize)thumb->data_size) : NULL;

    if (bytes != NULL) {
        (*env)->SetByteArrayRegion(env, bytes, 0, (jsize)thumb->data_size, (const jbyte *)thumb->data);
        data = (*env)->NewObject(env, dataCls, init);
    }
    if (data != NULL) {
        // JPEG: only the bytes count; bitmap: RGB bytes with width and height.
        (*env)->SetBooleanField(env, data, (*env)->GetFieldID(env, dataCls, "isJpeg", "Z"), thumb->type == LIBRAW_IMAGE_JPEG);
        (*env)->SetIntField(env, data, (*env)->GetFieldID(env, dataCls, "width", "I"), thumb->width);
        (*env)->SetIntField(env, data, (*env)->GetFieldID(env, dataCls, "height", "I"), thumb->height);
        (*env)->SetIntField(env, data, (*env)->GetFieldID(env, dataCls, "orientation", "I"), orientation);
        (*env)->SetObjectField(env, data, (*env)->GetFieldID(env, dataCls, "thumbData", "[B"), bytes);
    }

    libraw_dcraw_clear_mem(thumb);
    return data;
}
