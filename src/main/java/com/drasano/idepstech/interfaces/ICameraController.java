package com.drasano.idepstech.interfaces;

import androidx.annotation.Nullable;

import com.ipotensic.baselib.listeners.OnPreviewCloseListener;
import com.ipotensic.baselib.listeners.OnRecordingStateListener;
import com.ipotensic.baselib.listeners.OnTakePhotoStateListener;

/**
 * Common surface of the Wi-Fi and USB camera controllers that CameraActivity drives.
 */
public interface ICameraController {
    void startPreview();

    /**
     * The listener may be null.
     */
    void stopPreview(@Nullable OnPreviewCloseListener listener);

    void startRecording(OnRecordingStateListener listener);

    void stopRecording();

    boolean isRecord();

    void onRecordError();

    /**
     * Elapsed recording time in seconds.
     */
    int getRecordTime();

    void takePicture(OnTakePhotoStateListener listener);

    void switchResolution();

    void rotateVideo();

    void onActivityResume();

    void onActivityPause();

    void onActivityDestroy();

    boolean isPreviewing();

    void saveVideoToGallery();

    void switchAudio(boolean isOn);
}
