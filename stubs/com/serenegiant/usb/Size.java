/*
 * Stand-in for the UVC camera library's Size (com.serenegiant.usb), written from the project's
 * calls: a frame size in pixels.
 */
package com.serenegiant.usb;

public class Size {
    public final int width;
    public final int height;

    public Size(int width, int height) {
        this.width = width;
        this.height = height;
    }

    /** "WxH", e.g. "1280x720". */
    @Override
    public String toString() {
        return width + "x" + height;
    }
}
