/*
 * Holds one shared camera preview controller that the screen connects with setGlSurfaceView. Each
 * incoming YUV frame goes to onPreviewData: it is drawn on the GL view, handed to the
 * RecordManager while recording, and turned into a saved JPEG when a photo has been asked for.
 * Photo and video requests only set flags and targets, and the frame path then does the work, so a
 * photo is taken from the next frame that arrives. setGlSurfaceView also supplies the Context and
 * the shutter sound that startRecord, takePhoto and stopRecord use, so it must run before them.
 * Rotation and zoom live here, so they outlast a change of view.
 */
package com.drasano.idepstech;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;

import androidx.annotation.Nullable;

import com.ipotensic.baselib.SoundPoolPlayer;
import com.ipotensic.baselib.exceptions.ColorFormatNotSupportException;
import com.ipotensic.baselib.exceptions.ResolutionNotSupportException;
import com.ipotensic.baselib.listeners.MagicTouchListener;
import com.ipotensic.baselib.listeners.OnRecordingStateListener;
import com.ipotensic.baselib.listeners.OnTakePhotoStateListener;
import com.ipotensic.baselib.utils.DDLog;
import com.ipotensic.baselib.utils.FormatUtil;
import com.drasano.ffmpeg.NativePlayer;
import com.drasano.idepstech.utils.FileManager;
import com.drasano.idepstech.wifi.RecordManager;
import com.drasano.opengl.JfGLSurfaceView;

import java.io.File;
import java.nio.ByteBuffer;

public class PreviewManager {

    /**
     * Volatile, so the double-checked locking in getInstance never hands out a half-built object.
     */
    private static volatile PreviewManager instance = null;
    private RecordManager recordManager;
    private Context context;
    private OnPreviewListener previewListener;
    private JfGLSurfaceView glSurfaceView;

    private SoundPoolPlayer soundPoolPlayer;
    private String photoPath;
    private int photoWidth;
    private int photoHeight;
    /**
     * Zoom factor, kept between 1.0 and 2.6 by scaleToBig and scaleToSmall.
     */
    private double scaleLevel = 1.0;
    /**
     * Rotation for rotate(), stepping 0, 90, 180, 270 and back to 0.
     */
    private int rotateDegree = 0;

    private boolean isRecord = false;
    /**
     * Volatile because takePhoto sets it on one thread while onPreviewData reads and clears it on
     * the frame thread.
     */
    private volatile boolean isTakePhoto = false;

    private OnTakePhotoStateListener takePhotoStateListener; //拍照结果监听
    private String videoPath;

    private PreviewManager() {
    }

    public static PreviewManager getInstance() {
        if (instance == null) {
            synchronized (PreviewManager.class) {
                if (instance == null) {
                    instance = new PreviewManager();
                }
            }
        }
        return instance;
    }

    @SuppressLint("ClickableViewAccessibility")
    public void setGlSurfaceView(final JfGLSurfaceView surfaceView) {
        this.glSurfaceView = surfaceView;
        // A new screen shows the rotation and zoom kept here, so the next step goes on from them.
        surfaceView.setRotate(rotateDegree);
        surfaceView.setScale((float) scaleLevel);
        // Context and sound player come from the view, so the memory checks, resource strings and
        // shutter sound need this call first.
        context = surfaceView.getContext();
        soundPoolPlayer = new SoundPoolPlayer(context);
        // A positive pinch percentage zooms in and zero or below zooms out, each by that
        // percentage of the scale factor.
        surfaceView.setOnTouchListener(new MagicTouchListener(new MagicTouchListener.OnEventListener() {
            @Override
            public void onTouchScale(int scalePercent) {
                DDLog.i("scalePercent:" + scalePercent);
                if (scalePercent > 0) {
                    scaleToBig(scalePercent);
                } else {
                    scaleToSmall(scalePercent);
                }
            }

            @Override
            public void onSingleClicked() {
                if (previewListener != null) {
                    previewListener.onSingleTouched();
                }
            }
        }));
    }

    /**
     * Called once per decoded frame with separate Y, U and V planes; it draws the frame, records
     * it if needed and takes any pending photo.
     */
    public void onPreviewData(byte[] y, byte[] u, byte[] v, int width, int height) {

        if (glSurfaceView != null) {
            glSurfaceView.setYUVData(width, height, y, u, v);
        }

        try {
            // Frames are passed on only after startRecord has succeeded and until stopRecord or
            // onRecordError.
            if (isRecord && recordManager != null) {
                recordManager.addYuvData(y, u, v, width, height);
            }
            if (isTakePhoto) {
                // Cleared before the slow conversion, so only one frame becomes the photo, even
                // when the conversion throws.
                isTakePhoto = false;

                byte[] rgba = null;
                // Four bytes per pixel for RGBA; for example 1280x720 needs 3,686,400 bytes.
                int size = width * height * 4;

                try {
                    rgba = new byte[size];
                    long startTime = System.currentTimeMillis();
                    // The native call fills rgba from the I420 planes; the buffer is then rewound
                    // so copyPixelsFromBuffer reads from the start.
                    NativePlayer.i420ToRgba(y, u, v, rgba, width, height);
                    Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                    ByteBuffer buffer = ByteBuffer.allocate(size);
                    buffer.put(rgba);
                    buffer.rewind();
                    bitmap.copyPixelsFromBuffer(buffer);
                    DDLog.w("拍照耗时：" + (System.currentTimeMillis() - startTime));
                    // Scales to the size asked for in takePhoto when the frame size differs; for
                    // example a 1280x720 frame asked as 1920x1080 is scaled up.
                    if (width != photoWidth || height != photoHeight) {
                        bitmap = Bitmap.createScaledBitmap(bitmap, photoWidth, photoHeight, false);
                    }
                    // The file name comes from the current time, inside the picture folder.
                    photoPath = FileManager.getInstance().getPictureDir() + File.separator + FormatUtil.formatCurTime() + ".jpg";
                    boolean isSuccess = FileManager.getInstance().saveBmp2Gallery(context, bitmap, photoPath);
                    // Reports the save result; any failure in conversion or saving goes to onError
                    // with the exception message.
                    takePhotoStateListener.onTakePhoto(isSuccess);
                } catch (Exception e) {
                    takePhotoStateListener.onError(e.getMessage());
                }
            }

        } catch (Exception e) {
            DDLog.e("预览数据处理出错:" + e);
        }
    }

    /**
     * Checks free storage first, then names the file by the current time and starts the recorder
     * at w by h.
     */
    public void startRecord(int type, int w, int h, OnRecordingStateListener recordingStateListener) {
        if (!FileManager.getInstance().isMemoryEnoughToRecording(context)) {  //如果储存空间不够
            recordingStateListener.onError(context.getResources().getString(R.string.txt_full_memory));
            return;
        }

        try {
            DDLog.w("开始录像");
            videoPath = FileManager.getInstance().getVideoDir() + File.separator + FormatUtil.formatCurTime() + ".mp4";
            // Created once and reused by later recordings; type is set again each time.
            if (null == recordManager) {
                recordManager = new RecordManager();
            }
            recordManager.setType(type);
            recordManager.startRecord(videoPath, w, h, recordingStateListener);
            // Set only after startRecord returns, so a failed start never forwards frames.
            isRecord = true;
        } catch (Exception e) {
            DDLog.e("录像初始化失败:" + e.getMessage());
            // Size and colour-format failures both give the "not supported" message; other
            // failures pass their own message.
            if (e instanceof ResolutionNotSupportException) {
                recordingStateListener.onError(context.getResources().getString(R.string.txt_your_phone_not_support));
            } else if (e instanceof ColorFormatNotSupportException) {
                recordingStateListener.onError(context.getResources().getString(R.string.txt_your_phone_not_support));
            } else {
                recordingStateListener.onError(e.getMessage());
            }
        }
    }

    /**
     * Ends the recorder and adds the video to the gallery; it does nothing if no recording is
     * running.
     */
    public void stopRecord() {
        if (isRecord && recordManager != null) {
            // Cleared first, so frames that come in while the recorder ends are no longer passed
            // to it.
            isRecord = false;
            recordManager.endRecord();
            FileManager.getInstance().saveVideoToGallery(context, videoPath);
        }
    }

    /**
     * Only stores the size and listener and arms the flag; the next frame in onPreviewData makes
     * the photo.
     */
    public void takePhoto(int w, int h, OnTakePhotoStateListener listener) {
        if (!FileManager.getInstance().isMemoryEnoughToRecording(context)) {  //如果储存空间不够
            listener.onError(context.getResources().getString(R.string.txt_full_memory));
            return;
        }
        this.photoWidth = w;
        this.photoHeight = h;
        this.takePhotoStateListener = listener;
        // Armed after the listener is set, so the frame thread never finds it missing.
        this.isTakePhoto = true;
        this.takePhotoStateListener.onStart();
        soundPoolPlayer.play();
    }

    public void rotate() {
        if (glSurfaceView != null) {
            // Adds 90 up to 270, then wraps to 0.
            if (rotateDegree < 270) {
                rotateDegree += 90;
            } else {
                rotateDegree = 0;
            }
            glSurfaceView.setRotate(rotateDegree);
        }
    }

    /**
     * Sets a given angle on the view without changing rotateDegree, so a later rotate() steps on
     * from the stored value.
     */
    public void rotate(short degree) {
        if (glSurfaceView != null) {
            glSurfaceView.setRotate(degree);
        }
    }

    /**
     * Returns 0 whenever no recording is running.
     */
    public int getRecordTime() {
        if (isRecord && recordManager != null) {
            return recordManager.getRecordTime();
        }
        return 0;
    }

    /**
     * Stops frames being passed to the recorder, without ending it or saving the video.
     */
    public void onRecordError() {
        isRecord = false;
    }

    public boolean isRecord() {
        return isRecord;
    }

    /**
     * With no percentage the zoom grows by 0.4; otherwise by percent/100, for example 30 adds 0.3,
     * and 2.5 + 0.3 becomes 2.6 after the cap.
     */
    public void scaleToBig(@Nullable Integer percent) {
        if (this.glSurfaceView == null) {
            return;
        }
        if (null == percent) {
            scaleLevel += 0.4;
        } else {
            scaleLevel += percent / 100.0;
        }
        if (scaleLevel >= 2.6) {
            scaleLevel = 2.6;
        }
        this.glSurfaceView.setScale((float) scaleLevel);
    }

    /**
     * With no percentage the zoom shrinks by 0.4; otherwise the pinch percentage, which is zero or
     * below here, is added, for example 1.2 + (-30/100) = 0.9, raised to 1.0 by the floor.
     */
    public void scaleToSmall(@Nullable Integer percent) {
        if (this.glSurfaceView == null) {
            return;
        }
        if (null == percent) {
            scaleLevel -= 0.4;
        } else {
            scaleLevel += percent / 100.0;
        }
        if (scaleLevel <= 1.0) {
            scaleLevel = 1.0;
        }
        this.glSurfaceView.setScale((float) scaleLevel);
    }

    public void onPause() {
        if (glSurfaceView != null) {
            glSurfaceView.pause();
        }
    }

    public void onResume() {
        if (glSurfaceView != null) {
            glSurfaceView.resume();
        }
    }

    /**
     * Shows black on the view without clearing the stored zoom or rotation.
     */
    public void clearView() {
        if (this.glSurfaceView != null) {
            this.glSurfaceView.setBlackBackground();
        }
    }

    public void onRelease() {
        if (soundPoolPlayer != null) {
            soundPoolPlayer.release();
        }
    }

    public void setPreviewListener(OnPreviewListener previewListener) {
        this.previewListener = previewListener;
    }

    public interface OnPreviewListener {
        void onSingleTouched();
    }
}
