package com.ipotensic.baselib.listeners;

/**
 * Recording progress. Callbacks may arrive on any thread.
 */
public interface OnRecordingStateListener {
    void OnRecordStart();

    /**
     * @param second elapsed recording time in seconds
     */
    void OnRecordProgress(int second);

    void OnRecordEnd();

    void onError(String errorMsg);

    void onRecordResolutionChanged();
}
