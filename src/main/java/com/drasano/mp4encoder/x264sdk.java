package com.drasano.mp4encoder;

/**
 * Software H.264 encoder (libx264 through libx264sdk). Frames go in as I420 buffers; each encoded
 * frame comes out as Annex B bytes (SPS/PPS before every key frame) through the listener, on the
 * thread that pushed it.
 */
public class x264sdk {

    static {
        System.loadLibrary("x264sdk");
    }

    public interface listener {
        void h264data(byte[] data, int length);
    }

    private final listener listener;
    /** Native encoder handle, 0 when closed. */
    private long handle;

    public x264sdk(listener listener) {
        this.listener = listener;
    }

    /** @throws IllegalStateException when libx264 refuses the parameters (e.g. odd sizes) */
    public synchronized void initX264Encode(int width, int height, int fps, int bitrate) {
        handle = nativeInit(width, height, fps);
        if (handle == 0) {
            throw new IllegalStateException("x264 encoder init failed for " + width + "x" + height);
        }
    }

    /** Encodes one I420 frame; ignored once the encoder is closed. */
    public synchronized void PushOriStream(byte[] buffer, int length, long pts) {
        if (handle != 0) {
            nativeEncode(handle, buffer);
        }
    }

    public synchronized void CloseX264Encode() {
        if (handle != 0) {
            nativeClose(handle);
            handle = 0;
        }
    }

    /** Called by the native encoder for each encoded frame. */
    private void onEncoded(byte[] data) {
        listener.h264data(data, data.length);
    }

    private native long nativeInit(int width, int height, int fps);

    private native void nativeEncode(long handle, byte[] data);

    private native void nativeClose(long handle);
}
