/*
 * Drives the camera screen against the loopback Wi-Fi camera set up by TestSupport. The GL preview
 * exposes a state string that begins with the frame size, followed by rotation and zoom, or begins
 * with "black". The tests wait on that string while the camera server pushes notifications and
 * answers the screen's control clicks. setUp clears GlobalState and starts the servers, and
 * tearDown reports Wi-Fi lost and destroys any opened screen. The last test calls YuvFormatUtil
 * and SocketTest directly, using a shadow codec list and a local server socket.
 */
package com.drasano.opengl;

import static com.drasano.idepstech.TestSupport.camera;
import static com.drasano.idepstech.TestSupport.click;
import static com.drasano.idepstech.TestSupport.setWifi;
import static com.drasano.idepstech.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.media.MediaCodecInfo.CodecCapabilities;
import android.media.MediaFormat;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.drasano.idepstech.CameraActivity;
import com.drasano.idepstech.R;
import com.drasano.idepstech.SocketTest;
import com.drasano.idepstech.TestSupport;
import com.drasano.idepstech.view.NoConnectDialog;
import com.drasano.idepstech.wifi.YuvFormatUtil;
import com.ipotensic.baselib.config.GlobalState;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaCodecList;

import java.io.File;
import java.io.OutputStream;
import java.net.URL;
import java.net.ServerSocket;
import java.net.Socket;

@RunWith(RobolectricTestRunner.class)
public class WifiCameraTest {
    private ActivityController<CameraActivity> controller;
    private CameraActivity activity;
    private JfGLSurfaceView preview;

    @Before
    public void setUp() throws Exception {
        GlobalState.isWifiDeviceConnected = false;
        GlobalState.wifiDeviceConfig = null;
        GlobalState.usbDeviceConfig = null;
        TestSupport.startStandIns();
    }

    @After
    public void tearDown() {
        setWifi(false);
        if (controller != null) {
            controller.pause().stop().destroy();
        }
    }

    private void openCamera() {
        controller = Robolectric.buildActivity(CameraActivity.class).setup();
        activity = controller.get();
        preview = activity.findViewById(R.id.wifi_camera_view);
    }

    private void waitForPreview(String state) {
        // The prefix match lets "640x480" accept the longer "640x480 180 1.8" once rotation and
        // zoom are added.
        waitFor("preview " + state, 10000, () -> preview.state().startsWith(state));
    }

    private static boolean dialogShown(Class<?> type) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return type.isInstance(dialog) && dialog.isShowing();
    }

    @Test
    public void previewComesWithTheCameraWifi() throws Exception {
        openCamera();
        TestSupport.idle();
        // Wi-Fi has not been reported yet, so opening the screen must show the no-connection
        // dialog.
        assertTrue(dialogShown(NoConnectDialog.class));

        setWifi(true);
        waitForPreview("640x480");
        assertTrue(!dialogShown(NoConnectDialog.class));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layout_bottom).getVisibility());

        // The camera's own take_photo notification triggers a capture. It is done when one file is
        // in the pictures dir and the shutter's alpha is back to 1.
        camera.notify("take_photo");
        File dir = activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        View shutter = activity.findViewById(R.id.btn_take_picture);
        waitFor("the photo", 10000, () -> dir.list().length == 1 && shutter.getAlpha() == 1f);
    }

    @Test
    public void controlsAndNotifications() throws Exception {
        openCamera();
        setWifi(true);
        waitForPreview("640x480");
        // Each pair is a button id and the exposure the camera server must hold after that click.
        // The steps build on each other: +1, back to 0, then -1, then restore to 0.
        int[][] steps = {{R.id.btn_exposure_add, 1}, {R.id.btn_exposure_reduce, 0},
                {R.id.btn_exposure_reduce, -1}, {R.id.btn_exposure_restore, 0}};
        for (int[] step : steps) {
            click(activity, step[0]);
            waitFor("exposure " + step[1], 5000, () -> camera.getExposure() == step[1]);
        }
        // Two rotate clicks give 180. Going by the expected states, each zoom notification moves
        // zoom by 0.4, so two steps in give 1.8 and one out gives 1.4.
        click(activity, R.id.btn_rotate);
        click(activity, R.id.btn_rotate);
        camera.notify("zoom_in");
        camera.notify("zoom_in");
        waitForPreview("640x480 180 1.8");
        camera.notify("zoom_out");
        waitForPreview("640x480 180 1.4");
        // A new activity must come back at 180 and 1.4, and one more rotate click moves 90 to
        // reach 270.
        controller.pause().stop().destroy();
        openCamera();
        waitForPreview("640x480 180 1.4");
        click(activity, R.id.btn_rotate);
        waitForPreview("640x480 270 1.4");

        View benchLine = activity.findViewById(R.id.img_bench_line);
        int shown = benchLine.getVisibility();
        // The focus button only toggles the bench-line image, so the test checks that the
        // visibility changed rather than its new value.
        click(activity, R.id.btn_focus);
        assertTrue(benchLine.getVisibility() != shown);
        long now = SystemClock.uptimeMillis();
        // A tap on the preview, down then up 50 ms later at the same point, must hide layout_ctrl.
        preview.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 50, 50, 0));
        preview.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 50, 50, 0));
        assertEquals(View.GONE, activity.findViewById(R.id.layout_ctrl).getVisibility());

        View lowPower = activity.findViewById(R.id.img_low_power);
        camera.notify("lowpower_heartbeat");
        waitFor("low-power icon", 5000, () -> lowPower.getVisibility() == View.VISIBLE);
        camera.notify("lowpower_warning");
        waitFor("low-power dialog", 5000, () -> dialogShown(Dialog.class) && ((TextView) ShadowDialog
                .getLatestDialog().findViewById(R.id.tv_message)).getText().toString()
                .equals(activity.getString(R.string.txt_low_power_warring)));

        camera.notify("detached");
        // After the detached notification the preview turns black. It must still be black 500 ms
        // later, after another idle, until a heartbeat brings frames back and hides the low-power
        // icon.
        waitForPreview("black");
        Thread.sleep(500);
        TestSupport.idle();
        assertTrue(preview.state().startsWith("black"));
        camera.notify("heartbeat");
        waitForPreview("640x480");
        assertEquals(View.GONE, lowPower.getVisibility());

        // The HTTP call changes the server's resolution, and the notification makes the app
        // refetch its info. The servers live for the whole JVM, so 640x480 is restored afterwards.
        new URL("http://127.0.0.1:" + camera.getPort() + "/device/resolution?value=1280x720").openStream().close();
        camera.notify("resolution_changed");
        waitFor("new info", 5000, () -> "1280x720".equals(GlobalState.wifiDeviceConfig.curWifiResolution));
        new URL("http://127.0.0.1:" + camera.getPort() + "/device/resolution?value=640x480").openStream().close();
    }

    @Test
    public void wifiLostAndRegained() {
        openCamera();
        setWifi(true);
        waitForPreview("640x480");
        setWifi(false);
        // setWifi idles the looper, so the dialog and the cleared config are checked at once.
        assertTrue(dialogShown(NoConnectDialog.class));
        assertEquals(null, GlobalState.wifiDeviceConfig);
        setWifi(true);
        waitFor("the camera again", 5000, () -> !dialogShown(NoConnectDialog.class));
        View lowPower = activity.findViewById(R.id.img_low_power);
        // The notification is sent again on each poll, since the app may not be listening yet when
        // the first one goes out.
        waitFor("the notifications again", 10000, () -> {
            camera.notify("lowpower_heartbeat");
            return lowPower.getVisibility() == View.VISIBLE;
        });
    }

    @Test
    public void publicCalls() throws Exception {
        MediaFormat avc = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 640, 480);
        // One AVC encoder is registered with three color formats, and init must settle on YUV420.
        // The list is reset afterwards, so other tests see no codecs.
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("avc.encoder").setIsEncoder(true)
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(avc)
                        .setIsEncoder(true).setColorFormats(new int[]{0x7f000789,
                                CodecCapabilities.COLOR_FormatYUV420Planar,
                                CodecCapabilities.COLOR_FormatYUV420SemiPlanar}).build()).build());
        assertEquals(GlobalState.YUV_FORMAT.YUV420, YuvFormatUtil.init());
        ShadowMediaCodecList.reset();

        System.setProperty("idepstech.sockettest.host", "127.0.0.1");
        // SocketTest connects to the host set in the property and to port 8888. The test accepts
        // it, writes a line, and waits for that line under the "aaa:" log tag.
        try (ServerSocket server = new ServerSocket(8888)) {
            new SocketTest().connectSocket();
            try (Socket client = server.accept(); OutputStream out = client.getOutputStream()) {
                out.write("camera says hi".getBytes());
            }
        }
        waitFor("the stream read", 5000, () -> ShadowLog.getLogsForTag("aaa:").stream()
                .anyMatch(log -> log.msg.startsWith("camera says hi")));
    }
}
