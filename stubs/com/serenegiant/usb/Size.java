/*
 * Stand-in for the UVC camera library's Size (com.serenegiant.usb): a small stand-in written from
 * the project's calls. A frame size in pixels.
 */
package com.serenegiant.usb;

public class Size {
    public final int width;
    public final int height;

    public Size(int width, int height) {
        this.width = width;
        this.height = height;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Size)) {
            return false;
        }
        Size other = (Size) o;
        return width == other.width && height == other.height;
    }

    @Override
    public int hashCode() {
        return width * 31 + height;
    }

    /** "WxH", e.g. "1280x720". */
    @Override
    public String toString() {
        return width + "x" + height;
    }
}
