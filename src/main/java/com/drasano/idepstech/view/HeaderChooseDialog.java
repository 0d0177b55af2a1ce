/*
 * The constructor stretches the window to full width and pins it to the bottom of the screen. All
 * three buttons share one onClick, which picks the callback by view id.
 */
package com.drasano.idepstech.view;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;

import androidx.annotation.NonNull;

import com.drasano.idepstech.R;
import com.drasano.idepstech.interfaces.AbsDialog;

/**
 * Bottom sheet for the header image: take a photo or choose one from the album. The dialog closes
 * before the chosen callback runs; cancel only closes it.
 */
public class HeaderChooseDialog extends AbsDialog implements View.OnClickListener {
    private final OnDialogButtonClickedListener listener;

    public HeaderChooseDialog(@NonNull Context mContext, OnDialogButtonClickedListener listener) {
        super(mContext, R.layout.view_dialog_header_choose);
        // The listener must not be null, since onClick calls it without a check.
        this.listener = listener;
        setSize(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        getWindow().setGravity(Gravity.BOTTOM);
    }

    @Override
    protected void initView(Context context) {
        findViewById(R.id.btn_take_photo).setOnClickListener(this);
        findViewById(R.id.btn_upload_photo).setOnClickListener(this);
        findViewById(R.id.btn_cancel).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // The id is read before dismiss, and the callback runs after it.
        int id = v.getId();
        dismiss();
        // Cancel matches neither branch, so it only closes the dialog.
        if (id == R.id.btn_take_photo) {
            listener.onTakePhotoClicked();
        } else if (id == R.id.btn_upload_photo) {
            listener.onUploadPhotoClicked();
        }
    }

    public interface OnDialogButtonClickedListener {
        void onTakePhotoClicked();

        void onUploadPhotoClicked();
    }
}
