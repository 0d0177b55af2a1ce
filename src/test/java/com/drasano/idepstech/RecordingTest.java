/*
 * Robolectric tests of capture from the camera screen's live preview. setUp binds FileManager,
 * calls TestSupport's start and Wi-Fi helpers and builds CameraActivity. It then waits up to 20 s
 * until the screen's private controller reports previewing. Tests press the photo and record
 * buttons or send camera notifications. They check PreviewManager's record flag, the toasts, the
 * timer text and the entries added to FileManager's lists, and they read recordings back through
 * the external ffprobe program. FileManager.MIN_FREE_BYTES is a static threshold that one test
 * changes, so tearDown restores it, stops any recording and takes the screen down before turning
 * Wi-Fi off.
 */
package com.drasano.idepstech;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.TextView;

import com.drasano.idepstech.bean.BaseFile;
import com.drasano.idepstech.utils.FileManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

/** Photos and recordings from the Wi-Fi camera's live preview (issue 7). */
@RunWith(RobolectricTestRunner.class)
public class RecordingTest {
    private ActivityController<CameraActivity> screen;
    private CameraActivity activity;

    @Before
    public void open() throws Exception {
        FileManager.getInstance().init(RuntimeEnvironment.getApplication());
        TestSupport.startStandIns();
        TestSupport.setWifi(true);
        screen = Robolectric.buildActivity(CameraActivity.class).setup();
        activity = screen.get();
        // The controller field is private, so reflection reads it and calls its isPreviewing on
        // each poll until it returns true.
        TestSupport.waitFor("the preview", 20000, () -> ReflectionHelpers.<Boolean>callInstanceMethod(
                ReflectionHelpers.getField(activity, "controller"), "isPreviewing"));
    }

    @After
    public void close() {
        // Restores 100 × 1024 × 1024 = 104857600 bytes, because a test sets this static field to
        // Long.MAX_VALUE or 0.
        FileManager.MIN_FREE_BYTES = 100L * 1024L * 1024L;
        // Stops the singleton's recording before teardown so a test that failed mid-recording does
        // not leave it running into the next test.
        PreviewManager.getInstance().stopRecord();
        screen.pause().stop().destroy();
        TestSupport.setWifi(false);
    }

    private boolean recording() {
        return PreviewManager.getInstance().isRecord();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void photoIsJpegOfCameraSizeInPictureList() throws Exception {
        List<BaseFile> list = FileManager.getInstance().getPictureList();
        TestSupport.click(activity, R.id.btn_take_picture);
        // The list object is fetched once and watched until it grows to one entry.
        TestSupport.waitFor("the photo", 5000, () -> list.size() == 1);
        BitmapFactory.Options o = new BitmapFactory.Options();
        byte[] jpeg = Files.readAllBytes(Paths.get(list.get(0).getFilePath()));
        Bitmap photo = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length, o);
        // The decoder's outMimeType confirms JPEG, and 640 by 480 is the size the camera sends.
        assertEquals("image/jpeg", o.outMimeType);
        assertEquals(640, photo.getWidth());
        assertEquals(480, photo.getHeight());
    }

    /** Width, height and duration (s) of the file's video stream, as ffprobe reads them. */
    static String[] probe(String path) throws Exception {
        // -select_streams v:0 picks the first video stream, and csv=p=0 prints its width, height
        // and duration as one comma-separated line without a section name, which splits into three
        // strings.
        Process p = new ProcessBuilder("ffprobe", "-v", "error", "-select_streams", "v:0", "-show_entries",
                "stream=width,height,duration", "-of", "csv=p=0", path).start();
        // Standard output is read to the end before waitFor, so the process cannot stall on a full
        // pipe.
        String out = new String(p.getInputStream().readAllBytes()).trim();
        p.waitFor();
        return out.split(",");
    }

    @Test
    public void recordingIsMp4OfItsSizeAndLengthInVideoList() throws Exception {
        List<BaseFile> videos = FileManager.getInstance().getVideoList();
        TestSupport.click(activity, R.id.btn_record);
        long start = System.currentTimeMillis();
        assertTrue(recording());
        // A second press right after starting is refused with the too-short toast, and recording
        // continues.
        TestSupport.click(activity, R.id.btn_record);
        assertEquals(activity.getString(R.string.txt_record_too_less), ShadowToast.getTextOfLatestToast());
        assertTrue(recording());
        // The timer text is compared as a string, which orders correctly for the fixed HH:MM:SS
        // format.
        TestSupport.waitFor("the timer", 6000, () -> text(R.id.tv_record_time).compareTo("00:00:03") >= 0);
        TestSupport.waitFor("4 s", 3000, () -> System.currentTimeMillis() - start > 4000);
        TestSupport.click(activity, R.id.btn_record);
        // Elapsed time is taken right after the stop press, and ffprobe's duration must lie within
        // 1.5 s of it.
        double seconds = (System.currentTimeMillis() - start) / 1000.0;
        assertFalse(recording());
        assertEquals(1, videos.size());
        String[] stream = probe(videos.get(0).getFilePath());
        assertEquals("640", stream[0]);
        assertEquals("480", stream[1]);
        assertEquals(seconds, Double.parseDouble(stream[2]), 1.5);
    }

    @Test
    public void remoteRecordNotificationStartsAndStops() {
        List<BaseFile> videos = FileManager.getInstance().getVideoList();
        // The "record" notification from the camera starts recording, and the same notification
        // later stops it, adding one video.
        TestSupport.camera.notify("record");
        TestSupport.waitFor("the recording", 3000, () -> recording());
        TestSupport.waitFor("the timer", 4000, () -> text(R.id.tv_record_time).compareTo("00:00:02") >= 0);
        TestSupport.camera.notify("record");
        TestSupport.waitFor("the end", 3000, () -> !recording());
        assertEquals(1, videos.size());
    }

    @Test
    public void shortStorageAndFrameSizeChangeAreReported() {
        // Long.MAX_VALUE means no free space is ever enough, so both the photo and the recording
        // fail. The toast is the record-failed text followed by the full-memory text.
        FileManager.MIN_FREE_BYTES = Long.MAX_VALUE;
        TestSupport.click(activity, R.id.btn_take_picture);
        TestSupport.click(activity, R.id.btn_record);
        String full = activity.getString(R.string.txt_full_memory);
        assertEquals(activity.getString(R.string.txt_record_video_failed) + full, ShadowToast.getTextOfLatestToast());
        assertFalse(recording());
        // Waits half a second so any photo already under way would land, then checks that none was
        // saved.
        long t = System.currentTimeMillis() + 500;
        TestSupport.waitFor("frames", 1000, () -> System.currentTimeMillis() > t);
        assertEquals(0, FileManager.getInstance().getPictureList().size());
        // With the threshold at 0 recording starts. A 2 by 2 frame is then pushed straight into
        // PreviewManager, and the screen reports the resolution as not supported.
        FileManager.MIN_FREE_BYTES = 0;
        TestSupport.click(activity, R.id.btn_record);
        PreviewManager.getInstance().onPreviewData(new byte[4], new byte[1], new byte[1], 2, 2);
        TestSupport.waitFor("the warning", 2000, () -> activity.getString(R.string.txt_resolution_not_support)
                .equals(ShadowToast.getTextOfLatestToast()));
    }
}
