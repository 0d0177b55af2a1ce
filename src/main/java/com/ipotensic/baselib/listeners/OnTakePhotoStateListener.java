package com.ipotensic.baselib.listeners;

/**
 * Photo capture progress. onTakePhoto and onError may arrive on the frame thread.
 */
public interface OnTakePhotoStateListener {
    void onStart();

    void onTakePhoto(boolean isSuccess);

    void onError(String errorMsg);
}
