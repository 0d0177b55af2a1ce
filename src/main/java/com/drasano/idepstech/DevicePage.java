/*
 * Binds a pager page view: its enter button opens CameraActivity, and its version label shows
 * GlobalState.appVersion, or a fixed fallback when that is null. setVisibility shows or hides the
 * whole page view.
 */
package com.drasano.idepstech;

import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.ipotensic.baselib.config.GlobalState;

public class DevicePage implements View.OnClickListener {
    private Button btnEnterDevice;
    private View baseView;

    public DevicePage(View pagerView) {
        baseView = pagerView;
        btnEnterDevice = pagerView.findViewById(R.id.btn_enter_device);
        btnEnterDevice.setOnClickListener(this);

        TextView tvVer = pagerView.findViewById(R.id.tv_version);
        tvVer.setText(GlobalState.appVersion != null ? GlobalState.appVersion : "v 1.0.2");
    }

    @Override
    public void onClick(View v) {
        // Only the enter button is registered with this listener, so other ids never reach here.
        if (v.getId() == R.id.btn_enter_device) {
            v.getContext().startActivity(new Intent(v.getContext(), CameraActivity.class));
        }
    }

    public void setVisibility(int visibility) {
        baseView.setVisibility(visibility);
    }
}
