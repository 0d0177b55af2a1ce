package com.drasano.idepstech.interfaces;

import android.app.Dialog;
import android.content.Context;
import android.view.Window;
import android.view.WindowManager;

import androidx.annotation.NonNull;

/**
 * Base dialog: the constructor sets the layout and then calls initView, so subclasses can use
 * their views right after super(...).
 */
public abstract class AbsDialog extends Dialog {

    /**
     * Uses a plain dialog theme without a title bar.
     */
    public AbsDialog(@NonNull Context context, int layoutResId) {
        this(context, layoutResId, android.R.style.Theme_Material_Light_Dialog_NoActionBar);
    }

    public AbsDialog(@NonNull Context context, int layoutResId, int themeResId) {
        super(context, themeResId);
        setContentView(layoutResId);
        initView(context);
    }

    protected abstract void initView(Context context);

    /**
     * Sets the window size in pixels, or WindowManager.LayoutParams.MATCH_PARENT / WRAP_CONTENT.
     */
    public void setSize(int width, int height) {
        Window window = getWindow();
        if (window == null) {
            return;
        }
        WindowManager.LayoutParams params = window.getAttributes();
        params.width = width;
        params.height = height;
        window.setAttributes(params);
    }
}
