package com.ipotensic.baselib.config;

import com.serenegiant.usb.Size;

import java.util.List;

/**
 * Sizes offered by the attached USB camera and the one in use.
 */
public class UsbDeviceConfig {
    private final List<Size> supportSizes;
    private volatile Size curSize;

    public UsbDeviceConfig(List<Size> supportSizes, Size curSize) {
        this.supportSizes = supportSizes;
        this.curSize = curSize;
    }

    public List<Size> getSupportSizes() {
        return supportSizes;
    }

    public Size getCurSize() {
        return curSize;
    }

    public void setCurSize(Size curSize) {
        this.curSize = curSize;
    }
}
