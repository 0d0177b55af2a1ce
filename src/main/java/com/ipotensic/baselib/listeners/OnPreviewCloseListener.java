package com.ipotensic.baselib.listeners;

/**
 * Told when a camera preview has stopped.
 */
public interface OnPreviewCloseListener {
    void onClosed();

    void onError(String errorMsg);
}
