/*
 * Stand-in for the UVC camera library's preview view (com.serenegiant.usb.widget), written from
 * the project's calls: a TextureView that layouts can inflate.
 */
package com.serenegiant.usb.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.TextureView;

public class UVCCameraTextureView extends TextureView {

    public UVCCameraTextureView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
