/*
 * Converts queued Y, U and V planes into bitmaps and repacked YUV buffers on a background thread.
 * addYuvData enqueues frames up to a small bound and notifies lock. The thread that start creates
 * drains the queue under that lock. For each frame it builds an NV21 buffer for the bitmap
 * callback, then rewrites the chroma part in the layout that GlobalState.supportFormat selects for
 * the YUV callback. stop clears the queue and wakes the thread so that its loop ends.
 */
package com.drasano.ffmpeg;

import android.graphics.Bitmap;

import androidx.annotation.NonNull;

import com.generalplus.ffmpegLib.DDLog;
import com.ipotensic.baselib.config.GlobalState;
import com.ipotensic.baselib.utils.NV21ToBitmap;

import java.util.Queue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * 解码线程
 */
public class YuvDecodeThread {

    public interface OnDecodeCallback {
        void onYuvCallback(byte[] yuvData);

        void onBitmapCallback(Bitmap bitmap);
    }

    private OnDecodeCallback callback;

    private NV21ToBitmap nv21ToBitmap;
    private volatile Queue<byte[][]> yuvData = new LinkedBlockingQueue<>();
    private Thread decodeThread;
    private boolean isRunning = false;
    private Bitmap callbackBitmap;

    private int width;
    private int height;

    /**
     * width and height fix how many bytes are read from each queued frame: Y must hold at least
     * width*height bytes, and U and V at least width*height/4 each.
     */
    public YuvDecodeThread(NV21ToBitmap nv21ToBitmap, int width, int height, @NonNull OnDecodeCallback callback) {
        this.width = width;
        this.height = height;
        this.callback = callback;
        this.nv21ToBitmap = nv21ToBitmap;
    }

    private byte[] lock = new byte[1];

    public void start() {
        // Calling start while the thread is running does nothing; after stop, it creates a new
        // thread.
        if (decodeThread == null || !isRunning) {
            isRunning = true;
            decodeThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    while (isRunning) {
                        synchronized (lock) {
                            try {
                                while (yuvData.size() > 0) {
                                    byte[][] frameData = yuvData.remove();
                                    // Holds a full 4:2:0 frame of width*height*3/2 bytes.
                                    byte[] yuv = new byte[width * height + width * height / 4 + width * height / 4];
                                    System.arraycopy(frameData[0], 0, yuv, 0, width * height);
                                    // 先按NV21排列（V在前，U在后）生成位图
                                    for (int i = 0; i < width * height / 4; ++i) {
                                        yuv[width * height + 2 * i + 1] = frameData[1][i];
                                        yuv[width * height + 2 * i] = frameData[2][i];
                                    }
                                    callbackBitmap = nv21ToBitmap.nv21ToBitmap(yuv, width, height);
                                    if (callbackBitmap != null) {
                                        // Both callbacks run on the decode thread while lock is
                                        // held, so addYuvData blocks until they return.
                                        callback.onBitmapCallback(callbackBitmap);
                                    }
                                    // The same buffer is rewritten after the bitmap is made, and
                                    // only its chroma part changes: planar U then V for YUV420,
                                    // interleaved U,V for NV12, or planar V then U for YV12. Any
                                    // other value keeps the NV21 layout.
                                    switch (GlobalState.supportFormat) {
                                        case YUV420:
                                            System.arraycopy(frameData[1], 0, yuv, width * height, width * height / 4);
                                            System.arraycopy(frameData[2], 0, yuv, width * height + width * height / 4, width * height / 4);
                                            break;
                                        case NV12:
                                            for (int i = 0; i < width * height / 4; ++i) {
                                                yuv[width * height + 2 * i] = frameData[1][i];
                                                yuv[width * height + 2 * i + 1] = frameData[2][i];
                                            }
                                            break;
                                        case YV12:
                                            System.arraycopy(frameData[2], 0, yuv, width * height, width * height / 4);
                                            System.arraycopy(frameData[1], 0, yuv, width * height + width * height / 4, width * height / 4);
                                            break;
                                        default:
                                            break;
                                    }
                                    callback.onYuvCallback(yuv);
                                }
                                // After each drain the thread waits until addYuvData or stop
                                // notifies. Any exception, such as a plane that is too short, is
                                // logged, and the loop goes on with the next frame.
                                lock.wait();
                            } catch (Exception e) {
                                DDLog.e("解码出错:" + e);
                            }
                        }
                    }
                }
            });
            decodeThread.start();
        }

    }

    public void addYuvData(byte[] srcY, byte[] srcU, byte[] srcV) {
        synchronized (lock) {
            // Sizes 0 through 5 accept a frame, so up to six can be queued. Later frames are
            // dropped without notice until the thread drains the queue.
            if (yuvData.size() <= 5) {
                byte[][] frameData = new byte[3][];
                frameData[0] = srcY;
                frameData[1] = srcU;
                frameData[2] = srcV;
                yuvData.add(frameData);
                lock.notify();
            }
        }
    }

    /**
     * Clearing the queue drops frames not yet converted. The notify wakes a waiting thread, which
     * then sees isRunning false and exits.
     */
    public void stop() {
        synchronized (lock) {
            isRunning = false;
            yuvData.clear();
            lock.notify();
        }
    }

}
