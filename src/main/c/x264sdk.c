/*
 * libx264sdk: H.264 encoding for com.drasano.mp4encoder.x264sdk with Debian's libx264, and the
 * RGBA to I420 conversion of com.drasano.mp4encoder.YuvUtils.
 *
 * The Java class keeps the encoder handle and serialises the calls; every encoded frame is
 * handed back to x264sdk.onEncoded(byte[], int) as Annex B bytes (SPS/PPS repeated before each
 * key frame).
 */
#include <jni.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>

#include <x264.h>

typedef struct {
    x264_t *encoder;
    x264_picture_t picture;
    int width;
    int height;
    int64_t frame_index;
} Encoder;

/* Hands one encoded frame (NALs are contiguous in memory) to the Java object. */
static void emit(JNIEnv *env, jobject thiz, x264_nal_t *nals, int nal_count, int frame_size) {
    if (nal_count <= 0 || frame_size <= 0) {
        return;
    }
    jclass cls = (*env)->GetObjectClass(env, thiz);
    jmethodID onEncoded = (*env)->GetMethodID(env, cls, "onEncoded", "([BI)V");
    (*env)->DeleteLocalRef(env, cls);
    if (onEncoded == NULL) {
        (*env)->ExceptionClear(env);
        return;
    }
    jbyteArray data = (*env)->NewByteArray(env, frame_size);
    if (data == NULL) {
        (*env)->ExceptionClear(env);
        return;
    }
    (*env)->SetByteArrayRegion(env, data, 0, frame_size, (const jbyte *) nals[0].p_payload);
    (*env)->CallVoidMethod(env, thiz, onEncoded, data, frame_size);
    (*env)->DeleteLocalRef(env, data);
}

JNIEXPORT jlong JNICALL
Java_com_drasano_mp4encoder_x264sdk_nativeInit(JNIEnv *env, jobject thiz, jint width, jint height,
                                               jint fps, jint bitrate) {
    (void) env;
    (void) thiz;
    if (width <= 0 || height <= 0 || (width & 1) || (height & 1)) {
        return 0;
    }
    x264_param_t param;
    if (x264_param_default_preset(&param, "ultrafast", "zerolatency") < 0) {
        return 0;
    }
    param.i_csp = X264_CSP_I420;
    param.i_width = width;
    param.i_height = height;
    param.i_fps_num = fps > 0 ? fps : 20;
    param.i_fps_den = 1;
    param.i_timebase_num = 1;
    param.i_timebase_den = param.i_fps_num;
    param.i_keyint_max = param.i_fps_num * 2;
    param.b_repeat_headers = 1;
    param.b_annexb = 1;
    param.i_log_level = X264_LOG_WARNING;
    /* Constant quality; the bitrate (bits per second) only caps the rate when it is a real
     * target for this size, since callers pass small nominal values. */
    param.rc.i_rc_method = X264_RC_CRF;
    param.rc.f_rf_constant = 23;
    int kbps = bitrate / 1000;
    if (kbps >= width * height * param.i_fps_num / 10000) {
        param.rc.i_vbv_max_bitrate = kbps;
        param.rc.i_vbv_buffer_size = kbps;
    }
    if (x264_param_apply_profile(&param, "baseline") < 0) {
        return 0;
    }
    Encoder *e = calloc(1, sizeof(Encoder));
    if (e == NULL) {
        return 0;
    }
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

JNIEXPORT jint JNICALL
Java_com_drasano_mp4encoder_x264sdk_nativeEncode(JNIEnv *env, jobject thiz, jlong handle, jbyteArray jdata,
                                                 jint length) {
    Encoder *e = (Encoder *) (intptr_t) handle;
    if (e == NULL || jdata == NULL) {
        return -1;
    }
    int w = e->width;
    int h = e->height;
    int frame_bytes = w * h * 3 / 2;
    if (length < frame_bytes || (*env)->GetArrayLength(env, jdata) < frame_bytes) {
        return -1;
    }
    uint8_t *yuv = malloc(frame_bytes);
    if (yuv == NULL) {
        return -1;
    }
    (*env)->GetByteArrayRegion(env, jdata, 0, frame_bytes, (jbyte *) yuv);
    e->picture.img.plane[0] = yuv;
    e->picture.img.plane[1] = yuv + w * h;
    e->picture.img.plane[2] = yuv + w * h + w * h / 4;
    e->picture.img.i_stride[0] = w;
    e->picture.img.i_stride[1] = w / 2;
    e->picture.img.i_stride[2] = w / 2;
    e->picture.i_pts = e->frame_index++;
    e->picture.i_type = X264_TYPE_AUTO;

    x264_nal_t *nals = NULL;
    int nal_count = 0;
    x264_picture_t out;
    int size = x264_encoder_encode(e->encoder, &nals, &nal_count, &e->picture, &out);
    free(yuv);
    if (size < 0) {
        return -1;
    }
    emit(env, thiz, nals, nal_count, size);
    return size;
}

JNIEXPORT void JNICALL
Java_com_drasano_mp4encoder_x264sdk_nativeClose(JNIEnv *env, jobject thiz, jlong handle) {
    Encoder *e = (Encoder *) (intptr_t) handle;
    if (e == NULL) {
        return;
    }
    /* Drains frames still held by the encoder (none with zerolatency, but harmless). */
    while (x264_encoder_delayed_frames(e->encoder) > 0) {
        x264_nal_t *nals = NULL;
        int nal_count = 0;
        x264_picture_t out;
        int size = x264_encoder_encode(e->encoder, &nals, &nal_count, NULL, &out);
        if (size < 0) {
            break;
        }
        emit(env, thiz, nals, nal_count, size);
        if ((*env)->ExceptionCheck(env)) {
            break;
        }
    }
    x264_encoder_close(e->encoder);
    free(e);
}

static inline uint8_t clamp255(int v) {
    return (uint8_t) (v < 0 ? 0 : (v > 255 ? 255 : v));
}

/*
 * YuvUtils.rgbToI420: 4-byte pixels (Bitmap.copyPixelsToBuffer of ARGB_8888; R, G, B at the
 * given offsets) to I420, BT.601 limited range; each chroma sample is the average of its 2x2
 * block. Returns 0, or -1 when the arrays are too small.
 */
JNIEXPORT jint JNICALL
Java_com_drasano_mp4encoder_YuvUtils_rgbToI420(JNIEnv *env, jobject thiz, jbyteArray jrgba, jint width,
                                               jint height, jbyteArray jout, jint ro, jint go, jint bo) {
    (void) thiz;
    if (jrgba == NULL || jout == NULL || width <= 0 || height <= 0
        || ro < 0 || ro > 3 || go < 0 || go > 3 || bo < 0 || bo > 3) {
        return -1;
    }
    int cw = (width + 1) / 2;
    int ch = (height + 1) / 2;
    int y_size = width * height;
    if ((*env)->GetArrayLength(env, jrgba) < y_size * 4
        || (*env)->GetArrayLength(env, jout) < y_size + 2 * cw * ch) {
        return -1;
    }
    uint8_t *rgba = (*env)->GetPrimitiveArrayCritical(env, jrgba, NULL);
    uint8_t *out = (*env)->GetPrimitiveArrayCritical(env, jout, NULL);
    if (rgba != NULL && out != NULL) {
        uint8_t *py = out;
        uint8_t *pu = out + y_size;
        uint8_t *pv = pu + cw * ch;
        for (int row = 0; row < height; row++) {
            const uint8_t *p = rgba + (size_t) row * width * 4;
            for (int col = 0; col < width; col++, p += 4) {
                py[row * width + col] = clamp255(((66 * p[ro] + 129 * p[go] + 25 * p[bo] + 128) >> 8) + 16);
            }
        }
        for (int crow = 0; crow < ch; crow++) {
            for (int ccol = 0; ccol < cw; ccol++) {
                int r = 0, g = 0, b = 0, n = 0;
                for (int dy = 0; dy < 2; dy++) {
                    int row = crow * 2 + dy;
                    if (row >= height) continue;
                    for (int dx = 0; dx < 2; dx++) {
                        int col = ccol * 2 + dx;
                        if (col >= width) continue;
                        const uint8_t *p = rgba + ((size_t) row * width + col) * 4;
                        r += p[ro];
                        g += p[go];
                        b += p[bo];
                        n++;
                    }
                }
                r /= n;
                g /= n;
                b /= n;
                pu[crow * cw + ccol] = clamp255(((-38 * r - 74 * g + 112 * b + 128) >> 8) + 128);
                pv[crow * cw + ccol] = clamp255(((112 * r - 94 * g - 18 * b + 128) >> 8) + 128);
            }
        }
    }
    if (out != NULL) (*env)->ReleasePrimitiveArrayCritical(env, jout, out, 0);
    if (rgba != NULL) (*env)->ReleasePrimitiveArrayCritical(env, jrgba, rgba, JNI_ABORT);
    return (rgba != NULL && out != NULL) ? 0 : -1;
}
