/*
 * Robolectric tests that drive the account screens through their views and real requests to the
 * account server: register, login, forgotten password, account edit, feedback and header photo.
 * They also check the format rules and the threads RequestClient callbacks run on. Screens are
 * built with open and filled with type, and outcomes are read from toasts, started activities,
 * dialogs and GlobalState.token. Answers arrive on other threads, so each check polls with waitFor
 * for up to 5 seconds. newAccount makes a fresh nanoTime-based email, so runs never hit an already
 * registered address.
 */
package com.drasano.idepstech;

import static com.drasano.idepstech.TestSupport.*;
import static com.ipotensic.baselib.utils.FormatUtil.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.*;
import android.content.*;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.*;

import com.alibaba.fastjson.JSON;
import com.drasano.idepstech.listeners.ResultListener;
import com.drasano.idepstech.utils.FileManager;
import com.ipotensic.baselib.SPHelper;
import com.ipotensic.baselib.Token;
import com.ipotensic.baselib.config.GlobalState;
import com.ipotensic.baselib.okhttp.RequestClient;
import com.ipotensic.baselib.okhttp.data.ForgetPasswordData;
import com.ipotensic.baselib.okhttp.data.RegisterData;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.*;

import java.io.*;
import java.net.ServerSocket;
import java.util.*;

import cn.jpush.android.api.JPushInterface;

@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    private static final String PW = "secret12";

    @Before
    public void setUp() throws Exception {
        startStandIns();
        // GlobalState.token is static and outlives a test, so clearing it makes each test start
        // logged out.
        GlobalState.token = null;
    }

    @Test
    public void register() {
        RegisterActivity r = open(RegisterActivity.class);
        click(r, R.id.btn_register);
        // With nothing filled in, the region check fires first.
        toast(R.string.txt_choose_region);
        click(r, R.id.tv_choose_country);
        AreaSelectorActivity area = next(r, AreaSelectorActivity.class);
        ((ListView) area.findViewById(R.id.list_area)).performItemClick(null, 0, 0);
        // Hands the area screen's result back to the register screen, which then shows the first
        // area name.
        result(r, area);
        assertEquals(r.getResources().getStringArray(R.array.area_names)[0],
                ((TextView) r.findViewById(R.id.tv_choose_country)).getText().toString());
        String email = "r" + System.nanoTime() + "@t.org";
        type(r, R.id.edt_username, email);
        // "secret" has letters but no digit, so it fails the password rule.
        type(r, R.id.edt_password, "secret");
        click(r, R.id.btn_register);
        toast(R.string.txt_account_or_password_error);
        type(r, R.id.edt_password, PW);
        click(r, R.id.btn_register);
        toast(R.string.txt_agreement_not_checked);
        click(r, R.id.tv_terms);
        TermAgreementActivity terms = next(r, TermAgreementActivity.class);
        click(terms, R.id.btn_agree);
        // result reads the child's result code, so the test waits until the terms screen has
        // finished and set it.
        waitFor("terms agreed", 5000, terms::isFinishing);
        result(r, terms);
        click(r, R.id.btn_register);
        toast(R.string.txt_register_success_pls_login);
        started(r, LoginActivity.class);
        // Agreeing checked the box; this click unchecks it, and the later click checks it again.
        click(r, R.id.cb_terms);
        click(r, R.id.btn_register);
        toast(R.string.txt_agreement_not_checked);
        click(r, R.id.cb_terms);
        click(r, R.id.btn_register);
        // The same email registered a moment ago is now refused.
        toast(R.string.txt_email_already_registered);
    }

    @Test
    public void login() {
        String email = newAccount();
        LoginActivity a = open(LoginActivity.class);
        View button = a.findViewById(R.id.btn_login);
        // The button is disabled with empty fields and stays disabled with a valid email and a bad
        // password; it is enabled once "wrong123" passes the rule.
        assertFalse(button.isEnabled());
        type(a, R.id.edt_username, "someone@");
        assertTrue(a.findViewById(R.id.tv_username_error_hint).isShown());
        type(a, R.id.edt_username, email);
        type(a, R.id.edt_password, "secret");
        assertTrue(a.findViewById(R.id.tv_password_error_hint).isShown());
        assertFalse(button.isEnabled());
        type(a, R.id.edt_password, "wrong123");
        assertTrue(button.isEnabled());
        click(a, R.id.btn_login);
        // "wrong123" is well formed but is not the account's password, so the server refuses it
        // and no token is set.
        toast(R.string.txt_account_or_password_error);
        assertNull(GlobalState.token);
        logIn(email);
        String token = GlobalState.token.getToken();
        // A successful login stores the same token in the preferences.
        assertEquals(token, SPHelper.getInstance().getToken().getToken());
        String id = JPushInterface.getRegistrationID(a);
        // The device's push registration id must reach the server for this account; account here
        // is TestSupport's.
        waitFor("push bind", 5000, () -> id.equals(account.registrationIdOf(email)));
        GlobalState.token = null;
        // Rerunning the application's onCreate with the token cleared must read it back from the
        // preferences.
        RuntimeEnvironment.getApplication().onCreate();
        assertEquals(token, GlobalState.token.getToken());
    }

    @Test
    public void forgetPassword() {
        String email = newAccount();
        ForgetPasswordActivity f = open(ForgetPasswordActivity.class);
        // A well-formed address with no account behind it.
        type(f, R.id.edt_forget_password, "x" + email);
        click(f, R.id.btn_next);
        toast(R.string.txt_account_not_exist);
        type(f, R.id.edt_forget_password, email);
        click(f, R.id.btn_next);
        toast(f.getString(R.string.txt_new_password_sent_to_email, email));
        assertTrue(f.isFinishing());
    }

    @Test
    public void accountEdit() throws Exception {
        logIn(newAccount());
        Token valid = GlobalState.token;
        File header = FileManager.getInstance().getHeaderFile();
        header.createNewFile();
        AccountEditActivity a = open(AccountEditActivity.class);
        // A JSON round trip gives a separate copy, so setting its expire time leaves valid
        // untouched.
        GlobalState.token = JSON.parseObject(JSON.toJSONString(valid), Token.class);
        GlobalState.token.setExpireTime(1);
        // A logout attempt with the expire time set to 1 opens no screen; the valid token is put
        // back afterwards.
        logout(a);
        assertNull(shadowOf(a).getNextStartedActivity());
        GlobalState.token = valid;
        click(a, R.id.tv_change_password);
        Dialog d = ShadowDialog.getLatestDialog();
        // All three fields get "newpw123", so the new and repeat entries match but the old one is
        // wrong.
        for (int id : new int[]{R.id.edt_old_password, R.id.edt_new_password, R.id.edt_repeat_password}) {
            ((EditText) d.findViewById(id)).setText("newpw123");
        }
        d.findViewById(R.id.btn_sure).performClick();
        toast(R.string.txt_old_password_error);
        ((EditText) d.findViewById(R.id.edt_old_password)).setText(PW);
        d.findViewById(R.id.btn_sure).performClick();
        toast(R.string.txt_password_changed);
        assertFalse(d.isShowing());
        logout(a);
        started(a, LoginActivity.class);
        assertNull(GlobalState.token);
        assertNull(SPHelper.getInstance().getToken());
        // Logout clears the token in memory and in the preferences, and deletes the header file
        // created above.
        assertFalse(header.exists());
    }

    @Test
    public void feedback() {
        logIn(newAccount());
        FeedbackActivity f = open(FeedbackActivity.class);
        click(f, R.id.btn_tell_us);
        // An empty comment gives a prompt; "Good" is then accepted and the screen finishes.
        toast(R.string.txt_pls_enter_your_comment);
        type(f, R.id.edit_feedback, "Good");
        click(f, R.id.btn_tell_us);
        toast(R.string.txt_we_rev_your_comment);
        assertTrue(f.isFinishing());
    }

    @Test
    public void editMaterials() throws Exception {
        // The camera permission is granted up front so the take-photo choice can start the camera
        // intent.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        EditMaterialsActivity e = open(EditMaterialsActivity.class);
        ImageView img = e.findViewById(R.id.img_header);
        Intent camera = choose(e, R.id.btn_take_photo);
        Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The picture is written into the cache dir under the output URI's last segment, and the
        // activity reads it from there, as the 300 width check shows.
        jpeg(new File(e.getCacheDir(), output.getLastPathSegment()), 300);
        shadowOf(e).receiveResult(camera, Activity.RESULT_OK, null);
        assertEquals(300, width(img));
        Intent album = choose(e, R.id.btn_upload_photo);
        File file = jpeg(new File(e.getCacheDir(), "album.jpg"), 2400);
        shadowOf(e).receiveResult(album, Activity.RESULT_CANCELED, null);
        // A cancelled album pick leaves the 300-wide camera picture in place.
        assertEquals(300, width(img));
        shadowOf(e).receiveResult(album, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        // The 2400-wide album picture is shown 600 wide, a quarter of its width.
        assertEquals(600, width(img));
    }

    @Test
    public void formatRules() {
        for (String p : new String[]{"abc123", "A1y1o7s4n0w7t9v4"}) assertTrue(p, isTruePassword(p));
        // These fail in order for 5 chars, 17 chars, no digit, no letter, a space, an underscore,
        // and null.
        for (String p : new String[]{"ab123", "abcdefgh123456789", "abcdef", "123456", "abc 123", "abc_123", null}) {
            assertFalse(p, isTruePassword(p));
        }
        assertTrue(isEmail("a.b+c@d.org"));
        // These fail for no dot suffix after @, no @, a space, and empty text.
        for (String e : new String[]{"a@b", "ab.org", "a b@c.org", ""}) assertFalse(e, isEmail(e));
        assertEquals("00:00:00", getFormatTime(0));
        // 99999 s gives 27 h (99999 / 3600), 46 min (1666 % 60) and 39 s; hours are not wrapped at
        // 24.
        assertEquals("27:46:39", getFormatTime(99999));
    }

    @Test
    public void callbackThreadsAndServerDown() throws Exception {
        Seen seen = new Seen();
        String json = new ForgetPasswordData("nobody@t.org").getJsonString();
        RequestClient.forgetPassword(json, seen.listener);
        waitFor("answer", 5000, () -> seen.size() == 2);
        // The body callback runs on the network thread, and the main callback follows on the main
        // thread with the same code 0.
        assertEquals(List.of("body 0 worker", "main 0 main"), seen);
        try (ServerSocket closed = new ServerSocket(0)) {
            // Port 0 picks a free port, and closing the socket leaves nothing listening there;
            // RequestClient reads the property on each call, so the next request fails to connect.
            System.setProperty("idepstech.server.url", "http://127.0.0.1:" + closed.getLocalPort());
        }
        seen.clear();
        RequestClient.forgetPassword(json, seen.listener);
        waitFor("failure", 5000, () -> seen.size() == 1);
        // A connection failure gives only onFailed, on the main thread.
        assertEquals(List.of("failed main"), seen);
    }

    /**
     * A Vector is used because it is synchronized, and entries are added from both the network
     * thread and the main thread.
     */
    private static class Seen extends Vector<String> {
        final ResultListener listener = new ResultListener(null) {
            @Override
            public void onResponseString(int code, String body) {
                add("body " + code + onMain());
            }

            @Override
            public void onResponseInMainThread(int id, int code) {
                add("main " + code + onMain());
            }

            @Override
            public void onFailed(int id, Exception e) {
                add("failed" + onMain());
            }
        };

        private static String onMain() {
            return Looper.myLooper() == Looper.getMainLooper() ? " main" : " worker";
        }
    }

    private static File jpeg(File file, int width) throws Exception {
        try (OutputStream out = new FileOutputStream(file)) {
            // A width×200 bitmap compressed as JPEG; only its width is checked later.
            Bitmap.createBitmap(width, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file;
    }

    private static int width(ImageView img) {
        return ((BitmapDrawable) img.getDrawable()).getBitmap().getWidth();
    }

    private static <T extends Activity> T open(Class<T> type) {
        // setup() takes the activity through create, start and resume so its views can be used.
        return Robolectric.buildActivity(type).setup().get();
    }

    private static Intent choose(Activity a, int button) {
        click(a, R.id.img_header);
        Dialog d = ShadowDialog.getLatestDialog();
        d.findViewById(button).performClick();
        // Opens the header dialog, picks a button and returns the intent that choice started,
        // taking it off the started list.
        return shadowOf(a).getNextStartedActivity();
    }

    private static void logout(Activity a) {
        click(a, R.id.tv_logout);
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_right).performClick();
        idle();
    }

    private static void result(Activity to, Activity from) {
        // Passing the child's own intent lets the shadow match the request code the parent started
        // it with.
        shadowOf(to).receiveResult(from.getIntent(), shadowOf(from).getResultCode(), shadowOf(from).getResultIntent());
    }

    private static String newAccount() {
        String email = "u" + System.nanoTime() + "@t.org";
        Seen seen = new Seen();
        RequestClient.register(new RegisterData(email, PW, "", "44", "", "1").getJsonString(), seen.listener);
        // Waits for result 1, the server's success code, delivered on the main thread.
        waitFor("account", 5000, () -> seen.contains("main 1 main"));
        return email;
    }

    private static void logIn(String email) {
        LoginActivity a = open(LoginActivity.class);
        type(a, R.id.edt_username, email);
        type(a, R.id.edt_password, PW);
        click(a, R.id.btn_login);
        // Waits until MainActivity is started, which marks a successful login.
        started(a, MainActivity.class);
    }

    private static void started(Activity a, Class<?> expected) {
        // peek waits without consuming the intent, and get then removes it, so later checks see
        // only newer starts.
        waitFor(expected.getSimpleName(), 5000, () -> shadowOf(a).peekNextStartedActivity() != null);
        assertEquals(expected.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    private static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    private static void toast(int id) {
        toast(RuntimeEnvironment.getApplication().getString(id));
    }

    private static void toast(String text) {
        waitFor(text, 5000, () -> text.equals(ShadowToast.getTextOfLatestToast()));
        // The reset keeps an earlier toast with the same text from satisfying the next wait.
        ShadowToast.reset();
    }
}
