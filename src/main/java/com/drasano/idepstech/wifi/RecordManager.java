package com.drasano.idepstech.wifi;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;

import com.ipotensic.baselib.listeners.OnRecordingStateListener;
import com.ipotensic.baselib.utils.DDLog;
import com.ipotensic.baselib.utils.NV21ToBitmap;
import com.drasano.ffmpeg.YuvDecodeThread;
import com.drasano.mp4encoder.Mp4SoftEncoder;

import java.io.File;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Records the live preview to an MP4 file.
 * <p>
 * Type 0 is the software path: each I420 frame goes through {@link YuvDecodeThread}, which makes
 * a Bitmap of it (NV21ToBitmap), and {@link Mp4SoftEncoder} encodes the newest bitmap at 20 fps
 * with x264 and writes it through Mp4v2Helper. The listener gets OnRecordStart, OnRecordProgress
 * every second with the elapsed seconds, OnRecordEnd once endRecord has closed the file,
 * onError with a message, and onRecordResolutionChanged (on the main thread) when frames of
 * another size than the recording's arrive; such frames are not recorded.
 */
public class RecordManager {

    /** The software path (YuvDecodeThread + Mp4SoftEncoder), the only type callers use. */
    public static final int TYPE_SOFTWARE = 0;

    private final Object lock = new Object();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private int type = TYPE_SOFTWARE;

    private Mp4SoftEncoder encoder;
    private YuvDecodeThread decodeThread;
    private volatile OnRecordingStateListener listener;
    private Timer progressTimer;
    private int width;
    private int height;
    private long startTime;
    private volatile boolean isRecording = false;
    private boolean isSizeMismatch = false;

    public RecordManager() {
    }

    public void setType(int type) {
        this.type = type;
    }

    /**
     * Opens the encoder and the MP4 file at path and starts taking frames of w x h.
     *
     * @throws RuntimeException with a message when the type is unknown or the recorder cannot start
     */
    public void startRecord(String path, int w, int h, OnRecordingStateListener listener) {
        if (type != TYPE_SOFTWARE) {
            throw new UnsupportedOperationException("record type " + type + " not supported");
        }
        if (path == null || w <= 0 || h <= 0) {
            throw new IllegalArgumentException("invalid recording target " + path + " " + w + "x" + h);
        }
        File parent = new File(path).getAbsoluteFile().getParentFile();
        if (parent == null || !(parent.isDirectory() || parent.mkdirs()) || !parent.canWrite()) {
            throw new IllegalStateException("cannot write to " + parent);
        }
        endRecord();
        synchronized (lock) {
            final Mp4SoftEncoder softEncoder;
            try {
                softEncoder = new Mp4SoftEncoder(path, w, h);
            } catch (LinkageError e) {
                throw new IllegalStateException("native encoder unavailable: " + e.getMessage(), e);
            }
            this.encoder = softEncoder;
            this.listener = listener;
            this.width = w;
            this.height = h;
            this.isSizeMismatch = false;
            // NV21ToBitmap converts in plain Java and needs no context.
            decodeThread = new YuvDecodeThread(new NV21ToBitmap(null), w, h, new YuvDecodeThread.OnDecodeCallback() {
                @Override
                public void onYuvCallback(byte[] yuvData) {
                }

                @Override
                public void onBitmapCallback(Bitmap bitmap) {
                    try {
                        softEncoder.addBitmap(bitmap);
                    } catch (Exception e) {
                        DDLog.e("录像编码出错:" + e.getMessage());
                        fail(softEncoder, e.getMessage() != null ? e.getMessage() : e.toString());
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
                    OnRecordingStateListener l = RecordManager.this.listener;
                    if (isRecording && l != null) {
                        l.OnRecordProgress(getRecordTime());
                    }
                }
            }, 1000, 1000);
        }
        if (listener != null) {
            listener.OnRecordStart();
        }
    }

    /** Takes one I420 frame; frames of another size than the recording's are reported and skipped. */
    public void addYuvData(byte[] y, byte[] u, byte[] v, int w, int h) {
        YuvDecodeThread thread;
        synchronized (lock) {
            if (!isRecording || decodeThread == null || y == null || u == null || v == null) {
                return;
            }
            if (w != width || h != height) {
                if (!isSizeMismatch) {
                    isSizeMismatch = true;
                    final OnRecordingStateListener l = listener;
                    if (l != null) {
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                l.onRecordResolutionChanged();
                            }
                        });
                    }
                }
                return;
            }
            isSizeMismatch = false;
            if (y.length < w * h || u.length < w * h / 4 || v.length < w * h / 4) {
                return; // incomplete planes would only make the decode thread fail
            }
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

    /**
     * Ends the recording that uses failed and reports onError. Runs on its own thread, because it
     * is called from the decode thread, which endRecord waits for.
     */
    private void fail(final Mp4SoftEncoder failed, final String message) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                OnRecordingStateListener l = stop(failed);
                if (l != null) {
                    l.onError(message);
                }
            }
        }, "record-error").start();
    }

    /**
     * Stops the running recording (only if it uses onlyEncoder, when that is non-null) and
     * returns its listener, or null when there was nothing to stop.
     */
    private OnRecordingStateListener stop(Mp4SoftEncoder onlyEncoder) {
        OnRecordingStateListener l;
        synchronized (lock) {
            if (!isRecording || (onlyEncoder != null && onlyEncoder != encoder)) {
                return null;
            }
            isRecording = false;
            if (progressTimer != null) {
                progressTimer.cancel();
                progressTimer = null;
            }
            if (decodeThread != null) {
                decodeThread.stop();
                decodeThread = null;
            }
            try {
                if (encoder != null) {
                    encoder.finish();
                }
            } catch (Exception e) {
                DDLog.e("录像结束出错:" + e.getMessage());
            }
            encoder = null;
            l = listener;
            listener = null;
        }
        return l;
    }

    /** Elapsed seconds of the running recording, 0 when not recording. */
    public int getRecordTime() {
        if (!isRecording) {
            return 0;
        }
        return (int) ((System.currentTimeMillis() - startTime) / 1000);
    }
}
