package com.drasano.idepstech.wifi;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;

import com.ipotensic.baselib.listeners.OnRecordingStateListener;
import com.ipotensic.baselib.utils.DDLog;
import com.ipotensic.baselib.utils.NV21ToBitmap;
import com.drasano.ffmpeg.YuvDecodeThread;
import com.drasano.mp4encoder.Mp4SoftEncoder;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Records the live preview to an MP4 file. Type 0, the only one, is the software path: each I420
 * frame becomes a Bitmap in {@link YuvDecodeThread}, and {@link Mp4SoftEncoder} encodes the
 * newest bitmap at 20 fps. Frames of another size than the recording's are reported once through
 * onRecordResolutionChanged (on the main thread) and not recorded.
 */
public class RecordManager {
    private final Object lock = new Object();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private int type;
    private Mp4SoftEncoder encoder;
    private YuvDecodeThread decodeThread;
    private OnRecordingStateListener listener;
    private Timer progressTimer;
    private int width;
    private int height;
    private long startTime;
    private volatile boolean isRecording = false;
    private boolean isSizeMismatch = false;

    public void setType(int type) {
        this.type = type;
    }

    /** @throws RuntimeException with a message when the type is unknown or the recorder cannot start */
    public void startRecord(String path, int w, int h, OnRecordingStateListener listener) {
        if (type != 0) {
            throw new UnsupportedOperationException("record type " + type + " not supported");
        }
        endRecord();
        synchronized (lock) {
            final Mp4SoftEncoder softEncoder = new Mp4SoftEncoder(path, w, h);
            encoder = softEncoder;
            this.listener = listener;
            width = w;
            height = h;
            isSizeMismatch = false;
            decodeThread = new YuvDecodeThread(new NV21ToBitmap(null), w, h, new YuvDecodeThread.OnDecodeCallback() {
                @Override
                public void onYuvCallback(byte[] yuvData) {
                }

                @Override
                public void onBitmapCallback(Bitmap bitmap) {
                    try {
                        softEncoder.addBitmap(bitmap);
                    } catch (Exception e) {
                        DDLog.e("录像编码出错:" + e);
                        fail(softEncoder, e.toString());
                    }
                }
            });
            decodeThread.start();
            startTime = System.currentTimeMillis();
            isRecording = true;
            progressTimer = new Timer("record-progress", true);
            progressTimer.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {
                    listener.OnRecordProgress(getRecordTime());
                }
            }, 1000, 1000);
        }
        listener.OnRecordStart();
    }

    public void addYuvData(byte[] y, byte[] u, byte[] v, int w, int h) {
        YuvDecodeThread thread;
        synchronized (lock) {
            if (!isRecording) {
                return;
            }
            if (w != width || h != height) {
                if (!isSizeMismatch) {
                    isSizeMismatch = true;
                    mainHandler.post(listener::onRecordResolutionChanged);
                }
                return;
            }
            isSizeMismatch = false;
            thread = decodeThread;
        }
        thread.addYuvData(y, u, v);
    }

    /** Stops taking frames and closes the encoder; the MP4 file is complete when this returns. */
    public void endRecord() {
        OnRecordingStateListener l = stop(null);
        if (l != null) {
            l.OnRecordEnd();
        }
    }

    /** Ends the recording on another thread, since endRecord waits for the decode thread calling this. */
    private void fail(final Mp4SoftEncoder failed, final String message) {
        new Thread(() -> {
            OnRecordingStateListener l = stop(failed);
            if (l != null) {
                l.onError(message);
            }
        }).start();
    }

    /** Stops the recording (only if it uses onlyEncoder, when given); returns its listener or null. */
    private OnRecordingStateListener stop(Mp4SoftEncoder onlyEncoder) {
        synchronized (lock) {
            if (!isRecording || (onlyEncoder != null && onlyEncoder != encoder)) {
                return null;
            }
            isRecording = false;
            progressTimer.cancel();
            decodeThread.stop();
            encoder.finish();
            return listener;
        }
    }

    /** Elapsed seconds of the running recording, 0 when not recording. */
    public int getRecordTime() {
        return isRecording ? (int) ((System.currentTimeMillis() - startTime) / 1000) : 0;
    }
}
