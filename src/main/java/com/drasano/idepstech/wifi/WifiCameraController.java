/*
 * Drives live preview of a Wi-Fi camera stream. A single background thread polls GlobalState every
 * 100 ms. Once a stream URL exists and the device is connected, attached and not paused, it hands
 * playback to NativePlayer. Decoded YUV frames return through the listener registered in the
 * constructor and go to the PreviewManager singleton, which also serves recording, photos,
 * rotation and zoom. Activity lifecycle calls toggle the pause flag and stop playback, and destroy
 * ends the polling loop.
 */
package com.drasano.idepstech.wifi;

import android.content.Context;
import android.os.Handler;

import androidx.annotation.Nullable;

import com.ipotensic.baselib.config.GlobalState;
import com.ipotensic.baselib.listeners.OnPreviewCloseListener;
import com.ipotensic.baselib.listeners.OnRecordingStateListener;
import com.ipotensic.baselib.listeners.OnTakePhotoStateListener;
import com.ipotensic.baselib.utils.DDLog;
import com.drasano.ffmpeg.NativePlayer;
import com.drasano.ffmpeg.OnYuvListener;
import com.drasano.idepstech.PreviewManager;
import com.drasano.idepstech.interfaces.ICameraController;

public class WifiCameraController implements ICameraController {
    private Context context;
    private boolean isPreviewing = false;
    /**
     * Written by lifecycle calls and read by the play thread and the frame callback, hence
     * volatile. While true, frames are dropped and the loop does not start playback.
     */
    private volatile boolean isPause = false;
    private Thread playThread = null;
    /**
     * The no-argument constructor binds this to the looper of the thread that builds the
     * controller, and it is passed to NativePlayer.init on each playback start.
     */
    private Handler handler = new Handler();
    private volatile boolean isDestroy = false;
    /**
     * True only while one startPlay call runs, so a later loop pass cannot begin a second playback
     * meanwhile.
     */
    private boolean isRequest = false;
    public interface OnWifiCameraEventListener {
        void onPreviewStart();

        void onPreviewing();

        void onPreviewStop();
    }

    private OnWifiCameraEventListener listener;

    public WifiCameraController(Context context, OnWifiCameraEventListener listener) {
        this.listener = listener;
        this.context = context;
        // Every decoded frame from NativePlayer is routed to onCallback below.
        NativePlayer.setYuvListener(new OnYuvListener() {
            @Override
            public void onYuvCallback(byte[] y, byte[] u, byte[] v, int width, int height) {
                onCallback(y, u, v, width, height);
            }
        });
    }

    private void onCallback(final byte[] y, final byte[] u, final byte[] v, final int width, final int height) {
        if (listener != null) {
            // isPreviewing is reset before each playback and in stopPreview, so onPreviewing fires
            // once, on the first frame of each run. With no listener the flag is not set here.
            if (!isPreviewing) {
                DDLog.w("start preview........");
                isPreviewing = true;
                listener.onPreviewing();
            }
        }

        // Paused frames are discarded, and each accepted frame first calls onResume on
        // PreviewManager.
        if (!isPause) {
            PreviewManager.getInstance().onResume();
            PreviewManager.getInstance().onPreviewData(y, u, v, width, height);
        }
    }

    @Override
    synchronized public void startPreview() {
        // This null check inside a synchronized method means repeated calls, such as one per
        // onActivityResume, start at most one play thread. The field is never cleared, so no new
        // thread is made after destroy.
        if (playThread == null) {
            playThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    while (!isDestroy) {
                        try {

                            // Sleeping first paces every pass at about 100 ms, including passes
                            // that skip via continue.
                            Thread.sleep(100);
                            if (GlobalState.wifiDeviceConfig == null) {
                                continue;
                            }
                            if (GlobalState.wifiDeviceConfig.streamUrl == null) {
                                continue;
                            }
                            if (GlobalState.wifiDeviceConfig.isDeviceDetached) {
                                continue;
                            }
                            if (isPause) {
                                continue;
                            }
                            // isRequest is true only while startPlay runs. After it returns, the
                            // next pass with the device still connected and not paused starts
                            // playback again.
                            if (!isDestroy && !isRequest && GlobalState.isWifiDeviceConnected) {
                                DDLog.e("start play");
                                isRequest = true;
                                if (listener != null) {
                                    listener.onPreviewStart();
                                }
                                // Cleared before playback so the first frame of this run triggers
                                // onPreviewing.
                                isPreviewing = false;
                                NativePlayer.init(context, handler);
                                NativePlayer.startPlay(GlobalState.wifiDeviceConfig.streamUrl);
                                PreviewManager.getInstance().clearView();
                                isRequest = false;
                                DDLog.e("stop play");
                            }


                        } catch (Exception e) {
                            DDLog.e("发生错误2:" + e.getMessage());
                        }
                    }
                }
            });
            playThread.start();
        }
    }

    @Override
    public void stopPreview(@Nullable final OnPreviewCloseListener listener) {
        // Playback stops before recording ends and before listeners run. The controller listener
        // is told first, then the optional close listener.
        NativePlayer.stopPlay();
        stopRecording();
        if (this.listener != null) {
            this.listener.onPreviewStop();
        }
        isPreviewing = false;
        if (listener != null)
            listener.onClosed();
    }

    @Override
    public void startRecording(OnRecordingStateListener listener) {
        // The recording size comes from the Wi-Fi device config, not the frame size. Nothing
        // happens until a frame has been seen.
        if (isPreviewing)
            PreviewManager.getInstance().startRecord(0, GlobalState.wifiDeviceConfig.wifiResolutionWidth, GlobalState.wifiDeviceConfig.wifiResolutionHeight, listener);
    }

    @Override
    public void stopRecording() {
        PreviewManager.getInstance().stopRecord();
    }

    @Override
    public boolean isRecord() {
        return PreviewManager.getInstance().isRecord();
    }

    @Override
    public void onRecordError() {
        PreviewManager.getInstance().onRecordError();
    }

    @Override
    public int getRecordTime() {
        return PreviewManager.getInstance().getRecordTime();
    }

    @Override
    public void takePicture(OnTakePhotoStateListener listener) {
        if (isPreviewing) {
            PreviewManager.getInstance().takePhoto(GlobalState.wifiDeviceConfig.wifiResolutionWidth, GlobalState.wifiDeviceConfig.wifiResolutionHeight, listener);
        }
    }

    @Override
    public void switchResolution() {
    }

    @Override
    public void rotateVideo() {
        if (isPreviewing)
            PreviewManager.getInstance().rotate();
    }

    @Override
    public void onActivityResume() {
        isPause = false;
        startPreview();
    }

    @Override
    public void onActivityPause() {
        // Set before stopping so the play loop does not restart playback after stopPlay.
        isPause = true;
        stopPreview(null);
        PreviewManager.getInstance().onPause();
    }

    @Override
    public void onActivityDestroy() {
        stopPreview(null);
        // Set after stopping playback, and the play thread exits once its current pass ends.
        isDestroy = true;
    }


    @Override
    public boolean isPreviewing() {
        return isPreviewing;
    }


    @Override
    public void saveVideoToGallery() {

    }

    @Override
    public void switchAudio(boolean isOn) {

    }
    public void scaleToBig(@Nullable final Integer percent) {
        if (isPreviewing) {
            PreviewManager.getInstance().scaleToBig(percent);
        }
    }

    public void scaleToSmall(@Nullable final Integer percent) {
        if (isPreviewing) {
            PreviewManager.getInstance().scaleToSmall(percent);
        }
    }
}
