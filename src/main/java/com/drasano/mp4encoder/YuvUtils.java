package com.drasano.mp4encoder;

/**
 * Colour conversion for the software recorder (native code in libx264sdk).
 */
public class YuvUtils {

    static {
        System.loadLibrary("x264sdk");
    }

    public YuvUtils() {
    }

    /**
     * Converts RGBA bytes (R, G, B, A per pixel, as Bitmap.copyPixelsToBuffer gives for
     * ARGB_8888) to I420 in outI420 (width*height*3/2 bytes). Returns 0, or -1 when an array is
     * too small.
     */
    public native int rgbToI420(byte[] rgb, int width, int height, byte[] outI420);
}
