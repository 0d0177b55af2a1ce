/*
 * libyuv2rgb: NativePlayer.i420ToRgba (BT.601 limited range), used for photos. The bytes are
 * R, G, B, A per pixel as Bitmap.copyPixelsFromBuffer expects on Android; a host whose bitmaps
 * keep another byte order (the JVM runtime on x86 keeps B, G, R, A) is found once by a probe.
 */
#include <jni.h>
#include <stdint.h>

/* Byte offsets of R, G, B and A in a pixel. */
static int offsets[4] = {0, 1, 2, 3};
static int probed = 0;

/* Writes 0xFF102030 into a 1x1 ARGB_8888 bitmap and finds where each channel lands. */
static void probe(JNIEnv *env) {
    jclass bitmap = (*env)->FindClass(env, "android/graphics/Bitmap");
    jclass config = (*env)->FindClass(env, "android/graphics/Bitmap$Config");
    jclass buffer = (*env)->FindClass(env, "java/nio/ByteBuffer");
    jobject argb = (*env)->GetStaticObjectField(env, config,
            (*env)->GetStaticFieldID(env, config, "ARGB_8888", "Landroid/graphics/Bitmap$Config;"));
    jobject bmp = (*env)->CallStaticObjectMethod(env, bitmap, (*env)->GetStaticMethodID(env, bitmap, "createBitmap",
            "(IILandroid/graphics/Bitmap$Config;)Landroid/graphics/Bitmap;"), 1, 1, argb);
    (*env)->CallVoidMethod(env, bmp, (*env)->GetMethodID(env, bitmap, "setPixel", "(III)V"), 0, 0, (jint) 0xFF102030u);
    jobject buf = (*env)->CallStaticObjectMethod(env, buffer,
            (*env)->GetStaticMethodID(env, buffer, "allocate", "(I)Ljava/nio/ByteBuffer;"), 4);
    (*env)->CallVoidMethod(env, bmp, (*env)->GetMethodID(env, bitmap, "copyPixelsToBuffer", "(Ljava/nio/Buffer;)V"), buf);
    jbyteArray bytes = (*env)->CallObjectMethod(env, buf, (*env)->GetMethodID(env, buffer, "array", "()[B"));
    uint8_t px[4];
    (*env)->GetByteArrayRegion(env, bytes, 0, 4, (jbyte *) px);
    static const uint8_t wanted[4] = {0x10, 0x20, 0x30, 0xFF};
    for (int c = 0; c < 4; c++) {
        for (int i = 0; i < 4; i++) {
            if (px[i] == wanted[c]) offsets[c] = i;
        }
    }
    probed = 1;
}

static inline uint8_t clamp255(int v) {
    return (uint8_t) (v < 0 ? 0 : (v > 255 ? 255 : v));
}

JNIEXPORT void JNICALL Java_com_drasano_ffmpeg_NativePlayer_i420ToRgba(JNIEnv *env, jclass clazz, jbyteArray jy,
        jbyteArray ju, jbyteArray jv, jbyteArray jrgba, jint width, jint height) {
    int cw = (width + 1) / 2;
    if ((*env)->GetArrayLength(env, jy) < width * height || (*env)->GetArrayLength(env, ju) < cw * ((height + 1) / 2)
        || (*env)->GetArrayLength(env, jv) < cw * ((height + 1) / 2)
        || (*env)->GetArrayLength(env, jrgba) < width * height * 4) {
        (*env)->ThrowNew(env, (*env)->FindClass(env, "java/lang/IllegalArgumentException"),
                         "i420ToRgba: array too small for the frame size");
        return;
    }
    if (!probed) {
        probe(env);
    }
    uint8_t *y = (*env)->GetPrimitiveArrayCritical(env, jy, NULL);
    uint8_t *u = (*env)->GetPrimitiveArrayCritical(env, ju, NULL);
    uint8_t *v = (*env)->GetPrimitiveArrayCritical(env, jv, NULL);
    uint8_t *o = (*env)->GetPrimitiveArrayCritical(env, jrgba, NULL);
    for (int row = 0; row < height; row++) {
        for (int col = 0; col < width; col++, o += 4) {
            int c = 298 * (y[row * width + col] - 16);
            int d = u[row / 2 * cw + col / 2] - 128;
            int e = v[row / 2 * cw + col / 2] - 128;
            o[offsets[0]] = clamp255((c + 409 * e + 128) >> 8);
            o[offsets[1]] = clamp255((c - 100 * d - 208 * e + 128) >> 8);
            o[offsets[2]] = clamp255((c + 516 * d + 128) >> 8);
            o[offsets[3]] = 255;
        }
    }
    (*env)->ReleasePrimitiveArrayCritical(env, jrgba, o - (size_t) width * height * 4, 0);
    (*env)->ReleasePrimitiveArrayCritical(env, jv, v, JNI_ABORT);
    (*env)->ReleasePrimitiveArrayCritical(env, ju, u, JNI_ABORT);
    (*env)->ReleasePrimitiveArrayCritical(env, jy, y, JNI_ABORT);
}
