/*
 * libffmpeg: the live preview player behind com.drasano.ffmpeg.NativePlayer.
 *
 * play(url) opens the stream with libavformat, decodes its video stream with libavcodec and
 * hands every frame to the static Java method NativePlayer.onYuvCallback as three I420 planes
 * (Y, U, V) until stop() is called or the stream ends.
 */
#include <jni.h>
#include <stdio.h>
#include <string.h>

#include <libavformat/avformat.h>
#include <libavcodec/avcodec.h>
#include <libswscale/swscale.h>
#include <libavutil/imgutils.h>

#define TAG "ffmpeg_player"

/* Raised by stop(), cleared by init(); checked between frames and by the I/O interrupt callback. */
static volatile int stop_requested = 0;

static int interrupt_cb(void *opaque) {
    (void) opaque;
    return stop_requested;
}

JNIEXPORT jint JNICALL
Java_com_drasano_ffmpeg_NativePlayer_init(JNIEnv *env, jclass clazz) {
    (void) env;
    (void) clazz;
    avformat_network_init();
    stop_requested = 0;
    return 0;
}

JNIEXPORT jint JNICALL
Java_com_drasano_ffmpeg_NativePlayer_stop(JNIEnv *env, jclass clazz) {
    (void) env;
    (void) clazz;
    stop_requested = 1;
    return 0;
}

/* Copies one plane row by row (the decoder's line size may exceed the visible width). */
static jbyteArray plane_to_array(JNIEnv *env, const uint8_t *data, int linesize, int w, int h) {
    jbyteArray array = (*env)->NewByteArray(env, (jsize) w * h);
    if (array == NULL) {
        return NULL;
    }
    if (linesize == w) {
        (*env)->SetByteArrayRegion(env, array, 0, w * h, (const jbyte *) data);
    } else {
        for (int row = 0; row < h; row++) {
            (*env)->SetByteArrayRegion(env, array, row * w, w, (const jbyte *) (data + (size_t) row * linesize));
        }
    }
    return array;
}

/* Sends one I420 frame to NativePlayer.onYuvCallback; local references are freed before return. */
static void deliver_frame(JNIEnv *env, jclass clazz, jmethodID callback, AVFrame *frame) {
    int w = frame->width;
    int h = frame->height;
    int cw = (w + 1) / 2;
    int ch = (h + 1) / 2;
    jbyteArray y = plane_to_array(env, frame->data[0], frame->linesize[0], w, h);
    jbyteArray u = plane_to_array(env, frame->data[1], frame->linesize[1], cw, ch);
    jbyteArray v = plane_to_array(env, frame->data[2], frame->linesize[2], cw, ch);
    if (y != NULL && u != NULL && v != NULL) {
        (*env)->CallStaticVoidMethod(env, clazz, callback, y, u, v, w, h);
        if ((*env)->ExceptionCheck(env)) {
            /* A failing listener must not end the preview. */
            (*env)->ExceptionDescribe(env);
            (*env)->ExceptionClear(env);
        }
    } else if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionClear(env);
    }
    if (y != NULL) (*env)->DeleteLocalRef(env, y);
    if (u != NULL) (*env)->DeleteLocalRef(env, u);
    if (v != NULL) (*env)->DeleteLocalRef(env, v);
}

/* Converts a decoded frame to I420 when needed and delivers it. */
static void handle_frame(JNIEnv *env, jclass clazz, jmethodID callback, AVFrame *frame,
                         AVFrame *i420, struct SwsContext **sws) {
    if (frame->format == AV_PIX_FMT_YUV420P || frame->format == AV_PIX_FMT_YUVJ420P) {
        deliver_frame(env, clazz, callback, frame);
        return;
    }
    if (i420->width != frame->width || i420->height != frame->height) {
        av_frame_unref(i420);
        i420->format = AV_PIX_FMT_YUV420P;
        i420->width = frame->width;
        i420->height = frame->height;
        if (av_frame_get_buffer(i420, 0) < 0) {
            av_frame_unref(i420);
            return;
        }
    }
    *sws = sws_getCachedContext(*sws, frame->width, frame->height, frame->format,
                                frame->width, frame->height, AV_PIX_FMT_YUV420P,
                                SWS_BILINEAR, NULL, NULL, NULL);
    if (*sws == NULL) {
        return;
    }
    sws_scale(*sws, (const uint8_t *const *) frame->data, frame->linesize, 0, frame->height,
              i420->data, i420->linesize);
    deliver_frame(env, clazz, callback, i420);
}

/* Feeds one packet (NULL = flush) to the decoder and delivers every frame it gives back. */
static int decode_packet(JNIEnv *env, jclass clazz, jmethodID callback, AVCodecContext *dec,
                         AVPacket *pkt, AVFrame *frame, AVFrame *i420, struct SwsContext **sws) {
    int ret = avcodec_send_packet(dec, pkt);
    if (ret < 0 && ret != AVERROR_EOF) {
        return 0; /* a damaged packet is skipped, the stream goes on */
    }
    while (!stop_requested) {
        ret = avcodec_receive_frame(dec, frame);
        if (ret == AVERROR(EAGAIN) || ret == AVERROR_EOF) {
            return 0;
        }
        if (ret < 0) {
            return ret;
        }
        handle_frame(env, clazz, callback, frame, i420, sws);
        av_frame_unref(frame);
    }
    return 0;
}

JNIEXPORT void JNICALL
Java_com_drasano_ffmpeg_NativePlayer_play(JNIEnv *env, jclass clazz, jstring jurl) {
    if (jurl == NULL) {
        return;
    }
    jmethodID callback = (*env)->GetStaticMethodID(env, clazz, "onYuvCallback", "([B[B[BII)V");
    if (callback == NULL) {
        (*env)->ExceptionClear(env);
        fprintf(stderr, TAG ": NativePlayer.onYuvCallback not found\n");
        return;
    }
    const char *url = (*env)->GetStringUTFChars(env, jurl, NULL);
    if (url == NULL) {
        return;
    }

    AVFormatContext *fmt = avformat_alloc_context();
    AVCodecContext *dec = NULL;
    AVPacket *pkt = NULL;
    AVFrame *frame = NULL;
    AVFrame *i420 = NULL;
    struct SwsContext *sws = NULL;
    AVDictionary *opts = NULL;
    int ret;

    if (fmt == NULL) {
        goto end;
    }
    fmt->interrupt_callback.callback = interrupt_cb;
    fmt->interrupt_callback.opaque = NULL;
    /* Short I/O timeouts (microseconds) so a dead camera makes play return instead of hanging. */
    av_dict_set(&opts, "rw_timeout", "3000000", 0);
    av_dict_set(&opts, "timeout", "3000000", 0);
    ret = avformat_open_input(&fmt, url, NULL, &opts);
    av_dict_free(&opts);
    if (ret < 0) {
        fprintf(stderr, TAG ": cannot open %s: %s\n", url, av_err2str(ret));
        fmt = NULL; /* freed by avformat_open_input on failure */
        goto end;
    }
    if ((ret = avformat_find_stream_info(fmt, NULL)) < 0) {
        fprintf(stderr, TAG ": no stream info: %s\n", av_err2str(ret));
        goto end;
    }
    const AVCodec *codec = NULL;
    int video = av_find_best_stream(fmt, AVMEDIA_TYPE_VIDEO, -1, -1, &codec, 0);
    if (video < 0 || codec == NULL) {
        fprintf(stderr, TAG ": no decodable video stream in %s\n", url);
        goto end;
    }
    dec = avcodec_alloc_context3(codec);
    if (dec == NULL
        || avcodec_parameters_to_context(dec, fmt->streams[video]->codecpar) < 0
        || avcodec_open2(dec, codec, NULL) < 0) {
        fprintf(stderr, TAG ": cannot open the %s decoder\n", codec->name);
        goto end;
    }
    pkt = av_packet_alloc();
    frame = av_frame_alloc();
    i420 = av_frame_alloc();
    if (pkt == NULL || frame == NULL || i420 == NULL) {
        goto end;
    }

    while (!stop_requested) {
        ret = av_read_frame(fmt, pkt);
        if (ret < 0) {
            break; /* end of stream, timeout, or interrupted by stop() */
        }
        if (pkt->stream_index == video) {
            ret = decode_packet(env, clazz, callback, dec, pkt, frame, i420, &sws);
        }
        av_packet_unref(pkt);
        if (ret < 0) {
            break;
        }
    }
    if (!stop_requested) {
        decode_packet(env, clazz, callback, dec, NULL, frame, i420, &sws);
    }

end:
    sws_freeContext(sws);
    av_frame_free(&i420);
    av_frame_free(&frame);
    av_packet_free(&pkt);
    avcodec_free_context(&dec);
    if (fmt != NULL) {
        avformat_close_input(&fmt);
    }
    (*env)->ReleaseStringUTFChars(env, jurl, url);
}
