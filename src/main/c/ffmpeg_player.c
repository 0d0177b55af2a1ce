/*
 * libffmpeg: the live preview player behind com.drasano.ffmpeg.NativePlayer. play(url) opens the
 * stream with libavformat, decodes its video and hands every frame to the static Java method
 * NativePlayer.onYuvCallback as I420 planes until stop() or the end of the stream.
 */
#include <jni.h>
#include <stdio.h>

#include <libavformat/avformat.h>
#include <libavcodec/avcodec.h>
#include <libswscale/swscale.h>

/* Raised by stop(), cleared by init(); also ends blocking I/O through the interrupt callback. */
static volatile int stop_requested = 0;

static int interrupt_cb(void *opaque) {
    return stop_requested;
}

JNIEXPORT jint JNICALL Java_com_drasano_ffmpeg_NativePlayer_init(JNIEnv *env, jclass clazz) {
    avformat_network_init();
    stop_requested = 0;
    return 0;
}

JNIEXPORT jint JNICALL Java_com_drasano_ffmpeg_NativePlayer_stop(JNIEnv *env, jclass clazz) {
    stop_requested = 1;
    return 0;
}

/* Copies one plane row by row (the line size may exceed the width). */
static jbyteArray plane(JNIEnv *env, const uint8_t *data, int linesize, int w, int h) {
    jbyteArray array = (*env)->NewByteArray(env, w * h);
    for (int row = 0; array != NULL && row < h; row++) {
        (*env)->SetByteArrayRegion(env, array, row * w, w, (const jbyte *) (data + (size_t) row * linesize));
    }
    return array;
}

static void deliver(JNIEnv *env, jclass clazz, jmethodID callback, AVFrame *f) {
    int cw = (f->width + 1) / 2, ch = (f->height + 1) / 2;
    jbyteArray y = plane(env, f->data[0], f->linesize[0], f->width, f->height);
    jbyteArray u = plane(env, f->data[1], f->linesize[1], cw, ch);
    jbyteArray v = plane(env, f->data[2], f->linesize[2], cw, ch);
    if (y != NULL && u != NULL && v != NULL) {
        (*env)->CallStaticVoidMethod(env, clazz, callback, y, u, v, f->width, f->height);
    }
    /* A failing listener must not end the preview. */
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionDescribe(env);
        (*env)->ExceptionClear(env);
    }
    (*env)->DeleteLocalRef(env, y);
    (*env)->DeleteLocalRef(env, u);
    (*env)->DeleteLocalRef(env, v);
}

JNIEXPORT void JNICALL Java_com_drasano_ffmpeg_NativePlayer_play(JNIEnv *env, jclass clazz, jstring jurl) {
    jmethodID callback = (*env)->GetStaticMethodID(env, clazz, "onYuvCallback", "([B[B[BII)V");
    const char *url = (*env)->GetStringUTFChars(env, jurl, NULL);
    AVFormatContext *fmt = avformat_alloc_context();
    AVCodecContext *dec = NULL;
    AVPacket *pkt = av_packet_alloc();
    AVFrame *frame = av_frame_alloc();
    AVFrame *i420 = av_frame_alloc();
    struct SwsContext *sws = NULL;
    AVDictionary *opts = NULL;
    const AVCodec *codec = NULL;
    int video;

    fmt->interrupt_callback.callback = interrupt_cb;
    /* Short I/O timeouts (microseconds) so a dead camera makes play return. */
    av_dict_set(&opts, "rw_timeout", "3000000", 0);
    av_dict_set(&opts, "timeout", "3000000", 0);
    int ret = avformat_open_input(&fmt, url, NULL, &opts);
    av_dict_free(&opts);
    if (ret < 0) {
        fprintf(stderr, "ffmpeg_player: cannot open %s: %s\n", url, av_err2str(ret));
        goto end; /* fmt was freed and set to NULL */
    }
    if (avformat_find_stream_info(fmt, NULL) < 0
        || (video = av_find_best_stream(fmt, AVMEDIA_TYPE_VIDEO, -1, -1, &codec, 0)) < 0
        || (dec = avcodec_alloc_context3(codec)) == NULL
        || avcodec_parameters_to_context(dec, fmt->streams[video]->codecpar) < 0
        || avcodec_open2(dec, codec, NULL) < 0) {
        fprintf(stderr, "ffmpeg_player: no decodable video in %s\n", url);
        goto end;
    }
    while (!stop_requested && av_read_frame(fmt, pkt) >= 0) {
        if (pkt->stream_index == video && avcodec_send_packet(dec, pkt) >= 0) {
            while (!stop_requested && avcodec_receive_frame(dec, frame) >= 0) {
                if (frame->format == AV_PIX_FMT_YUV420P || frame->format == AV_PIX_FMT_YUVJ420P) {
                    deliver(env, clazz, callback, frame);
                } else {
                    /* Other pixel formats are converted to I420 first. */
                    if (i420->width != frame->width || i420->height != frame->height) {
                        av_frame_unref(i420);
                        i420->format = AV_PIX_FMT_YUV420P;
                        i420->width = frame->width;
                        i420->height = frame->height;
                        av_frame_get_buffer(i420, 0);
                    }
                    sws = sws_getCachedContext(sws, frame->width, frame->height, frame->format, frame->width,
                                               frame->height, AV_PIX_FMT_YUV420P, SWS_BILINEAR, NULL, NULL, NULL);
                    sws_scale(sws, (const uint8_t *const *) frame->data, frame->linesize, 0, frame->height,
                              i420->data, i420->linesize);
                    deliver(env, clazz, callback, i420);
                }
                av_frame_unref(frame);
            }
        }
        av_packet_unref(pkt);
    }
end:
    sws_freeContext(sws);
    av_frame_free(&i420);
    av_frame_free(&frame);
    av_packet_free(&pkt);
    avcodec_free_context(&dec);
    avformat_close_input(&fmt);
    (*env)->ReleaseStringUTFChars(env, jurl, url);
}
