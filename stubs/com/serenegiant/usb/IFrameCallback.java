/*
 * Stand-in for the UVC camera library's frame callback (com.serenegiant.usb), written from the
 * project's calls.
 */
package com.serenegiant.usb;

import java.nio.ByteBuffer;

public interface IFrameCallback {
    /**
     * One I420 frame (Y, then U, then V planes), on the camera's thread. The buffer is reused for
     * the next frame.
     */
    void onFrame(ByteBuffer frame, int width, int height);
}
