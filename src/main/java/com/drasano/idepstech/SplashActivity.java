/*
 * Shows the splash layout with the app version, stores landscape-oriented screen dimensions in
 * GlobalState, then starts MainActivity 200 ms later. The screen size is stored synchronously in
 * onCreate, so it is already set before the delayed launch runs.
 */
package com.drasano.idepstech;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.ipotensic.baselib.config.GlobalState;
import com.ipotensic.baselib.utils.DDLog;

public class SplashActivity extends BaseActivity {

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setFullscreen();
        setContentView(R.layout.activity_splash);
        // When no version string is set, the version label keeps whatever text the layout gives
        // it.
        if (GlobalState.appVersion!=null) {
            TextView tvVersion = findViewById(R.id.tv_version);
            tvVersion.setText(GlobalState.appVersion);
        }

        configScreenSize();

        // This activity does not call finish() itself here.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {

                startActivity(new Intent(SplashActivity.this, MainActivity.class));
            }
        }, 200);

    }

    public void configScreenSize() {
        int orien = getResources().getConfiguration().orientation;
        DisplayMetrics dm = getResources().getDisplayMetrics();
        if (orien == Configuration.ORIENTATION_PORTRAIT) {
            // Portrait swaps the axes so that screenWidth is always the longer landscape width;
            // for example, a 1080x2340 portrait display stores width 2340 and height 1080.
            GlobalState.screenWidth = dm.heightPixels;
            GlobalState.screenHeight = dm.widthPixels;

        } else {
            //横屏
            GlobalState.screenWidth = dm.widthPixels;
            GlobalState.screenHeight = dm.heightPixels;
        }
        DDLog.i("屏幕宽高:" +  GlobalState.screenWidth + "," + GlobalState.screenHeight);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

}
