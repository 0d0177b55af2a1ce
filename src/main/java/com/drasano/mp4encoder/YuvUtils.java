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

    /** Byte offset of red in a copyPixelsToBuffer pixel: 0 on Android (R, G, B, A), 2 where B, G, R, A. */
    private static int redOffset = -1;

    /** The bytes Bitmap.copyPixelsToBuffer gives for ARGB_8888 to I420 in outI420. */
    public int rgbToI420(byte[] rgb, int width, int height, byte[] outI420) {
        if (redOffset < 0) {
            Bitmap probe = Bitmap.createBitmap(new int[]{0xFF102030}, 1, 1, Bitmap.Config.ARGB_8888);
            ByteBuffer buffer = ByteBuffer.allocate(4);
            probe.copyPixelsToBuffer(buffer);
            redOffset = buffer.get(0) == 0x10 ? 0 : 2;
        }
        return rgbToI420(rgb, width, height, outI420, redOffset);
    }

    private native int rgbToI420(byte[] rgb, int width, int height, byte[] outI420, int redOffset);
}
