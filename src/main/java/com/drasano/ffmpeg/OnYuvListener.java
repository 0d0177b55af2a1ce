package com.drasano.ffmpeg;

/**
 * Receives each decoded preview frame as I420 planes (Y: width*height, U and V: a quarter each),
 * on the native player's thread.
 */
public interface OnYuvListener {
    void onYuvCallback(byte[] y, byte[] u, byte[] v, int width, int height);
}
