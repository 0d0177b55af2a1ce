/*
 * Turns a stream of Bitmaps into an MP4 file. Each added bitmap is converted to I420 and kept as
 * the latest frame, and a background thread started by the first addBitmap call pushes that frame
 * to the x264sdk encoder about every 50 ms. Encoded output comes back through h264data and is
 * written with Mp4v2Helper while recording is active. The constructor opens both encoders, and
 * finish() stops the loop and closes them.
 */
package com.drasano.mp4encoder;

import android.graphics.Bitmap;
import android.util.Log;

import java.nio.ByteBuffer;

public class Mp4SoftEncoder implements x264sdk.listener {

    private YuvUtils yuvUtils;
    private x264sdk x264sdk;
    private final int FPS = 20;//FPS
    private final int BITRATE = 90000;//码率
    private int time;
    /** Timestamps tick at 90000 per second. */
    private int timeSpan = 4500;  //需要根据帧率换算的  【FPS*timeSpan = 90000】
    private int frameCount = 0;
    private volatile byte[] yuvData;
    private volatile boolean isStart = false;
    private Thread encodeThread = null;

    public Mp4SoftEncoder(String path, int width, int height) {
        yuvUtils = new YuvUtils();
        x264sdk = new x264sdk(this);
        x264sdk.initX264Encode(width, height, FPS, BITRATE);//初始化编码器
        Mp4v2Helper.initMp4Encoder(path, width, height, FPS);
    }

    public synchronized void addBitmap(Bitmap bitmap) {
        ByteBuffer buffer = ByteBuffer.allocate(bitmap.getByteCount());
        bitmap.copyPixelsToBuffer(buffer);
        byte[] rgb = buffer.array();
        // I420 holds a full luma plane plus two quarter-size chroma planes.
        byte[] yuv = new byte[bitmap.getWidth() * bitmap.getHeight() * 3 / 2];
        yuvUtils.rgbToI420(rgb, bitmap.getWidth(), bitmap.getHeight(), yuv);
        yuvData = yuv;
        if (encodeThread == null) {
            // Raised before the thread starts, so a finish() that comes first is not undone.
            isStart = true;
            encodeThread = new Thread(h264Encoder);
            encodeThread.start();
        }
    }

    public synchronized void finish() {
        isStart = false;
        if (x264sdk != null) {
            x264sdk.CloseX264Encode();
        }
        Mp4v2Helper.closeMp4Encoder();
        // Logs the expected duration in whole seconds, e.g. 130 frames / 20 = 6.
        Log.e("DDLog", "理论时间: " + (frameCount / FPS));
    }

    private Runnable h264Encoder = new Runnable() {
        @Override
        public void run() {
            while (isStart) {
                if (x264sdk == null || yuvData == null) {
                    continue;
                }
                // The timestamp grows by a fixed step per pushed frame, not by wall-clock time.
                time += timeSpan;
                long curTime = System.currentTimeMillis();
                x264sdk.PushOriStream(yuvData, yuvData.length, time);
                ++frameCount;
                try {
                    long consumingTime = System.currentTimeMillis() - curTime;
                    // Pads each iteration to 50 ms (1000 / FPS), so the latest bitmap is repeated
                    // at a steady rate when bitmaps arrive more slowly.
                    if (consumingTime < 50) {
                        Thread.sleep(50 - consumingTime);
                    }
                } catch (Exception e) {
                }
            }
            encodeThread = null;
        }
    };

    @Override
    public void h264data(byte[] data, int length) {
        // Output arriving after finish() has cleared the flag is dropped, so nothing is written
        // after the muxer is closed.
        if (isStart) {
            Mp4v2Helper.mp4VEncode(data, length);
        }
    }

}
