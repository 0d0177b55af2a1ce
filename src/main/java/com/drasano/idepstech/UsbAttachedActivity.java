/*
 * Acts as an invisible pass-through screen. If no MainActivity is in ActivityController's stack,
 * it launches LaunchActivity, and in every case it finishes itself right away.
 */
package com.drasano.idepstech;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.Nullable;

import com.ipotensic.baselib.utils.DDLog;
import com.drasano.idepstech.utils.ActivityController;

import java.util.Stack;

/**
 * usb插入弹出框
 */
public class UsbAttachedActivity extends BaseActivity {

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        // A failure in the base onCreate is only logged, so the routing below still runs and the
        // activity still finishes.
        try {
            super.onCreate(savedInstanceState);
        }catch (Exception e){
            DDLog.w("usb插入页面跳转异常:"+e.getMessage());
        }
        // A transparent background keeps this short-lived screen from flashing visibly before
        // finish().
        getWindow().getDecorView().setBackgroundColor(getResources().getColor(R.color.colorTransparent));
        if (!isMainActivityRunning()) {
            startActivity(new Intent(this, LaunchActivity.class));
        }
        finish();
    }


    /**
     * 判断MainActivity是否在运行
     *
     * @return true if a MainActivity is in the activity stack
     */
    public boolean isMainActivityRunning() {
        Stack<Activity> activitys = ActivityController.getInstance().getActivityStack();
        // A null stack is treated the same as an empty one, which returns false and therefore
        // triggers a launch.
        if (activitys != null) {
            for (int i = 0; i < activitys.size(); i++) {
                if (activitys.get(i) instanceof MainActivity) {
                    return true;
                }
            }
        }
        return false;
    }

}
