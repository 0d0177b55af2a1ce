/*
 * Stand-in for the UVC camera library's frame callback (com.serenegiant.usb): a small stand-in
 * written from the project's calls (UsbCameraController takes frames through it).
 */
package com.serenegiant.usb;

import java.nio.ByteBuffer;

/**
 * Receives preview frames on the camera's own thread.
 */
public interface IFrameCallback {
    /**
     * One I420 frame: width*height Y bytes, then (width/2)*(height/2) U bytes, then as many V
     * bytes, from position 0 to the limit. The buffer is reused for the next frame, so copy what
     * must be kept before returning.
     */
    void onFrame(ByteBuffer frame, int width, int height);
}
