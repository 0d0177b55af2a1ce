/*
 * A small wrap-content prompt that offers to open the system Wi-Fi settings. Confirm closes it and
 * hands the button's context to CommonUtil.toSystemWifiSetting; cancel only closes it.
 */
package com.drasano.idepstech.view;

import android.content.Context;
import android.view.View;
import android.view.WindowManager;

import androidx.annotation.NonNull;

import com.ipotensic.baselib.utils.CommonUtil;
import com.drasano.idepstech.R;
import com.drasano.idepstech.interfaces.AbsDialog;

public class ToWifiSettingDialog extends AbsDialog {
    public ToWifiSettingDialog(@NonNull Context mContext) {
        super(mContext, R.layout.view_dialog_to_wifi_setting);
        setSize(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
    }

    @Override
    protected void initView(Context context) {
        findViewById(R.id.btn_sure).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                // Uses the tapped view's context, which is still reachable after the dialog is
                // dismissed.
                CommonUtil.toSystemWifiSetting(v.getContext());
            }
        });
        findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }
}
