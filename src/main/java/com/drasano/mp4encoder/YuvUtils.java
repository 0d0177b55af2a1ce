package com.drasano.mp4encoder;

import android.graphics.Bitmap;

import java.nio.ByteBuffer;

/**
 * Colour conversion for the software recorder (native code in libx264sdk).
 */
public class YuvUtils {

    static {
        System.loadLibrary("x264sdk");
    }

    /** Byte offsets of R, G and B in a pixel of Bitmap.copyPixelsToBuffer; found once. */
    private static int[] channelOffsets;

    public YuvUtils() {
    }

    /**
     * Converts the bytes Bitmap.copyPixelsToBuffer gives for ARGB_8888 (R, G, B, A per pixel on
     * Android) to I420 in outI420 (width*height*3/2 bytes). Returns 0, or -1 when an array is too
     * small.
     */
    public int rgbToI420(byte[] rgb, int width, int height, byte[] outI420) {
        int[] offsets = channelOffsets();
        return rgbToI420(rgb, width, height, outI420, offsets[0], offsets[1], offsets[2]);
    }

    /**
     * Android stores R, G, B, A; a JVM test runtime may store B, G, R, A. A 1x1 probe bitmap of a
     * known colour shows which, so the recording's colours are right on both.
     */
    private static synchronized int[] channelOffsets() {
        if (channelOffsets == null) {
            int[] offsets = {0, 1, 2};
            try {
                Bitmap probe = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
                probe.setPixel(0, 0, 0xFF102030);
                ByteBuffer buffer = ByteBuffer.allocate(4);
                probe.copyPixelsToBuffer(buffer);
                probe.recycle();
                byte[] px = buffer.array();
                int[] found = {-1, -1, -1};
                for (int i = 0; i < 4; i++) {
                    if (px[i] == 0x10) found[0] = i;
                    if (px[i] == 0x20) found[1] = i;
                    if (px[i] == 0x30) found[2] = i;
                }
                if (found[0] >= 0 && found[1] >= 0 && found[2] >= 0) {
                    offsets = found;
                }
            } catch (RuntimeException e) {
                // keep R, G, B, A
            }
            channelOffsets = offsets;
        }
        return channelOffsets;
    }

    private native int rgbToI420(byte[] rgb, int width, int height, byte[] outI420,
                                 int redOffset, int greenOffset, int blueOffset);
}
