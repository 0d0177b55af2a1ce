package com.ipotensic.baselib.utils;

import android.content.Context;
import android.graphics.Bitmap;

/**
 * NV21 (Y plane, then interleaved V/U) to ARGB_8888 bitmap, in plain Java. Uses full-range
 * BT.601 (JPEG) coefficients, matching the camera's yuvj420p stream.
 */
public class NV21ToBitmap {
    private int[] argb;

    public NV21ToBitmap(Context context) {
    }

    /**
     * @return the bitmap, or null when the input is too short or the sizes are invalid
     */
    public synchronized Bitmap nv21ToBitmap(byte[] nv21, int width, int height) {
        int chromaWidth = (width + 1) / 2;
        int chromaHeight = (height + 1) / 2;
        if (nv21 == null || width <= 0 || height <= 0
                || nv21.length < width * height + chromaWidth * chromaHeight * 2) {
            return null;
        }
        try {
            int size = width * height;
            if (argb == null || argb.length != size) {
                argb = new int[size];
            }
            int[] pixels = argb;
            for (int row = 0; row < height; row++) {
                int uvRow = size + (row >> 1) * chromaWidth * 2;
                for (int col = 0; col < width; col++) {
                    int y = nv21[row * width + col] & 0xff;
                    int uvIndex = uvRow + (col >> 1) * 2;
                    int v = (nv21[uvIndex] & 0xff) - 128;
                    int u = (nv21[uvIndex + 1] & 0xff) - 128;
                    int r = clamp(y + ((359 * v) >> 8));
                    int g = clamp(y - ((88 * u + 183 * v) >> 8));
                    int b = clamp(y + ((454 * u) >> 8));
                    pixels[row * width + col] = 0xff000000 | (r << 16) | (g << 8) | b;
                }
            }
            return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
        } catch (Exception e) {
            DDLog.e("NV21转换失败:" + e.getMessage());
            return null;
        }
    }

    private static int clamp(int value) {
        return value < 0 ? 0 : (value > 255 ? 255 : value);
    }
}
