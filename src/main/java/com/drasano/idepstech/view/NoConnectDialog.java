/*
 * A plain notice dialog with no size or callback of its own; its single confirm button only
 * dismisses it, so callers learn nothing about the tap.
 */
package com.drasano.idepstech.view;

import android.content.Context;
import android.view.View;

import androidx.annotation.NonNull;

import com.drasano.idepstech.R;
import com.drasano.idepstech.interfaces.AbsDialog;

public class NoConnectDialog extends AbsDialog {
    public NoConnectDialog(@NonNull Context mContext) {
        super(mContext, R.layout.view_dialog_no_connect);
    }

    @Override
    protected void initView(Context context) {
        findViewById(R.id.btn_sure).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }
}
