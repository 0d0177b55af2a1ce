package com.drasano.mp4encoder;

/**
 * Software H.264 encoder (libx264 through libx264sdk). Frames go in as I420 buffers of
 * width*height*3/2 bytes; each encoded frame comes out, as Annex B bytes with SPS/PPS before
 * every key frame, through the listener on the thread that pushed it.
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

    /**
     * Opens the encoder (ultrafast, zerolatency, baseline). Width and height must be even.
     *
     * @throws IllegalStateException when libx264 refuses the parameters
     */
    public synchronized void initX264Encode(int width, int height, int fps, int bitrate) {
        if (handle != 0) {
            nativeClose(handle);
        }
        handle = nativeInit(width, height, fps, bitrate);
        if (handle == 0) {
            throw new IllegalStateException("x264 encoder init failed for " + width + "x" + height);
        }
    }

    /** Encodes one I420 frame; ignored once the encoder is closed. */
    public synchronized void PushOriStream(byte[] buffer, int length, long pts) {
        if (handle != 0 && buffer != null) {
            nativeEncode(handle, buffer, length);
        }
    }

    public synchronized void CloseX264Encode() {
        if (handle != 0) {
            long h = handle;
            handle = 0;
            nativeClose(h);
        }
    }

    /** Called by the native encoder for each encoded frame. */
    private void onEncoded(byte[] data, int length) {
        if (listener != null) {
            listener.h264data(data, length);
        }
    }

    private native long nativeInit(int width, int height, int fps, int bitrate);

    private native int nativeEncode(long handle, byte[] data, int length);

    private native void nativeClose(long handle);
}
