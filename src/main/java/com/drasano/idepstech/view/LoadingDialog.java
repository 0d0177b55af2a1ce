/*
 * A small wrap-content dialog that spins an image while it is shown; touching outside it does not
 * close it.
 */
package com.drasano.idepstech.view;

import android.content.Context;
import android.view.WindowManager;
import android.widget.ImageView;

import androidx.annotation.NonNull;

import com.drasano.idepstech.R;
import com.drasano.idepstech.interfaces.AbsDialog;
import com.drasano.idepstech.utils.AnimationUtil;

public class LoadingDialog extends AbsDialog {
    private ImageView loadView;

    public LoadingDialog(@NonNull Context mContext) {
        super(mContext, R.layout.view_dialog_loading);
        setSize(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
        setCanceledOnTouchOutside(false);
    }

    @Override
    protected void initView(Context context) {
        loadView = findViewById(R.id.img_loading);
    }

    @Override
    public void show() {
        super.show();
        // The rotation starts on every show and is cleared in dismiss, so each show/dismiss cycle
        // restarts it from the beginning.
        AnimationUtil.selfRotate(loadView);
    }

    @Override
    public void dismiss() {
        super.dismiss();
        loadView.clearAnimation();
    }
}
