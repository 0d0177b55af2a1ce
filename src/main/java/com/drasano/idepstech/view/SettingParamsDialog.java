/*
 * A plain Dialog rather than an AbsDialog, shown as a side panel: it inflates the settings layout
 * and pins itself to the right edge of the screen.
 */
package com.drasano.idepstech.view;

import android.app.Dialog;
import android.content.Context;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.WindowManager;

import androidx.annotation.NonNull;

import com.drasano.idepstech.R;

public class SettingParamsDialog extends Dialog {
    public SettingParamsDialog(@NonNull Context context) {
        super(context, R.style.Dialog_Fullscreen);
        setContentView(R.layout.view_dialog_setting_params);
        setLayout();
    }

    private void setLayout(){
        DisplayMetrics metrics = getContext().getResources().getDisplayMetrics();
        // Half the display width at full height, so a 2400 px wide display gives a 1200 px panel.
        getWindow().setLayout(metrics.widthPixels / 2, WindowManager.LayoutParams.MATCH_PARENT);
        getWindow().setGravity(Gravity.RIGHT);
    }
}
