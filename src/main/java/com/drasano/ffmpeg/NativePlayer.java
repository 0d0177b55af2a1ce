/*
 * Plays a stream through native ffmpeg code and turns its decoded frames into Android bitmaps for
 * one static frame listener. startPlay and stopPlay set isStop, which callback and
 * onBitmapCallback check so that frames arriving after a stop are dropped. Frames arrive three
 * ways: onBitmapCallback copies a ready bitmap, onYuvCallback forwards raw planes to a YUV
 * listener, and callback decodes JPEG or packs four-byte pixels into a bitmap. All three share one
 * fps counter that is logged and reset once at least a second has passed. They are synchronized on
 * the class, as is getFrameBitmap.
 */
package com.drasano.ffmpeg;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.os.Handler;
import android.view.Surface;

import androidx.annotation.NonNull;

import com.generalplus.ffmpegLib.DDLog;
import com.ipotensic.baselib.utils.NV21ToBitmap;

import java.io.File;
import java.io.FileOutputStream;

public class NativePlayer {

    static {
        // Loads yuv2rgb before ffmpeg when the class initializes, so both libraries are in place
        // before any native method of this class can run.
        System.loadLibrary("yuv2rgb");
        System.loadLibrary("ffmpeg");
    }

    public interface OnFrameCallbackListener {
        void onFrame(Bitmap frame);
    }


    private static final int TYPE_JPEG = 0;
    private static final int TYPE_RGBA = 1;
    private static OnFrameCallbackListener frameCallbackListener;
    private static BitmapFactory.Options options;
    private static Bitmap frameBitmap;
    private static Bitmap copyBitmap;

    private static NV21ToBitmap nv21ToBitmap;
    private static Handler handler;

    private static OnYuvListener yuvListener;

    public static void setYuvListener(OnYuvListener yuvListener) {
        NativePlayer.yuvListener = yuvListener;
    }

    /**
     * Stores the converter and handler in static fields before running native init, and returns
     * the native result unchanged.
     */
    public static int init(Context context, Handler handler) {
        NativePlayer.nv21ToBitmap = new NV21ToBitmap(context);
        NativePlayer.handler = handler;
        return init();
    }


    private static native int init();

    /**
     * Clears isStop before native playback starts, so frames reported from then on are handled
     * instead of dropped.
     */
    public static void startPlay(String url) {
        isStop = false;
        play(url);
    }

    private static native void play(String url);


    /**
     * Sets isStop first so later frame callbacks return early, then stops and discards any decode
     * thread, and finally returns the native stop result.
     */
    public static int stopPlay() {
        isStop = true;
        if (yuvDecodeThread != null) {
            yuvDecodeThread.stop();
            yuvDecodeThread = null;
        }
        return stop();
    }

    private static native int stop();


    public static native void setSurface(Surface surface);


    private static YuvDecodeThread yuvDecodeThread;


    /**
     * 接收播放时的位图回调，复制后交给帧监听器
     */
    public static synchronized void onBitmapCallback(Bitmap frame) {
        // fps is one counter shared by all three callbacks, logged and reset whenever at least
        // 1000 ms have passed since fpsStartTime.
        fps++;
        if (System.currentTimeMillis() - fpsStartTime >= 1000) {
            DDLog.w("bitmap real fps:" + fps);
            fps = 0;
            fpsStartTime = System.currentTimeMillis();
        }
        // Frames are skipped while stopped, or when null or recycled. Copying into a new mutable
        // ARGB_8888 bitmap gives getFrameBitmap and the listener their own image, apart from the
        // one passed in. An exception from the copy or from the listener is logged and the frame
        // is lost.
        if (!isStop && frame != null && !frame.isRecycled()) {
            long currentTime = System.currentTimeMillis();
            try {
                copyBitmap = frame.copy(Bitmap.Config.ARGB_8888, true);
                if (frameCallbackListener != null && copyBitmap != null) {
                    frameCallbackListener.onFrame(copyBitmap);
                }
            } catch (Exception e) {
                DDLog.w("缩放出错:" + e.getMessage());
            }
        }
    }


    public static synchronized void onYuvCallback(byte[] y, byte[] u, byte[] v, int width, int height) {
        if (yuvListener != null) {
            yuvListener.onYuvCallback(y, u, v, width, height);
        }

        fps++;
        if (System.currentTimeMillis() - fpsStartTime >= 1000) {
            DDLog.w("yuv real fps:" + fps);
            fps = 0;
            fpsStartTime = System.currentTimeMillis();
        }
    }


    public static native void bitmapToI420(Bitmap data, int width, int height);

    public static native void i420ToRgba(byte[] srcY, byte[] srcU, byte[] srcV, byte[] rgb, int width, int height);

    public static native void i420ToBitmap(byte[] data, int width, int height, @NonNull Bitmap bitmap);


    /**
     * srcY/srcU/srcV 原数据
     * srcWidth 原宽
     * srcHeight 原高
     * dest 目标数据
     * scaleWidth 新宽
     * scaleHeight 新高
     */
    public static native void scaleYUV420(byte[] srcY, byte[] srcU, byte[] srcV, int srcWidth, int srcHeight,
                                          byte[] dest, int scaleWidth, int scaleHeight);

    /**
     * Decode callback that passes bitmaps to the frame listener and ignores YUV output. The
     * listener field is read on each call, so a later setFrameCallbackListener takes effect at
     * once.
     */
    private static YuvDecodeThread.OnDecodeCallback yuvCallbackListener = new YuvDecodeThread.OnDecodeCallback() {

        @Override
        public void onYuvCallback(byte[] yuvData) {
        }

        @Override
        public void onBitmapCallback(Bitmap bitmap) {
            if (frameCallbackListener != null) {
                frameCallbackListener.onFrame(bitmap);
            }
        }
    };


    public static int fps = 0;

    private static long fpsStartTime = 0;


    private static boolean isStop = false;


    /**
     * Returns at once while stopped. Otherwise it counts the frame and handles it by type; any
     * type other than 0 or 1 is counted but ignored.
     */
    public static synchronized void callback(byte[] buffer, int width, int height, int type) {
        if (isStop) {
            return;
        }
        fps++;
        if (System.currentTimeMillis() - fpsStartTime >= 1000) {
            DDLog.w("rgb real fps:" + fps);
            fps = 0;
            fpsStartTime = System.currentTimeMillis();
        }
        if (type == TYPE_JPEG) {
            try {
                // If decoding yields null, getWidth throws and the catch logs "bitmap error". A
                // decoded bitmap is only logged, never stored.
                Bitmap bitmap = BitmapFactory.decodeByteArray(buffer, 0, buffer.length);
                DDLog.w("bitmap width:" + bitmap.getWidth());
                DDLog.w("bitmap height:" + bitmap.getHeight());
            } catch (Exception e) {
                DDLog.e("bitmap error");
            }
        } else if (type == TYPE_RGBA) {
            // Because of isSave, only the first RGBA buffer after the class loads is written to
            // rtsp.yuv in external storage. Write errors are ignored.
            if (!isSave) {
                isSave = true;
                try {
                    FileOutputStream fileOutputStream = new FileOutputStream(Environment.getExternalStorageDirectory() + File.separator + "rtsp.yuv");
                    fileOutputStream.write(buffer);
                    fileOutputStream.close();
                } catch (Exception e) {
                }
            }

            //赋值ARGB
            int[] pixels = new int[width * height];
            // buffer holds 4 bytes per pixel with a row stride of width*4. Bytes 0, 1 and 2 fill
            // R, G and B under alpha 255, and byte 3 is skipped.
            for (int i = 0; i < height; i++) {
                for (int j = 0; j < width; j++) {
                    // Worked example: bytes 10, 20 and 30 at one pixel give 255, then 0xFF0A, then
                    // 0xFF0A14, then 0xFF0A141E, which is an opaque pixel with R=10, G=20 and B=30
                    // in ARGB order.
                    pixels[i * width + j] = 255;
                    pixels[i * width + j] <<= 8;
                    pixels[i * width + j] += buffer[i * width * 4 + j * 4 + 0] & 0xFF;
                    pixels[i * width + j] <<= 8;
                    pixels[i * width + j] += buffer[i * width * 4 + j * 4 + 1] & 0xFF;
                    pixels[i * width + j] <<= 8;
                    pixels[i * width + j] += buffer[i * width * 4 + j * 4 + 2] & 0xFF;
                }
            }
            frameBitmap = Bitmap.createBitmap(pixels, width, height,
                    Bitmap.Config.ARGB_8888);
        }
    }


    /**
     * 获取解码后的图像
     */
    public static synchronized Bitmap getFrameBitmap() {
        // Returns the latest copy made by onBitmapCallback, or null before the first one. The
        // frame listener received this same instance.
        return copyBitmap;
    }


    public static void setFrameCallbackListener(OnFrameCallbackListener frameCallbackListener) {
        NativePlayer.frameCallbackListener = frameCallbackListener;
    }

    private static boolean isSave = false;
    private static boolean isDecode = false;

}
