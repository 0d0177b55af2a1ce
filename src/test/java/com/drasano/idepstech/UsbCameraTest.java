/*
 * Checks how the camera screen follows a USB camera through Robolectric's UsbManager shadow. plug
 * adds or removes a device in the shadow and sends the matching attach or detach broadcast. The
 * tests then read GlobalState, the latest dialog, and the GL view's frame width. Before each test,
 * Wi-Fi is reported lost, GlobalState is cleared and the app's activity stack is emptied. After
 * each test, any recording is stopped and the opened camera activity is torn down. The cases cover
 * a device of another class, a detach while the screen is stopped, a resolution chosen in
 * settings, and the attach intent with and without a running app.
 */
package com.drasano.idepstech;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.drasano.idepstech.utils.ActivityController;
import com.drasano.idepstech.utils.FileManager;
import com.drasano.idepstech.view.NoConnectDialog;
import com.ipotensic.baselib.config.GlobalState;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class UsbCameraTest {
    private final Context app = RuntimeEnvironment.getApplication();
    private final UsbManager usb = (UsbManager) app.getSystemService(Context.USB_SERVICE);
    /**
     * JUnit makes a new instance per test, so each test gets fresh references; class 14 is the
     * class these tests treat as the camera.
     */
    private final UsbDevice dev = device("/dev/bus/usb/001/002", 14);
    /**
     * Kept so close can tear the activity down; it stays null in tests that never open the camera
     * screen.
     */
    private org.robolectric.android.controller.ActivityController<CameraActivity> cam;

    @Before
    public void reset() {
        // Reporting no network keeps the Wi-Fi path out of the way, so only a plugged USB device
        // can connect the screen.
        TestSupport.setWifi(false);
        GlobalState.isWifiDeviceConnected = false;
        GlobalState.wifiDeviceConfig = null;
        GlobalState.usbDeviceConfig = null;
        // This is the app's own ActivityController stack, and the attach-while-closed test
        // branches on whether it is empty.
        ActivityController.getInstance().getActivityStack().clear();
    }

    @After
    public void close() {
        // Stops the PreviewManager singleton's recording, so a recording left running by one test
        // cannot carry into the next.
        PreviewManager.getInstance().stopRecord();
        if (cam != null) {
            // The lifecycle is walked back before usbDeviceConfig is cleared, so the activity
            // releases the device first.
            cam.pause().stop().destroy();
        }
        GlobalState.usbDeviceConfig = null;
    }

    private static UsbDevice device(String name, int usbClass) {
        // Only the device path and class differ between the devices built here; the serial reader
        // is the platform's default.
        return new UsbDevice.Builder(name, 1, 2, usbClass, 0, 0, null, null, "1", new UsbConfiguration[0], null,
                false, false, false, false, true).build(new IUsbSerialReader.Default());
    }

    private CameraActivity open() {
        // setup drives the activity through create, start and resume, so the screen is live before
        // plug is called.
        cam = Robolectric.buildActivity(CameraActivity.class).setup();
        return cam.get();
    }

    private void plug(UsbDevice dev, boolean in) {
        if (in) {
            // The second argument grants permission in the shadow, so the app can use the device
            // without a permission prompt.
            shadowOf(usb).addOrUpdateUsbDevice(dev, true);
        } else {
            shadowOf(usb).removeUsbDevice(dev);
        }
        // Changing the shadow's list alone notifies nothing, so the broadcast carries the device.
        // idle then delivers it to the registered receivers.
        app.sendBroadcast(new Intent(in ? UsbManager.ACTION_USB_DEVICE_ATTACHED : UsbManager.ACTION_USB_DEVICE_DETACHED)
                .putExtra(UsbManager.EXTRA_DEVICE, dev));
        TestSupport.idle();
    }

    /** The GL preview has shown a frame of the given width and the loading view is gone. */
    private static void waitFrames(CameraActivity a, int width) {
        View gl = a.findViewById(R.id.wifi_camera_view);
        // Both conditions must hold together: the loading image is hidden and the view's private
        // frameWidth equals the expected width, 1280 by default or 640 after settings.
        TestSupport.waitFor("usb frames " + width, 10000, () -> a.findViewById(R.id.img_loading).getVisibility() != View.VISIBLE
                && (int) ReflectionHelpers.getField(gl, "frameWidth") == width);
    }

    private static boolean noConnectShown() {
        // Only the newest dialog counts, so an older NoConnectDialog sitting under a later dialog
        // reads as not shown.
        Dialog d = ShadowDialog.getLatestDialog();
        return d instanceof NoConnectDialog && d.isShowing();
    }

    /** Takes a photo with the camera button and answers its size. */
    private static String photo(CameraActivity a) throws Exception {
        TestSupport.click(a, R.id.btn_take_picture);
        // The shutter's alpha returning to 1 is taken as the end of the capture.
        TestSupport.waitFor("photo", 10000, () -> a.findViewById(R.id.btn_take_picture).getAlpha() == 1f);
        BitmapFactory.Options o = new BitmapFactory.Options();
        // Bounds-only decoding fills outWidth and outHeight from the JPEG header without building
        // a bitmap.
        o.inJustDecodeBounds = true;
        byte[] jpg = Files.readAllBytes(only(FileManager.getInstance().getPictureDir()).toPath());
        BitmapFactory.decodeByteArray(jpg, 0, jpg.length, o);
        return o.outWidth + "x" + o.outHeight;
    }

    private static File only(String dir) {
        File[] files = new File(dir).listFiles();
        // Exactly one file must exist, so leftovers from another capture fail the test.
        assertEquals(1, files.length);
        return files[0];
    }

    @Test
    public void attachSwitchesCameraToUsbAndPreviewGetsFrames() {
        CameraActivity a = open();
        // With no Wi-Fi and no USB camera, the screen opens with the no-connection dialog.
        assertTrue(noConnectShown());
        plug(dev, true);
        assertTrue(GlobalState.isUsbDeviceAttached());
        waitFrames(a, 1280);
        assertFalse(noConnectShown());
    }

    @Test
    public void otherDevicesAndDetachWhileAwayAreHandled() {
        CameraActivity a = open();
        UsbDevice keyboard = device("/dev/bus/usb/001/003", 3);
        // A class-3 device must not count as attached, and detaching it later must not clear the
        // camera that is attached.
        plug(keyboard, true);
        assertFalse(GlobalState.isUsbDeviceAttached());
        plug(dev, true);
        plug(keyboard, false);
        assertTrue(GlobalState.isUsbDeviceAttached());
        waitFrames(a, 1280);
        cam.pause().stop();
        // The device disappears from the shadow without a broadcast while the screen is stopped.
        // On restart and resume, the app must notice from the device list on its own.
        shadowOf(usb).removeUsbDevice(dev);
        cam.restart().resume();
        assertFalse(GlobalState.isUsbDeviceAttached());
        assertTrue(noConnectShown());
    }

    @Test
    public void detachShowsNoConnectionDialog() {
        CameraActivity a = open();
        plug(dev, true);
        waitFrames(a, 1280);
        plug(dev, false);
        assertFalse(GlobalState.isUsbDeviceAttached());
        assertTrue(noConnectShown());
    }

    @Test
    public void resolutionChosenInSettingsSizesNextPhotoAndRecording() throws Exception {
        // The device is present before the screen opens and no broadcast is sent, so the app must
        // find it at startup.
        shadowOf(usb).addOrUpdateUsbDevice(dev, true);
        CameraActivity a = open();
        waitFrames(a, 1280);
        // Order mirrors the system: the click records the settings intent, the camera pauses,
        // settings is created, then the camera stops.
        TestSupport.click(a, R.id.btn_setting);
        cam.pause();
        SettingActivity s = TestSupport.next(a, SettingActivity.class);
        cam.stop();
        TestSupport.click(s, R.id.tv_resolution);
        Dialog d = ShadowDialog.getLatestDialog();
        // List item 1 is the choice that the next assert expects to show as 640x480.
        shadowOf((ListView) d.findViewById(R.id.selector)).performItemClick(1);
        d.dismiss();
        TestSupport.idle();
        assertEquals("640x480", ((TextView) s.findViewById(R.id.tv_resolution)).getText().toString());
        TestSupport.click(s, R.id.btn_return);
        assertTrue(s.isFinishing());
        // After returning from settings, the preview must restart at the new 640 width.
        cam.restart().resume();
        waitFrames(a, 640);

        assertEquals("640x480", photo(a));

        TestSupport.click(a, R.id.btn_record);
        // While recording, the Wi-Fi camera connects and then drops away. Recording continues
        // until its time passes 2, and the stop click must end it.
        TestSupport.startStandIns();
        TestSupport.setWifi(true);
        TestSupport.waitFor("the Wi-Fi camera", 5000, () -> GlobalState.isWifiDeviceConnected);
        TestSupport.setWifi(false);
        TestSupport.waitFor("3 s of recording", 15000, () -> PreviewManager.getInstance().getRecordTime() > 2);
        TestSupport.click(a, R.id.btn_record);
        assertFalse(PreviewManager.getInstance().isRecord());
        // probe returns the width and height at indexes 0 and 1, so the video must match the
        // chosen 640x480.
        String[] video = RecordingTest.probe(only(FileManager.getInstance().getVideoDir()).getPath());
        assertEquals("640x480", video[0] + "x" + video[1]);
    }

    @Test
    public void attachWhileAppClosedOpensItThroughLaunch() {
        Intent attach = new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, dev);
        // The manifest must route the attach intent to UsbAttachedActivity.
        assertEquals(UsbAttachedActivity.class.getName(),
                app.getPackageManager().resolveActivity(attach, 0).activityInfo.name);
        // With MainActivity on the app's stack, the attach activity finishes without starting
        // anything.
        ActivityController.getInstance().push(Robolectric.buildActivity(MainActivity.class).get());
        UsbAttachedActivity running = Robolectric.buildActivity(UsbAttachedActivity.class, attach).setup().get();
        assertNull(shadowOf(running).getNextStartedActivity());
        assertTrue(running.isFinishing());

        ActivityController.getInstance().getActivityStack().clear();
        // With the stack empty, the attach activity starts LaunchActivity, which goes on to
        // SplashActivity.
        UsbAttachedActivity closed = Robolectric.buildActivity(UsbAttachedActivity.class, attach).setup().get();
        LaunchActivity launch = TestSupport.next(closed, LaunchActivity.class);
        TestSupport.next(launch, SplashActivity.class);
        assertTrue(closed.isFinishing());
    }
}
