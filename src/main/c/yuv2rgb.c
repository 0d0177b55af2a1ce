/*
 * libyuv2rgb: NativePlayer.i420ToRgba, the I420 to RGBA conversion used for photos.
 * Output bytes are R, G, B, A per pixel, the order Bitmap.copyPixelsFromBuffer expects for
 * ARGB_8888 on Android. Hosts whose bitmaps keep another byte order (a JVM test runtime on x86
 * stores B, G, R, A) are detected once by a probe bitmap, so the photo's colours stay right.
 * BT.601 limited range, integer arithmetic.
 */
#include <jni.h>
#include <stdint.h>
#include <string.h>

/* Byte offsets of R, G, B and A in a pixel; probed on first use. */
static int offsets[4] = {0, 1, 2, 3};
static volatile int offsets_probed = 0;

/*
 * Writes the opaque colour 0xFF102030 into a 1x1 ARGB_8888 Bitmap, copies it out with
 * copyPixelsToBuffer and finds where each channel landed. Any failure keeps R, G, B, A.
 */
static void probe_offsets(JNIEnv *env) {
    jclass bitmapClass = (*env)->FindClass(env, "android/graphics/Bitmap");
    jclass configClass = (*env)->FindClass(env, "android/graphics/Bitmap$Config");
    jclass bufferClass = (*env)->FindClass(env, "java/nio/ByteBuffer");
    if (bitmapClass == NULL || configClass == NULL || bufferClass == NULL) goto fail;
    jfieldID argbField = (*env)->GetStaticFieldID(env, configClass, "ARGB_8888", "Landroid/graphics/Bitmap$Config;");
    jmethodID create = (*env)->GetStaticMethodID(env, bitmapClass, "createBitmap",
                                                 "(IILandroid/graphics/Bitmap$Config;)Landroid/graphics/Bitmap;");
    jmethodID setPixel = (*env)->GetMethodID(env, bitmapClass, "setPixel", "(III)V");
    jmethodID copyOut = (*env)->GetMethodID(env, bitmapClass, "copyPixelsToBuffer", "(Ljava/nio/Buffer;)V");
    jmethodID recycle = (*env)->GetMethodID(env, bitmapClass, "recycle", "()V");
    jmethodID allocate = (*env)->GetStaticMethodID(env, bufferClass, "allocate", "(I)Ljava/nio/ByteBuffer;");
    jmethodID array = (*env)->GetMethodID(env, bufferClass, "array", "()[B");
    if (argbField == NULL || create == NULL || setPixel == NULL || copyOut == NULL || recycle == NULL
        || allocate == NULL || array == NULL) goto fail;
    jobject config = (*env)->GetStaticObjectField(env, configClass, argbField);
    jobject bitmap = (*env)->CallStaticObjectMethod(env, bitmapClass, create, 1, 1, config);
    if ((*env)->ExceptionCheck(env) || bitmap == NULL) goto fail;
    (*env)->CallVoidMethod(env, bitmap, setPixel, 0, 0, (jint) 0xFF102030u);
    jobject buffer = (*env)->CallStaticObjectMethod(env, bufferClass, allocate, 4);
    if ((*env)->ExceptionCheck(env) || buffer == NULL) goto fail;
    (*env)->CallVoidMethod(env, bitmap, copyOut, buffer);
    (*env)->CallVoidMethod(env, bitmap, recycle);
    jbyteArray bytes = (*env)->CallObjectMethod(env, buffer, array);
    if ((*env)->ExceptionCheck(env) || bytes == NULL) goto fail;
    uint8_t px[4];
    (*env)->GetByteArrayRegion(env, bytes, 0, 4, (jbyte *) px);
    static const uint8_t wanted[4] = {0x10, 0x20, 0x30, 0xFF};
    int found[4] = {-1, -1, -1, -1};
    for (int c = 0; c < 4; c++) {
        for (int i = 0; i < 4; i++) {
            if (px[i] == wanted[c]) found[c] = i;
        }
    }
    if (found[0] >= 0 && found[1] >= 0 && found[2] >= 0 && found[3] >= 0) {
        memcpy(offsets, found, sizeof(offsets));
    }
    offsets_probed = 1;
    return;
fail:
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionClear(env);
    }
    offsets_probed = 1;
}

static inline uint8_t clamp255(int v) {
    return (uint8_t) (v < 0 ? 0 : (v > 255 ? 255 : v));
}

JNIEXPORT void JNICALL
Java_com_drasano_ffmpeg_NativePlayer_i420ToRgba(JNIEnv *env, jclass clazz, jbyteArray jy, jbyteArray ju,
                                                jbyteArray jv, jbyteArray jrgba, jint width, jint height) {
    (void) clazz;
    if (jy == NULL || ju == NULL || jv == NULL || jrgba == NULL || width <= 0 || height <= 0) {
        return;
    }
    int cw = (width + 1) / 2;
    int ch = (height + 1) / 2;
    if ((*env)->GetArrayLength(env, jy) < width * height
        || (*env)->GetArrayLength(env, ju) < cw * ch
        || (*env)->GetArrayLength(env, jv) < cw * ch
        || (*env)->GetArrayLength(env, jrgba) < width * height * 4) {
        jclass iae = (*env)->FindClass(env, "java/lang/IllegalArgumentException");
        if (iae != NULL) {
            (*env)->ThrowNew(env, iae, "i420ToRgba: array too small for the frame size");
        }
        return;
    }
    if (!offsets_probed) {
        probe_offsets(env);
    }
    const int ro = offsets[0], go = offsets[1], bo = offsets[2], ao = offsets[3];
    uint8_t *y = (*env)->GetPrimitiveArrayCritical(env, jy, NULL);
    uint8_t *u = (*env)->GetPrimitiveArrayCritical(env, ju, NULL);
    uint8_t *v = (*env)->GetPrimitiveArrayCritical(env, jv, NULL);
    uint8_t *out = (*env)->GetPrimitiveArrayCritical(env, jrgba, NULL);
    if (y != NULL && u != NULL && v != NULL && out != NULL) {
        for (int row = 0; row < height; row++) {
            const uint8_t *yrow = y + (size_t) row * width;
            const uint8_t *urow = u + (size_t) (row / 2) * cw;
            const uint8_t *vrow = v + (size_t) (row / 2) * cw;
            uint8_t *o = out + (size_t) row * width * 4;
            for (int col = 0; col < width; col++) {
                int c = 298 * (yrow[col] - 16);
                int d = urow[col / 2] - 128;
                int e = vrow[col / 2] - 128;
                o[ro] = clamp255((c + 409 * e + 128) >> 8);
                o[go] = clamp255((c - 100 * d - 208 * e + 128) >> 8);
                o[bo] = clamp255((c + 516 * d + 128) >> 8);
                o[ao] = 255;
                o += 4;
            }
        }
    }
    if (out != NULL) (*env)->ReleasePrimitiveArrayCritical(env, jrgba, out, 0);
    if (v != NULL) (*env)->ReleasePrimitiveArrayCritical(env, jv, v, JNI_ABORT);
    if (u != NULL) (*env)->ReleasePrimitiveArrayCritical(env, ju, u, JNI_ABORT);
    if (y != NULL) (*env)->ReleasePrimitiveArrayCritical(env, jy, y, JNI_ABORT);
}
