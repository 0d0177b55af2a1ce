package com.ipotensic.baselib.utils;

import android.content.Context;
import android.graphics.Bitmap;

/**
 * NV21 (Y plane, then interleaved V/U) to ARGB_8888 bitmap, in plain Java, with full-range
 * BT.601 (JPEG) coefficients as the camera's yuvj420p stream needs.
 */
public class NV21ToBitmap {
    private int[] argb;

    public NV21ToBitmap(Context context) {
    }

    /** Width and height must be even. */
    public synchronized Bitmap nv21ToBitmap(byte[] nv21, int width, int height) {
        int size = width * height;
        if (argb == null || argb.length != size) {
            argb = new int[size];
        }
        for (int row = 0; row < height; row++) {
            int uvRow = size + (row >> 1) * width;
            for (int col = 0; col < width; col++) {
                int y = nv21[row * width + col] & 0xff;
                int uvIndex = uvRow + (col & ~1);
                int v = (nv21[uvIndex] & 0xff) - 128;
                int u = (nv21[uvIndex + 1] & 0xff) - 128;
                int r = clamp(y + ((359 * v) >> 8));
                int g = clamp(y - ((88 * u + 183 * v) >> 8));
                int b = clamp(y + ((454 * u) >> 8));
                argb[row * width + col] = 0xff000000 | (r << 16) | (g << 8) | b;
            }
        }
        return Bitmap.createBitmap(argb, width, height, Bitmap.Config.ARGB_8888);
    }

    private static int clamp(int value) {
        return value < 0 ? 0 : (value > 255 ? 255 : value);
    }
}
