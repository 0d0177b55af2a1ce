/*
 * libmp4Muxer: the static natives of com.drasano.mp4encoder.Mp4v2Helper, writing an H.264
 * Annex B stream into an MP4 file with libavformat.
 *
 * The header is written once the first frame carrying SPS and PPS arrives (they become the
 * stream's extradata; the mp4 muxer turns Annex B extradata and packets into avcC and
 * length-prefixed samples). Frames before that are dropped. Timestamps come from a frame
 * counter at the frame rate given to initMp4Encoder. One file at a time.
 */
#include <jni.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#include <libavformat/avformat.h>
#include <libavutil/mem.h>

#define TAG "mp4_muxer"

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static AVFormatContext *muxer = NULL;
static AVStream *stream = NULL;
static int frame_rate = 20;
static int header_written = 0;
static int64_t frame_index = 0;

/* Finds the next start code at or after pos; sets *sc_len to 3 or 4. Returns len when none. */
static int next_start_code(const uint8_t *d, int len, int pos, int *sc_len) {
    for (int i = pos; i + 3 <= len; i++) {
        if (d[i] == 0 && d[i + 1] == 0 && d[i + 2] == 1) {
            if (i > pos && d[i - 1] == 0) {
                *sc_len = 4;
                return i - 1;
            }
            *sc_len = 3;
            return i;
        }
    }
    *sc_len = 0;
    return len;
}

/*
 * Walks the NAL units of an Annex B buffer: collects SPS (7) and PPS (8) into extradata form
 * (each with a 4-byte start code) when out is non-NULL, and reports whether an IDR slice (5)
 * is present.
 */
static int scan_nals(const uint8_t *d, int len, uint8_t *out, int *out_len, int *has_sps, int *has_pps) {
    int idr = 0;
    int sc;
    int start = next_start_code(d, len, 0, &sc);
    while (start < len) {
        int nal = start + sc;
        int sc2;
        int end = next_start_code(d, len, nal, &sc2);
        if (nal < end) {
            int type = d[nal] & 0x1f;
            if (type == 5) {
                idr = 1;
            } else if ((type == 7 || type == 8) && out != NULL) {
                static const uint8_t code[4] = {0, 0, 0, 1};
                memcpy(out + *out_len, code, 4);
                memcpy(out + *out_len + 4, d + nal, end - nal);
                *out_len += 4 + (end - nal);
                if (type == 7) *has_sps = 1; else *has_pps = 1;
            }
        }
        start = end;
        sc = sc2;
    }
    return idr;
}

static void release_locked(void) {
    if (muxer != NULL) {
        if (muxer->pb != NULL) {
            avio_closep(&muxer->pb);
        }
        avformat_free_context(muxer);
    }
    muxer = NULL;
    stream = NULL;
    header_written = 0;
    frame_index = 0;
}

JNIEXPORT jint JNICALL
Java_com_drasano_mp4encoder_Mp4v2Helper_initMp4Encoder(JNIEnv *env, jclass clazz, jstring jpath, jint width,
                                                       jint height, jint fps) {
    (void) clazz;
    if (jpath == NULL || width <= 0 || height <= 0) {
        return -1;
    }
    const char *path = (*env)->GetStringUTFChars(env, jpath, NULL);
    if (path == NULL) {
        return -1;
    }
    int ret = -1;
    pthread_mutex_lock(&lock);
    release_locked();
    frame_rate = fps > 0 ? fps : 20;
    if (avformat_alloc_output_context2(&muxer, NULL, "mp4", path) < 0 || muxer == NULL) {
        fprintf(stderr, TAG ": cannot create a muxer for %s\n", path);
        muxer = NULL;
        goto end;
    }
    stream = avformat_new_stream(muxer, NULL);
    if (stream == NULL) {
        release_locked();
        goto end;
    }
    stream->time_base = (AVRational) {1, frame_rate};
    stream->avg_frame_rate = (AVRational) {frame_rate, 1};
    stream->codecpar->codec_type = AVMEDIA_TYPE_VIDEO;
    stream->codecpar->codec_id = AV_CODEC_ID_H264;
    stream->codecpar->width = width;
    stream->codecpar->height = height;
    if (avio_open(&muxer->pb, path, AVIO_FLAG_WRITE) < 0) {
        fprintf(stderr, TAG ": cannot open %s\n", path);
        release_locked();
        goto end;
    }
    ret = 0;
end:
    pthread_mutex_unlock(&lock);
    (*env)->ReleaseStringUTFChars(env, jpath, path);
    return ret;
}

/* Writes the header with SPS/PPS from this frame as extradata; returns 0 once written. */
static int write_header_locked(const uint8_t *data, int len) {
    uint8_t *extra = av_mallocz(len + 4 * 8 + AV_INPUT_BUFFER_PADDING_SIZE);
    int extra_len = 0, has_sps = 0, has_pps = 0;
    if (extra == NULL) {
        return -1;
    }
    scan_nals(data, len, extra, &extra_len, &has_sps, &has_pps);
    if (!has_sps || !has_pps) {
        av_free(extra);
        return -1;
    }
    stream->codecpar->extradata = extra;
    stream->codecpar->extradata_size = extra_len;
    AVDictionary *opts = NULL;
    av_dict_set(&opts, "movflags", "faststart", 0);
    int ret = avformat_write_header(muxer, &opts);
    av_dict_free(&opts);
    if (ret < 0) {
        fprintf(stderr, TAG ": cannot write the header: %s\n", av_err2str(ret));
        return -1;
    }
    header_written = 1;
    return 0;
}

JNIEXPORT jint JNICALL
Java_com_drasano_mp4encoder_Mp4v2Helper_mp4VEncode(JNIEnv *env, jclass clazz, jbyteArray jdata, jint len) {
    (void) clazz;
    if (jdata == NULL || len <= 0) {
        return -1;
    }
    if (len > (*env)->GetArrayLength(env, jdata)) {
        len = (*env)->GetArrayLength(env, jdata);
    }
    int ret = -1;
    pthread_mutex_lock(&lock);
    if (muxer == NULL) {
        goto end;
    }
    AVPacket *pkt = av_packet_alloc();
    if (pkt == NULL || av_new_packet(pkt, len) < 0) {
        av_packet_free(&pkt);
        goto end;
    }
    (*env)->GetByteArrayRegion(env, jdata, 0, len, (jbyte *) pkt->data);
    if (!header_written && write_header_locked(pkt->data, len) < 0) {
        av_packet_free(&pkt);
        goto end; /* no SPS/PPS yet: wait for a frame that carries them */
    }
    int dummy_len = 0, d1 = 0, d2 = 0;
    if (scan_nals(pkt->data, len, NULL, &dummy_len, &d1, &d2)) {
        pkt->flags |= AV_PKT_FLAG_KEY;
    }
    AVRational src = {1, frame_rate};
    pkt->stream_index = stream->index;
    pkt->pts = av_rescale_q(frame_index, src, stream->time_base);
    pkt->dts = pkt->pts;
    pkt->duration = av_rescale_q(1, src, stream->time_base);
    frame_index++;
    ret = av_write_frame(muxer, pkt);
    av_packet_free(&pkt);
    if (ret < 0) {
        fprintf(stderr, TAG ": write failed: %s\n", av_err2str(ret));
    }
end:
    pthread_mutex_unlock(&lock);
    return ret < 0 ? -1 : 0;
}

JNIEXPORT void JNICALL
Java_com_drasano_mp4encoder_Mp4v2Helper_closeMp4Encoder(JNIEnv *env, jclass clazz) {
    (void) env;
    (void) clazz;
    pthread_mutex_lock(&lock);
    if (muxer != NULL && header_written) {
        av_write_trailer(muxer);
    }
    release_locked();
    pthread_mutex_unlock(&lock);
}
