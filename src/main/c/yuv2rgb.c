/*
 * libyuv2rgb: NativePlayer.i420ToRgba, the I420 to RGBA conversion used for photos.
 * Output bytes are R, G, B, A per pixel, the order Bitmap.copyPixelsFromBuffer expects for
 * ARGB_8888. BT.601 limited range, integer arithmetic.
 */
#include <jni.h>
#include <stdint.h>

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
                o[0] = clamp255((c + 409 * e + 128) >> 8);
                o[1] = clamp255((c - 100 * d - 208 * e + 128) >> 8);
                o[2] = clamp255((c + 516 * d + 128) >> 8);
                o[3] = 255;
                o += 4;
            }
        }
    }
    if (out != NULL) (*env)->ReleasePrimitiveArrayCritical(env, jrgba, out, 0);
    if (v != NULL) (*env)->ReleasePrimitiveArrayCritical(env, jv, v, JNI_ABORT);
    if (u != NULL) (*env)->ReleasePrimitiveArrayCritical(env, ju, u, JNI_ABORT);
    if (y != NULL) (*env)->ReleasePrimitiveArrayCritical(env, jy, y, JNI_ABORT);
}
