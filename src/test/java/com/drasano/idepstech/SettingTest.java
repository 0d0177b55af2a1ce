/*
 * Robolectric tests of the settings screen and the screens it opens, run against TestSupport's
 * Wi-Fi camera object. The test reads and writes that object's private fields by reflection
 * through cam. setUp empties MultiLanguageUtil's static listener list and the GlobalState device
 * fields, starts the camera side with model WMS020, turns Wi-Fi on and waits until the app marks
 * the device connected, so each test starts from a config the camera just sent. tearDown puts back
 * the model, resolution, channel and default locale, since the camera object and the locale
 * outlive a single test. Pickers are driven by clicking a row, clicking an item in the dialog's
 * list and cancelling the dialog.
 */
package com.drasano.idepstech;

import static com.drasano.idepstech.TestSupport.camera;
import static com.drasano.idepstech.TestSupport.click;
import static com.drasano.idepstech.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.provider.Settings;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.drasano.idepstech.utils.MultiLanguageUtil;
import com.drasano.idepstech.view.SettingParamsDialog;
import com.drasano.idepstech.view.TermsAgreeDialog;
import com.drasano.idepstech.view.ToWifiSettingDialog;
import com.ipotensic.baselib.config.GlobalState;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.util.List;
import java.util.Locale;

import standin.camera.WifiCameraStandIn;

@RunWith(RobolectricTestRunner.class)
public class SettingTest {
    /**
     * Captured when the test instance is built, before any language change, so tearDown can
     * restore it.
     */
    private final Locale locale = Locale.getDefault();

    /**
     * The listener list is static and is emptied so that only screens built in this test are
     * registered in it.
     */
    @Before
    public void setUp() throws Exception {
        ((List<?>) field(MultiLanguageUtil.class, "listeners").get(null)).clear();
        GlobalState.isWifiDeviceConnected = false;
        GlobalState.wifiDeviceConfig = null;
        GlobalState.usbDeviceConfig = null;
        TestSupport.startStandIns();
        camera.setModel("WMS020");
        TestSupport.setWifi(true);
        waitFor("the camera's info", 5000, () -> GlobalState.isWifiDeviceConnected);
    }

    @After
    public void tearDown() throws Exception {
        camera.setModel("WMS010");
        cam("resolution", "640x480");
        cam("channel", 6);
        Locale.setDefault(locale);
    }

    /**
     * Opens a private field for reading and writing. It serves both the static listener list, read
     * with get(null), and the camera object's instance fields.
     */
    private static Field field(Class<?> type, String name) throws Exception {
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    private static void cam(String name, Object value) throws Exception {
        field(WifiCameraStandIn.class, name).set(camera, value);
    }

    private static Object cam(String name) throws Exception {
        return field(WifiCameraStandIn.class, name).get(camera);
    }

    /**
     * Idling runs the work queued during setup before the caller reads the screen.
     */
    private static SettingActivity open() {
        SettingActivity a = Robolectric.buildActivity(SettingActivity.class).setup().get();
        TestSupport.idle();
        return a;
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static String message() {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tv_message)).getText().toString();
    }

    private static int shown(Activity a, int id) {
        return a.findViewById(id).getVisibility();
    }

    /** Row, item, then a tap outside the picker. */
    private static ListView pick(Activity a, int row, int item) {
        click(a, row);
        ListView wheel = ShadowDialog.getLatestDialog().findViewById(R.id.selector);
        // An item of -1 only opens and closes the picker, so the caller can inspect its list.
        if (item >= 0) {
            shadowOf(wheel).performItemClick(item);
        }
        // Cancelling stands for a tap outside the picker, and idling then lets the chosen value be
        // applied.
        ShadowDialog.getLatestDialog().cancel();
        TestSupport.idle();
        return wheel;
    }

    @Test
    public void resolutionFromCameraListIsSentToCamera() throws Exception {
        // Setting the received model to WMS010 hides the channel row. The resolution wheel then
        // holds two entries with the current 640x480 checked at position 1, so picking 0 chooses
        // 1280x720, which the camera stores and sends back into the config.
        GlobalState.wifiDeviceConfig.model = "WMS010";
        SettingActivity a = open();
        assertEquals(View.GONE, shown(a, R.id.view_channel_switch));
        assertEquals("640x480", text(a, R.id.tv_resolution));
        ListView wheel = pick(a, R.id.tv_resolution, -1);
        assertEquals(2, wheel.getCount());
        assertEquals(1, wheel.getCheckedItemPosition());
        pick(a, R.id.tv_resolution, 0);
        waitFor("the new resolution", 5000, () -> "1280x720".equals(GlobalState.wifiDeviceConfig.curWifiResolution));
        assertEquals("1280x720", cam("resolution"));
        assertEquals("1280x720", text(a, R.id.tv_resolution));
    }

    @Test
    public void languageChangeRecreatesScreensAndFinishesMain() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ActivityController<SettingActivity> c = Robolectric.buildActivity(SettingActivity.class).setup();
        SettingActivity a = c.get();
        assertEquals("English", text(a, R.id.tv_language));
        // Picking item 1, the language already in use, keeps the same activity and leaves main
        // open. Picking 0 switches to Chinese and finishes main, so later reads go through
        // c.get().
        pick(a, R.id.tv_language, 1);
        assertSame(a, c.get());
        assertFalse(main.isFinishing());
        pick(a, R.id.tv_language, 0);
        assertTrue(main.isFinishing());
        assertEquals("设置", text(c.get(), R.id.tv_title));
        assertEquals("中文", text(c.get(), R.id.tv_language));
        pick(c.get(), R.id.tv_language, 1);
        assertEquals("Settings", text(c.get(), R.id.tv_title));
    }

    @Test
    public void wifiNameAndPasswordAreCheckedThenSent() {
        SettingActivity a = open();
        click(a, R.id.tv_wifi_connect);
        // Back while the Wi-Fi form is open returns to the main table instead of leaving the
        // screen.
        a.onBackPressed();
        assertEquals(View.VISIBLE, shown(a, R.id.table_main));
        assertFalse(a.isFinishing());
        click(a, R.id.tv_wifi_connect);
        assertEquals(View.VISIBLE, shown(a, R.id.table_change_wifi));
        EditText name = a.findViewById(R.id.edit_set_wifi_name), password = a.findViewById(R.id.edit_set_wifi_password);
        // " abc " with its spaces is rejected as a name, and "abcd123" with seven characters is
        // rejected as a password, while "MyCam" with "abcd1234" is sent.
        name.setText(" abc ");
        password.setText("abcd1234");
        click(a, R.id.btn_reset);
        assertEquals(a.getString(R.string.txt_wifi_name_error), message());
        name.setText("MyCam");
        password.setText("abcd123");
        click(a, R.id.btn_reset);
        assertEquals(a.getString(R.string.txt_wifi_password_format_error), message());
        password.setText("abcd1234");
        // The camera object reports what it received on System.out, so output goes to a buffer and
        // the original stream is restored in finally even if the wait fails.
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        PrintStream out = System.out;
        System.setOut(new PrintStream(log, true));
        try {
            click(a, R.id.btn_reset);
            waitFor("the camera's answer", 5000, () -> shown(a, R.id.table_main) == View.VISIBLE);
        } finally {
            System.setOut(out);
        }
        assertEquals(a.getString(R.string.txt_password_change_success), ShadowToast.getTextOfLatestToast());
        assertTrue(log.toString().contains("camera: wifi set to MyCam / abcd1234"));
    }

    @Test
    public void channelSwitchIsStoredOnlyWhenCameraAccepts() throws Exception {
        SettingActivity a = open();
        assertEquals(View.VISIBLE, shown(a, R.id.view_channel_switch));
        // With curChannel at 20 a switch press changes nothing and shows no dialog within a
        // second. From 6 it moves to 11 with a success dialog and the camera holding 11, and a
        // further press moves it back to 6.
        GlobalState.wifiDeviceConfig.curChannel = 20;
        click(a, R.id.tv_switch_channel);
        Thread.sleep(1000);
        TestSupport.idle();
        assertEquals(20, GlobalState.wifiDeviceConfig.curChannel);
        assertEquals(null, ShadowDialog.getLatestDialog());
        GlobalState.wifiDeviceConfig.curChannel = 6;
        click(a, R.id.tv_switch_channel);
        waitFor("channel 11", 5000, () -> GlobalState.wifiDeviceConfig.curChannel == 11);
        waitFor("the success dialog", 2000, () -> ShadowDialog.getLatestDialog() != null);
        assertEquals(a.getString(R.string.txt_setting_channel_success), message());
        assertEquals(11, cam("channel"));
        click(a, R.id.tv_switch_channel);
        waitFor("channel 6", 5000, () -> GlobalState.wifiDeviceConfig.curChannel == 6);
    }

    @Test
    public void wifiSettingsDialogOpensSystemSettingsWhenWifiIsLost() {
        SettingActivity a = open();
        // With Wi-Fi lost the Wi-Fi entry shows the go-to-settings dialog, whose sure button
        // closes it and opens the system Wi-Fi settings.
        TestSupport.setWifi(false);
        click(a, R.id.tv_wifi_connect);
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d instanceof ToWifiSettingDialog);
        d.findViewById(R.id.btn_sure).performClick();
        assertFalse(d.isShowing());
        assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(a).getNextStartedActivity().getAction());
    }

    @Test
    public void helpTabsAndPdfForLanguage() {
        SettingActivity a = open();
        click(a, R.id.tv_help);
        HelpActivity help = TestSupport.next(a, HelpActivity.class);
        // Help starts with the second explanation visible. Question 2 shows its header, hides that
        // layout and puts answer 2 in the first explanation's text, and question 3 replaces it
        // with answer 3.
        assertEquals(View.VISIBLE, shown(help, R.id.layout_explain2));
        click(help, R.id.tv_question2);
        assertEquals(View.VISIBLE, shown(help, R.id.view_head2));
        assertEquals(View.INVISIBLE, shown(help, R.id.layout_explain2));
        assertEquals(help.getString(R.string.txt_help_answer_2), text(help, R.id.tv_question_explain1));
        click(help, R.id.tv_question3);
        assertEquals(help.getString(R.string.txt_help_answer_3), text(help, R.id.tv_question_explain1));
        waitFor("the help PDF", 5000, () -> pdf(help, "help_english.pdf"));
        // After switching to Chinese, a new settings screen opens the agreement, and the Chinese
        // agreement PDF is the file that appears in the cache.
        MultiLanguageUtil.changeLanguage(a, MultiLanguageUtil.LANGUAGE_CHINESE);
        SettingActivity b = open();
        click(b, R.id.tv_agreement);
        HelpActivity agreement = TestSupport.next(b, HelpActivity.class);
        waitFor("the agreement PDF", 5000, () -> pdf(agreement, "depstech_agreement_ch.pdf"));
    }

    /** PDFView copies the asset it opens into the cache. */
    private static boolean pdf(Activity a, String asset) {
        // The cached copy's name is the asset name with "-pdfview.pdf" appended, for example
        // help_english.pdf-pdfview.pdf.
        return new File(a.getCacheDir(), asset + "-pdfview.pdf").exists();
    }

    @Test
    public void settingParamsDialogIsRightHalfPanel() {
        SettingParamsDialog d = new SettingParamsDialog(open());
        d.show();
        // The dialog window is half the display width and attached to the right edge.
        assertEquals(d.getContext().getResources().getDisplayMetrics().widthPixels / 2, d.getWindow().getAttributes().width);
        assertEquals(Gravity.RIGHT, d.getWindow().getAttributes().gravity);
    }

    @Test
    public void termsAgreeFadesAndReturnsAgree() {
        TermAgreementActivity a = Robolectric.buildActivity(TermAgreementActivity.class).setup().get();
        // Without the needAgree extra the agree button is gone.
        assertEquals(View.GONE, shown(a, R.id.btn_agree));
        a = Robolectric.buildActivity(TermAgreementActivity.class, new Intent().putExtra("needAgree", true)).setup().get();
        // Disagreeing only shows the not-agreed message and keeps the screen open.
        click(a, R.id.btn_disagree);
        assertEquals(a.getString(R.string.txt_tip_you_not_agreement), message());
        assertFalse(a.isFinishing());
        a.findViewById(R.id.btn_agree).performClick();
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d instanceof TermsAgreeDialog && d.isShowing());
        // The agree dialog closes on its own within 3 s. The screen then finishes with RESULT_OK
        // and an isAgree extra of true.
        waitFor("the fade to end", 3000, () -> !d.isShowing());
        assertTrue(a.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        assertTrue(shadowOf(a).getResultIntent().getBooleanExtra("isAgree", false));
    }
}
