/*
 * Robolectric tests drive the splash and main screens. Each test starts SplashActivity and waits
 * for it to launch MainActivity, then clicks views, answers dialogs or presses back. It then
 * checks the next started activity, the dialog, the toast, the stored preference or whether a
 * screen is finishing. GlobalState.token is the static login state that the user page reads, so it
 * is cleared around every test to keep one test's token from changing another's labels and
 * targets. The splash field keeps the launching activity so the exit tests can check that it
 * finishes together with the main screen.
 */
package com.drasano.idepstech;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.widget.TextView;

import com.drasano.idepstech.utils.PermissionManager;
import com.drasano.idepstech.view.PermissionDialog;
import com.ipotensic.baselib.SPHelper;
import com.ipotensic.baselib.Token;
import com.ipotensic.baselib.config.GlobalState;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The home screen's jobs: its user entries, the first-start permission agreement and leaving the
 * app by back or by disagreeing.
 */
@RunWith(RobolectricTestRunner.class)
public class AppCoreTest {
    private SplashActivity splash;

    /**
     * Carries both annotations so the static token is null when a test starts and again when it
     * ends, whatever the test set.
     */
    @Before
    @After
    public void reset() {
        GlobalState.token = null;
    }

    /**
     * The main screen is reached through the splash screen, which starts MainActivity itself. The
     * wait polls for up to 2000 ms until a started intent is queued, then TestSupport.next builds
     * MainActivity from that intent.
     */
    private MainActivity startMain() {
        splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        TestSupport.waitFor("MainActivity to be started", 2000, () -> shadowOf(splash).peekNextStartedActivity() != null);
        return TestSupport.next(splash, MainActivity.class);
    }

    /**
     * Builds a token with a fixed string and the given expiry in milliseconds. The tests pass a
     * time one second in the past and 0, and the user page treats the two differently, as the
     * assertions below show.
     */
    private static Token token(long expireTime) {
        Token token = new Token();
        token.setToken("t");
        token.setExpireTime(expireTime);
        return token;
    }

    /**
     * The system's answer to the last permission request, as the system delivers it.
     */
    private static String[] answer(MainActivity main, int result) {
        // Reads which permissions the activity last asked for and builds one result per
        // permission, so two asked permissions with DENIED give {DENIED, DENIED}.
        String[] asked = shadowOf(main).getLastRequestedPermission().requestedPermissions;
        int[] results = new int[asked.length];
        Arrays.fill(results, result);
        // Robolectric routes a permission request through an activity started for result. Replying
        // to that intent with the names and results extras under the platform's keys makes
        // MainActivity's result callback run as if the system had answered. The asked names are
        // returned so callers can check which permissions were still missing.
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", asked)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results));
        return asked;
    }

    @Test
    public void userPageEntriesOpenTheirScreens() {
        MainActivity main = startMain();
        TextView tvLogin = main.findViewById(R.id.tv_login);
        assertEquals(main.getString(R.string.txt_login), tvLogin.getText().toString());
        TestSupport.click(main, R.id.tv_login);
        TestSupport.next(main, LoginActivity.class);

        // A token that expired one second ago still sends the login entry to LoginActivity.
        GlobalState.token = token(System.currentTimeMillis() - 1000);
        TestSupport.click(main, R.id.tv_login);
        TestSupport.next(main, LoginActivity.class);

        // With expiry 0 a new MainActivity is built so the entry is labelled while this token is
        // in place. The entry then reads as the account and opens account editing, and the
        // materials and feedback entries open their own screens.
        GlobalState.token = token(0);
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(main.getString(R.string.txt_account), ((TextView) main.findViewById(R.id.tv_login)).getText().toString());
        TestSupport.click(main, R.id.tv_login);
        TestSupport.next(main, AccountEditActivity.class);
        TestSupport.click(main, R.id.tv_edit_materials);
        TestSupport.next(main, EditMaterialsActivity.class);
        TestSupport.click(main, R.id.tv_feedback);
        TestSupport.next(main, FeedbackActivity.class);
    }

    @Test
    public void agreeingIsRememberedAndAsksForThePermissions() {
        MainActivity main = startMain();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // On first start the main screen shows the permission agreement dialog.
        assertTrue(dialog instanceof PermissionDialog && dialog.isShowing());
        dialog.findViewById(R.id.btn_agree).performClick();
        TestSupport.idle();
        assertFalse(dialog.isShowing());
        // Agreeing stores the "permission_agreed" flag and then asks for camera and microphone
        // together, in that order.
        assertTrue(SPHelper.getInstance().getBoolean("permission_agreed", false));
        ShadowActivity.PermissionsRequest request = shadowOf(main).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO}, request.requestedPermissions);

        // A second main screen built after agreeing shows no new dialog, because the latest dialog
        // is still the one just dismissed.
        Robolectric.buildActivity(MainActivity.class).setup();
        assertSame(dialog, ShadowDialog.getLatestDialog());
    }

    @Test
    public void permissionRequestsAreAnsweredOnceByCode() {
        MainActivity main = startMain();
        PermissionManager manager = main.getPermissionManager();
        final List<String> answers = new ArrayList<>();
        PermissionManager.OnPermissionListener listener = new PermissionManager.OnPermissionListener() {
            @Override
            public void onGranted() {
                answers.add("granted");
            }

            @Override
            public void onDenied() {
                answers.add("denied");
            }
        };
        String[] both = {Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO};
        // Request code 7 is pending, so a result for code 8 must reach no listener.
        manager.request(7, both, listener);
        main.onRequestPermissionsResult(8, both, new int[2]);
        assertEquals(Arrays.asList(), answers);
        // The system's answer with DENIED results calls onDenied once. The later direct call with
        // code 7 adds nothing, so a request is answered only once.
        answer(main, PackageManager.PERMISSION_DENIED);
        main.onRequestPermissionsResult(7, both, new int[2]);
        assertEquals(Arrays.asList("denied"), answers);

        // Only CAMERA is granted before request 9, so that request asks for RECORD_AUDIO alone.
        // RECORD_AUDIO is granted before the answer arrives, so the answer reports granted.
        // Request 10 finds both permissions held and calls onGranted at once, which gives denied,
        // granted, granted.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        manager.request(9, both, listener);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        assertArrayEquals(new String[]{Manifest.permission.RECORD_AUDIO}, answer(main, PackageManager.PERMISSION_GRANTED));
        manager.request(10, both, listener);
        assertEquals(Arrays.asList("denied", "granted", "granted"), answers);
    }

    @Test
    public void disagreeingExitsTheApp() {
        MainActivity main = startMain();
        // Disagreeing finishes both the main screen and the splash screen behind it.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_disagree).performClick();
        TestSupport.idle();
        assertTrue(main.isFinishing() && splash.isFinishing());

        // A running splash screen that receives a new intent finishes only when its "exit" extra
        // is true; false leaves it open.
        ActivityController<SplashActivity> other = Robolectric.buildActivity(SplashActivity.class).setup();
        other.newIntent(new Intent().putExtra("exit", false));
        assertFalse(other.get().isFinishing());
        other.newIntent(new Intent().putExtra("exit", true));
        assertTrue(other.get().isFinishing());
    }

    @Test
    public void backTwiceWithinTwoSecondsExits() throws InterruptedException {
        MainActivity main = startMain();
        String hint = main.getString(R.string.txt_press_again_to_exit_app);
        // The first back press only shows the press-again hint.
        main.onBackPressed();
        assertEquals(hint, ShadowToast.getTextOfLatestToast());
        assertFalse(main.isFinishing());

        // After more than two seconds a back press counts as a first press again, so a second
        // toast appears and nothing finishes. The next press comes within the window, so it shows
        // no toast and finishes both main and splash.
        Thread.sleep(2100);
        main.onBackPressed();
        assertEquals(2, ShadowToast.shownToastCount());
        assertFalse(main.isFinishing());
        main.onBackPressed();
        assertEquals(2, ShadowToast.shownToastCount());
        assertTrue(main.isFinishing() && splash.isFinishing());
    }
}
