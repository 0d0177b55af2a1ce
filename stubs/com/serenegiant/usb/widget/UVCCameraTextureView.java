/*
 * Stand-in for the UVC camera library's preview view (com.serenegiant.usb.widget): a small
 * stand-in written from the project's calls. A TextureView that layouts can inflate; the
 * controller hands its SurfaceTexture to UVCCamera.setPreviewDisplay when one is available.
 */
package com.serenegiant.usb.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.TextureView;

public class UVCCameraTextureView extends TextureView {

    public UVCCameraTextureView(Context context) {
        super(context);
    }

    public UVCCameraTextureView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public UVCCameraTextureView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
