/*
 * Goes fullscreen, starts SplashActivity and finishes at once, so it does not stay on the back
 * stack.
 */
package com.drasano.idepstech;

import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.Nullable;

public class LaunchActivity extends BaseActivity {

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setFullscreen();
        startActivity(new Intent(this, SplashActivity.class));
        finish();
    }
}
