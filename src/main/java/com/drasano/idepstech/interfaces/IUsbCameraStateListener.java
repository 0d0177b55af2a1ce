package com.drasano.idepstech.interfaces;

/**
 * USB camera events. They may arrive off the main thread.
 */
public interface IUsbCameraStateListener {
    void onConnect();

    void onPreviewing();

    void onPreviewStart();

    void onDisconnect();
}
