/*
 * Each constructor calls super and then sets texts on the views, so the views must already be set
 * by initView by the time super returns. The window width is chosen in initView from the
 * orientation at that moment. All clicks go to one onClick, which sends them to the listener if
 * one is set or otherwise dismisses the dialog.
 */
package com.drasano.idepstech.view;

import android.content.Context;
import android.content.res.Configuration;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.drasano.idepstech.R;
import com.drasano.idepstech.interfaces.AbsDialog;

/**
 * Message dialog with an optional title: one OK button, or two buttons whose clicks go to the
 * OnButtonClickedListener (which dismisses the dialog itself). Without a listener a click closes it.
 */
public class CommonDialog extends AbsDialog implements View.OnClickListener {
    private TextView tvTitle, tvMessage, btnLeft, btnRight;
    private OnButtonClickedListener listener;

    public CommonDialog(@NonNull Context mContext, String title, String message) {
        super(mContext, R.layout.view_dialog_common);
        setTexts(title, message);
        // The one-button form hides the left button and labels the right one with the OK string.
        btnLeft.setVisibility(View.GONE);
        btnRight.setText(mContext.getResources().getString(R.string.txt_ok));
    }

    public CommonDialog(@NonNull Context mContext, String title, String message, String leftText, String rightText) {
        super(mContext, R.layout.view_dialog_common);
        setTexts(title, message);
        btnLeft.setText(leftText);
        btnRight.setText(rightText);
    }

    @Override
    protected void initView(Context context) {
        tvTitle = findViewById(R.id.tv_title);
        tvMessage = findViewById(R.id.tv_message);
        btnLeft = findViewById(R.id.btn_left);
        btnRight = findViewById(R.id.btn_right);
        btnLeft.setOnClickListener(this);
        btnRight.setOnClickListener(this);
        // Landscape uses 2/5 of the screen width, portrait 4/5.
        int screenWidth = context.getResources().getDisplayMetrics().widthPixels;
        boolean landscape = context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
        // For example, a landscape width of 2340 gives 936, and a portrait width of 1080 gives
        // 864.
        setSize(landscape ? screenWidth * 2 / 5 : screenWidth * 4 / 5, WindowManager.LayoutParams.WRAP_CONTENT);
    }

    /**
     * A null or empty title hides the title view.
     */
    private void setTexts(String title, String message) {
        tvTitle.setVisibility(TextUtils.isEmpty(title) ? View.GONE : View.VISIBLE);
        // The text is set even when the title is hidden, so it can be shown later without setting
        // it again.
        tvTitle.setText(title);
        tvMessage.setText(message);
    }

    public void setOnButtonClickedListener(OnButtonClickedListener listener) {
        // The listener can be set or replaced at any time, and null brings back the behaviour
        // where a click closes the dialog.
        this.listener = listener;
    }

    @Override
    public void onClick(View v) {
        if (listener == null) {
            // Without a listener, either button closes the dialog.
            dismiss();
        } else if (v.getId() == R.id.btn_left) {
            listener.onLeftButtonClicked();
        } else {
            // Any click that is not the left button is treated as the right one.
            listener.onRightButtonClicked();
        }
    }

    public interface OnButtonClickedListener {
        void onLeftButtonClicked();

        void onRightButtonClicked();
    }
}
