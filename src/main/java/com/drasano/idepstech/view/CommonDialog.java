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
 * Message dialog with an optional title. The 3-argument form has a single OK button that closes
 * it; the 5-argument form shows two buttons whose clicks go to the OnButtonClickedListener, and
 * the listener dismisses the dialog itself.
 */
public class CommonDialog extends AbsDialog implements View.OnClickListener {
    private TextView tvTitle, tvMessage, btnLeft, btnRight;
    private OnButtonClickedListener listener;
    /**
     * True for the single-button form, whose button only dismisses.
     */
    private boolean singleButton;

    public CommonDialog(@NonNull Context mContext, String title, String message) {
        super(mContext, R.layout.view_dialog_common);
        singleButton = true;
        setTexts(title, message);
        btnLeft.setVisibility(View.GONE);
        btnRight.setText(mContext.getResources().getString(R.string.txt_ok));
    }

    public CommonDialog(@NonNull Context mContext, String title, String message, String leftText, String rightText) {
        super(mContext, R.layout.view_dialog_common);
        singleButton = false;
        setTexts(title, message);
        btnLeft.setVisibility(View.VISIBLE);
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
        setSize(landscape ? screenWidth * 2 / 5 : screenWidth * 4 / 5, WindowManager.LayoutParams.WRAP_CONTENT);
    }

    /**
     * A null or empty title hides the title view.
     */
    private void setTexts(String title, String message) {
        if (TextUtils.isEmpty(title)) {
            tvTitle.setVisibility(View.GONE);
        } else {
            tvTitle.setVisibility(View.VISIBLE);
            tvTitle.setText(title);
        }
        tvMessage.setText(message);
    }

    public void setOnButtonClickedListener(OnButtonClickedListener listener) {
        this.listener = listener;
    }

    @Override
    public void onClick(View v) {
        if (singleButton) {
            dismiss();
            return;
        }
        if (listener == null) {
            // Without a listener either button just closes the dialog.
            dismiss();
            return;
        }
        if (v.getId() == R.id.btn_left) {
            listener.onLeftButtonClicked();
        } else if (v.getId() == R.id.btn_right) {
            listener.onRightButtonClicked();
        }
    }

    public interface OnButtonClickedListener {
        void onLeftButtonClicked();

        void onRightButtonClicked();
    }
}
