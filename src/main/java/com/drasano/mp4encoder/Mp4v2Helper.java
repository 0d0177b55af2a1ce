/*
 * Static JNI bridge to the native mp4Muxer library, loaded once when the class is first used; call
 * initMp4Encoder, then mp4VEncode for each chunk, then closeMp4Encoder.
 */
package com.drasano.mp4encoder;

public class Mp4v2Helper {
    static {
        System.loadLibrary("mp4Muxer");
    }

    /**
     * 初始化视频编码
     */
    public static native int initMp4Encoder(String path, int width, int height, int frameRate);

    /**
     * 视频编码
     */
    public static native int mp4VEncode(byte[] data, int dataLen);

    /**
     * 关闭
     */
    public static native void closeMp4Encoder();
}
