/*
 * libx264sdk: H.264 encoding for com.drasano.mp4encoder.x264sdk with Debian's libx264, and the
 * RGBA to I420 conversion of com.drasano.mp4encoder.YuvUtils. The Java class keeps the handle
 * and serialises the calls.
 */
#include <jni.h>
#include <stdint.h>
#include <stdlib.h>

#include <x264.h>

typedef struct {
    x264_t *encoder;
    x264_picture_t picture;
    int width;
    int height;
} Encoder;

JNIEXPORT jlong JNICALL
Java_com_drasano_mp4encoder_x264sdk_nativeInit(JNIEnv *env, jobject thiz, jint width, jint height, jint fps) {
    x264_param_t param;
    x264_param_default_preset(&param, "ultrafast", "zerolatency");
    param.i_csp = X264_CSP_I420;
    param.i_width = width;
    param.i_height = height;
    param.i_fps_num = fps;
    param.i_fps_den = 1;
    param.i_keyint_max = fps * 2;
    param.b_repeat_headers = 1;
    param.b_annexb = 1;
    param.i_log_level = X264_LOG_WARNING;
    param.rc.i_rc_method = X264_RC_CRF;
    param.rc.f_rf_constant = 23;
    x264_param_apply_profile(&param, "baseline");
    Encoder *e = calloc(1, sizeof(Encoder));
    e->encoder = x264_encoder_open(&param);
    if (e->encoder == NULL) {
        free(e);
        return 0;
    }
    x264_picture_init(&e->picture);
    e->picture.img.i_csp = X264_CSP_I420;
    e->picture.img.i_plane = 3;
    e->width = width;
    e->height = height;
    return (jlong) (intptr_t) e;
}

/* Encodes one frame and hands the encoded bytes (the NALs are contiguous) to onEncoded. */
JNIEXPORT void JNICALL
Java_com_drasano_mp4encoder_x264sdk_nativeEncode(JNIEnv *env, jobject thiz, jlong handle, jbyteArray jdata) {
    Encoder *e = (Encoder *) (intptr_t) handle;
    int w = e->width, h = e->height;
    if ((*env)->GetArrayLength(env, jdata) < w * h * 3 / 2) {
        return;
    }
    uint8_t *yuv = (uint8_t *) (*env)->GetByteArrayElements(env, jdata, NULL);
    e->picture.img.plane[0] = yuv;
    e->picture.img.plane[1] = yuv + w * h;
    e->picture.img.plane[2] = yuv + w * h * 5 / 4;
    e->picture.img.i_stride[0] = w;
    e->picture.img.i_stride[1] = w / 2;
    e->picture.img.i_stride[2] = w / 2;
    e->picture.i_pts++;
    x264_nal_t *nals;
    int nal_count;
    x264_picture_t out;
    int size = x264_encoder_encode(e->encoder, &nals, &nal_count, &e->picture, &out);
    (*env)->ReleaseByteArrayElements(env, jdata, (jbyte *) yuv, JNI_ABORT);
    if (size > 0) {
        jbyteArray data = (*env)->NewByteArray(env, size);
        (*env)->SetByteArrayRegion(env, data, 0, size, (const jbyte *) nals[0].p_payload);
        jclass cls = (*env)->GetObjectClass(env, thiz);
        (*env)->CallVoidMethod(env, thiz, (*env)->GetMethodID(env, cls, "onEncoded", "([B)V"), data);
        (*env)->DeleteLocalRef(env, cls);
        (*env)->DeleteLocalRef(env, data);
    }
}

JNIEXPORT void JNICALL
Java_com_drasano_mp4encoder_x264sdk_nativeClose(JNIEnv *env, jobject thiz, jlong handle) {
    Encoder *e = (Encoder *) (intptr_t) handle;
    x264_encoder_close(e->encoder);
    free(e);
}

static inline uint8_t clamp255(int v) {
    return (uint8_t) (v < 0 ? 0 : (v > 255 ? 255 : v));
}

/*
 * YuvUtils.rgbToI420: 4-byte pixels (R at ro, G at 1, B at 2 - ro) of an even-sized image to
 * I420, BT.601 limited range; each chroma sample is the average of its 2x2 block.
 */
JNIEXPORT jint JNICALL
Java_com_drasano_mp4encoder_YuvUtils_rgbToI420(JNIEnv *env, jobject thiz, jbyteArray jrgba, jint width,
                                               jint height, jbyteArray jout, jint ro) {
    int bo = 2 - ro;
    if ((*env)->GetArrayLength(env, jrgba) < width * height * 4
        || (*env)->GetArrayLength(env, jout) < width * height * 3 / 2) {
        return -1;
    }
    uint8_t *rgba = (*env)->GetPrimitiveArrayCritical(env, jrgba, NULL);
    uint8_t *out = (*env)->GetPrimitiveArrayCritical(env, jout, NULL);
    uint8_t *pu = out + width * height;
    uint8_t *pv = pu + width * height / 4;
    for (int row = 0; row < height; row++) {
        for (int col = 0; col < width; col++) {
            const uint8_t *p = rgba + ((size_t) row * width + col) * 4;
            out[row * width + col] = clamp255(((66 * p[ro] + 129 * p[1] + 25 * p[bo] + 128) >> 8) + 16);
            if ((row & 1) && (col & 1)) {
                const uint8_t *q = p - (size_t) width * 4;
                int r = (p[ro] + p[ro - 4] + q[ro] + q[ro - 4]) / 4;
                int g = (p[1] + p[1 - 4] + q[1] + q[1 - 4]) / 4;
                int b = (p[bo] + p[bo - 4] + q[bo] + q[bo - 4]) / 4;
                int i = row / 2 * (width / 2) + col / 2;
                pu[i] = clamp255(((-38 * r - 74 * g + 112 * b + 128) >> 8) + 128);
                pv[i] = clamp255(((112 * r - 94 * g - 18 * b + 128) >> 8) + 128);
            }
        }
    }
    (*env)->ReleasePrimitiveArrayCritical(env, jout, out, 0);
    (*env)->ReleasePrimitiveArrayCritical(env, jrgba, rgba, JNI_ABORT);
    return 0;
}
