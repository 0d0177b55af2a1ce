/*
 * libmp4Muxer: the static natives of com.drasano.mp4encoder.Mp4v2Helper, writing an H.264
 * Annex B stream into an MP4 file with libavformat. One file at a time.
 *
 * The header is written with the first frame that carries SPS and PPS (they become the stream's
 * extradata, which the mp4 muxer turns into avcC); frames before it are dropped. Timestamps come
 * from the clock, so the file lasts as long as the recording even when the encoder falls behind.
 */
#include <jni.h>
#include <pthread.h>
#include <string.h>
#include <time.h>

#include <libavformat/avformat.h>

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static AVFormatContext *muxer = NULL;
static AVStream *stream = NULL;
static int frame_rate;
static int64_t start_ms;
static int64_t last_pts;

static int64_t now_ms(void) {
    struct timespec t;
    clock_gettime(CLOCK_MONOTONIC, &t);
    return t.tv_sec * 1000LL + t.tv_nsec / 1000000;
}

/*
 * Walks the NAL units of an Annex B buffer, copying SPS (7) and PPS (8) with 4-byte start codes
 * to extra when it is non-NULL; returns the count of those found, plus 100 when an IDR slice (5)
 * is present.
 */
static int scan_nals(const uint8_t *d, int len, uint8_t *extra, int *extra_len) {
    int found = 0;
    for (int i = 0; i + 3 <= len; i++) {
        if (d[i] != 0 || d[i + 1] != 0 || d[i + 2] != 1) {
            continue;
        }
        int nal = i + 3, end = nal;
        while (end + 3 <= len && !(d[end] == 0 && d[end + 1] == 0 && (d[end + 2] == 1 || d[end + 2] == 0))) {
            end++;
        }
        if (end + 3 > len) {
            end = len;
        }
        int type = d[nal] & 0x1f;
        if (type == 5) {
            found += 100;
        } else if (type == 7 || type == 8) {
            found++;
            if (extra != NULL) {
                memcpy(extra + *extra_len, "\0\0\0\1", 4);
                memcpy(extra + *extra_len + 4, d + nal, end - nal);
                *extra_len += 4 + end - nal;
            }
        }
        i = end - 1;
    }
    return found;
}

static void release_locked(void) {
    if (muxer != NULL) {
        avio_closep(&muxer->pb);
        avformat_free_context(muxer);
    }
    muxer = NULL;
}

JNIEXPORT jint JNICALL
Java_com_drasano_mp4encoder_Mp4v2Helper_initMp4Encoder(JNIEnv *env, jclass clazz, jstring jpath, jint width,
                                                       jint height, jint fps) {
    const char *path = (*env)->GetStringUTFChars(env, jpath, NULL);
    pthread_mutex_lock(&lock);
    release_locked();
    frame_rate = fps;
    start_ms = -1;
    last_pts = -1;
    avformat_alloc_output_context2(&muxer, NULL, "mp4", path);
    stream = avformat_new_stream(muxer, NULL);
    stream->time_base = (AVRational) {1, 1000};
    stream->avg_frame_rate = (AVRational) {fps, 1};
    stream->codecpar->codec_type = AVMEDIA_TYPE_VIDEO;
    stream->codecpar->codec_id = AV_CODEC_ID_H264;
    stream->codecpar->width = width;
    stream->codecpar->height = height;
    int ret = avio_open(&muxer->pb, path, AVIO_FLAG_WRITE);
    if (ret < 0) {
        fprintf(stderr, "mp4_muxer: cannot open %s\n", path);
        release_locked();
    }
    pthread_mutex_unlock(&lock);
    (*env)->ReleaseStringUTFChars(env, jpath, path);
    return ret < 0 ? -1 : 0;
}

JNIEXPORT jint JNICALL
Java_com_drasano_mp4encoder_Mp4v2Helper_mp4VEncode(JNIEnv *env, jclass clazz, jbyteArray jdata, jint len) {
    int ret = -1;
    pthread_mutex_lock(&lock);
    AVPacket *pkt = av_packet_alloc();
    if (muxer == NULL || av_new_packet(pkt, len) < 0) {
        goto end;
    }
    (*env)->GetByteArrayRegion(env, jdata, 0, len, (jbyte *) pkt->data);
    if (start_ms < 0) {
        uint8_t *extra = av_mallocz(len + 16 + AV_INPUT_BUFFER_PADDING_SIZE);
        int extra_len = 0;
        if (scan_nals(pkt->data, len, extra, &extra_len) % 100 < 2) {
            av_free(extra);
            goto end; /* no SPS/PPS yet */
        }
        stream->codecpar->extradata = extra;
        stream->codecpar->extradata_size = extra_len;
        if (avformat_write_header(muxer, NULL) < 0) {
            release_locked(); /* frees the extradata; later frames fail until the next init */
            goto end;
        }
        start_ms = now_ms();
    }
    if (scan_nals(pkt->data, len, NULL, NULL) >= 100) {
        pkt->flags |= AV_PKT_FLAG_KEY;
    }
    int64_t pts = av_rescale_q(now_ms() - start_ms, (AVRational) {1, 1000}, stream->time_base);
    pkt->pts = pkt->dts = last_pts = pts > last_pts ? pts : last_pts + 1;
    pkt->duration = av_rescale_q(1, (AVRational) {1, frame_rate}, stream->time_base);
    pkt->stream_index = stream->index;
    ret = av_write_frame(muxer, pkt);
end:
    av_packet_free(&pkt);
    pthread_mutex_unlock(&lock);
    return ret < 0 ? -1 : 0;
}

JNIEXPORT void JNICALL
Java_com_drasano_mp4encoder_Mp4v2Helper_closeMp4Encoder(JNIEnv *env, jclass clazz) {
    pthread_mutex_lock(&lock);
    if (muxer != NULL && start_ms >= 0) {
        av_write_trailer(muxer);
    }
    release_locked();
    pthread_mutex_unlock(&lock);
}
