/*
 * Walks the app from its launcher entry to the live camera screen inside Robolectric. It starts
 * the loopback camera and account servers and reports Wi-Fi as connected. It then brings up
 * LaunchActivity, SplashActivity, MainActivity and CameraActivity in turn, each from the intent
 * the previous one recorded. Once each screen has settled, show prints its visible texts and view
 * ids and writes a PNG of it under target/screens. The run ends once the camera controller reports
 * a preview and GlobalState marks the Wi-Fi device as connected.
 */
package com.drasano.idepstech;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;


import com.ipotensic.baselib.config.GlobalState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start (README): the app in its host with the stand-ins, from the launcher to the live
 * camera screen, printing what each screen shows and saving a screenshot of each.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        // The servers must be up and their addresses set as system properties before any activity
        // reads its settings.
        TestSupport.startStandIns();
        TestSupport.setWifi(true);
        Context context = RuntimeEnvironment.getApplication();
        // The launcher intent is resolved against the manifest, so the assert proves
        // LaunchActivity is the declared entry point.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(context.getPackageName());
        ResolveInfo info = context.getPackageManager().resolveActivity(launcher, 0);
        assertEquals(LaunchActivity.class.getName(), info.activityInfo.name);

        Activity launch = Robolectric.buildActivity(LaunchActivity.class, launcher).setup().get();
        show(launch);
        // next consumes the intent LaunchActivity recorded and fails unless it names
        // SplashActivity.
        SplashActivity splash = TestSupport.next(launch, SplashActivity.class);
        show(splash);
        // Splash starts MainActivity only after main-looper time passes, so waitFor advances that
        // clock for up to 2 s; peek leaves the intent for next to take.
        TestSupport.waitFor("MainActivity to be started", 2000,
                () -> org.robolectric.Shadows.shadowOf(splash).peekNextStartedActivity() != null);
        MainActivity main = TestSupport.next(splash, MainActivity.class);
        show(main);
        main.findViewById(R.id.btn_enter_device).performClick();
        CameraActivity camera = TestSupport.next(main, CameraActivity.class);
        // The private controller field is read by reflection, and up to 20 s of real time is
        // allowed for the first frame.
        TestSupport.waitFor("the camera's first frame", 20000, () -> ReflectionHelpers.<Boolean>callInstanceMethod(
                ReflectionHelpers.getField(camera, "controller"), "isPreviewing"));
        show(camera);
        assertTrue(GlobalState.isWifiDeviceConnected);
    }

    private static void show(Activity activity) throws Exception {
        // Idling first runs pending layout and posted work, so the tree and drawing reflect the
        // settled screen.
        TestSupport.idle();
        String name = activity.getClass().getSimpleName();
        System.out.println("== " + name);
        View root = activity.getWindow().getDecorView();
        print(root, "  ");
        // An unlaid-out window has zero size, which createBitmap rejects, so each side is clamped
        // to 1; a 0x0 window gives a 1x1 PNG.
        int w = Math.max(root.getWidth(), 1), h = Math.max(root.getHeight(), 1);
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and files are named by class, so a rerun
        // overwrites the earlier screenshots.
        File dir = new File("target/screens");
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, name + ".png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    private static void print(View view, String indent) {
        // An INVISIBLE or GONE view is skipped together with its whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Text views with text print that text, and other leaf views with an id print the id's
        // entry name. Groups print nothing themselves, and children reuse the same indent, so the
        // output stays flat.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
        } else if (view.getId() != View.NO_ID && !(view instanceof ViewGroup)) {
            System.out.println(indent + view.getClass().getSimpleName() + " "
                    + view.getResources().getResourceEntryName(view.getId()));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent);
            }
        }
    }
}
