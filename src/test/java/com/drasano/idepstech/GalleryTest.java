/*
 * Robolectric tests of the media gallery. Files are written into FileManager's picture and video
 * folders through its save methods. The camera screen is then used to reach the gallery, the grid
 * list and the viewers, where the tests tap, page, share and delete. Each step checks the files on
 * disk, the list sizes, the dialogs and the started intents. FileManager is a singleton, so setUp
 * re-initialises it with the current test application. Video files are blank bytes whose duration,
 * frame and playback info are registered with Robolectric's media shadows, and the duration text,
 * thumbnails and playback all come from those registrations.
 */
package com.drasano.idepstech;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.*;
import android.widget.*;

import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.drasano.idepstech.bean.BaseFile;
import com.drasano.idepstech.utils.FileManager;
import com.drasano.idepstech.view.ImagesDetailDialog;
import com.drasano.idepstech.view.photoview.PhotoView;
import com.kk.taurus.playerbase.widget.BaseVideoView;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.*;
import java.time.Duration;
import java.util.*;

@RunWith(RobolectricTestRunner.class)
public class GalleryTest {
    /**
     * Holds the shared FileManager singleton; each test re-initialises it in setUp.
     */
    private final FileManager fm = FileManager.getInstance();

    /**
     * FileProvider keeps a static cache of path strategies keyed by authority, and clearing it
     * makes sharing resolve paths against this test application's directories. FileManager is then
     * bound to the application, and both lists are read once before any file is added.
     */
    @Before
    public void setUp() {
        ((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
        fm.init(RuntimeEnvironment.getApplication());
        fm.getPictureList();
        fm.getVideoList();
    }

    /**
     * Saves a blank w by h bitmap through the gallery save path and asserts that saving succeeded.
     * The size later appears in the info dialog as WxH, so the picture built with i = 1 as 41 by
     * 30 reads "41x30".
     */
    private File picture(String name, int w, int h) {
        File f = new File(fm.getPictureDir(), name);
        assertTrue(fm.saveBmp2Gallery(RuntimeEnvironment.getApplication(), Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888), f.getPath()));
        return f;
    }

    private File video() throws Exception {
        File f = new File(fm.getVideoDir(), "v1.mp4");
        // The file holds 2048 zero bytes; only the registrations below give it a duration, a frame
        // and playable media.
        java.nio.file.Files.write(f.toPath(), new byte[2048]);
        // A duration of 65000 ms is what the grid and the info dialog show as 00:01:05, that is 65
        // s or 1 min 5 s.
        ShadowMediaMetadataRetriever.addMetadata(f.getPath(), MediaMetadataRetriever.METADATA_KEY_DURATION, "65000");
        ShadowMediaMetadataRetriever.addFrame(f.getPath(), 0, Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888));
        // MediaInfo(400, 50) gives the player a 400 ms duration and a 50 ms preparation delay, so
        // playback can reach completion inside the 3000 ms wait below.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(f.getPath()), new ShadowMediaPlayer.MediaInfo(400, 50));
        fm.saveVideoToGallery(RuntimeEnvironment.getApplication(), f.getPath());
        return f;
    }

    /**
     * Takes the same path as a user: camera screen, then the gallery button, then the pictures or
     * videos entry given by layoutId. Each hop builds the next screen from its started intent.
     */
    private ListActivity openList(int layoutId) {
        CameraActivity camera = Robolectric.buildActivity(CameraActivity.class).setup().get();
        TestSupport.click(camera, R.id.btn_media_gallery);
        MediaGalleryActivity gallery = TestSupport.next(camera, MediaGalleryActivity.class);
        TestSupport.click(gallery, layoutId);
        return TestSupport.next(gallery, ListActivity.class);
    }

    private static RecyclerView grid(Activity a) {
        return a.findViewById(R.id.list);
    }

    /**
     * Child i of the recycler is the i-th attached cell, which after scrolling is not adapter
     * position i.
     */
    private static View cell(Activity a, int i, int id) {
        return grid(a).getChildAt(i).findViewById(id);
    }

    private static Dialog dialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d != null && d.isShowing());
        return d;
    }

    private static void confirm() {
        // The right button of the latest dialog confirms a delete, and idling runs the queued
        // main-thread work so the deletion takes effect before the caller checks.
        dialog().findViewById(R.id.btn_right).performClick();
        TestSupport.idle();
    }

    private static void shared(Activity a, String type) {
        // Expects a chooser wrapping a send intent of the given MIME type whose stream URI comes
        // from the app's FileProvider authority.
        Intent chooser = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(type, send.getType());
        assertEquals("com.drasano.idepstech.fileprovider", ((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getAuthority());
    }

    private static void tap(View v) {
        long t = SystemClock.uptimeMillis();
        // Sends a down and an up at (5,5) ten ms apart. The main looper is then advanced 500 ms,
        // which lets a single tap held back past the gesture detector's double-tap timeout be
        // delivered.
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_UP, 5, 5, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    private static String text(View v) {
        return ((TextView) v).getText().toString();
    }

    private static String index(Activity a) {
        return text(a.findViewById(R.id.tv_image_index));
    }

    @Test
    public void picturesGridSelectAndDelete() {
        File a = picture("a.jpg", 40, 30), b = picture("b.jpg", 40, 30);
        ListActivity list = openList(R.id.layout_pictures);
        assertEquals(2, grid(list).getChildCount());
        // Cell 0 shows the create time of the first entry in the picture list.
        assertEquals(fm.getPictureList().get(0).getCreateTimeFormatStr(), text(cell(list, 0, R.id.tv_info)));
        TestSupport.waitFor("thumbnails", 5000, () -> ((ImageView) cell(list, 1, R.id.img_thumbnail)).getDrawable() != null);
        assertNotEquals(View.VISIBLE, list.findViewById(R.id.img_none).getVisibility());

        // In select mode with nothing selected, the delete button opens no dialog, so the latest
        // dialog is still the same object.
        Dialog before = ShadowDialog.getLatestDialog();
        TestSupport.click(list, R.id.btn_select);
        TestSupport.click(list, R.id.btn_media_info);
        assertSame(before, ShadowDialog.getLatestDialog());
        // Tapping a cell in select mode marks it, and its check icon becomes visible.
        cell(list, 0, R.id.layout_main).performClick();
        TestSupport.idle();
        assertEquals(View.VISIBLE, cell(list, 0, R.id.img_select).getVisibility());
        TestSupport.click(list, R.id.btn_media_info);
        confirm();
        // Cell 0 held b.jpg, the later saved file, so deleting it leaves a.jpg and a one-item
        // adapter.
        assertFalse(b.exists());
        assertTrue(a.exists());
        assertEquals(1, grid(list).getAdapter().getItemCount());

        // Select mode is entered again for the remaining cell, and once that cell is deleted the
        // empty-state image shows.
        TestSupport.click(list, R.id.btn_select);
        cell(list, 0, R.id.layout_main).performClick();
        TestSupport.click(list, R.id.btn_media_info);
        confirm();
        assertFalse(a.exists());
        assertEquals(View.VISIBLE, list.findViewById(R.id.img_none).getVisibility());
    }

    @Test
    public void photoViewerPagesTogglesSharesAndDeletes() {
        for (int i = 0; i < 3; i++) {
            picture("p" + i + ".jpg", 40 + i, 30);
        }
        ListActivity list = openList(R.id.layout_pictures);
        // Tapping the third cell opens the landscape viewer at "3/3", which is position 2 plus one
        // out of three.
        cell(list, 2, R.id.layout_main).performClick();
        PhotoViewerLandscapeActivity viewer = TestSupport.next(list, PhotoViewerLandscapeActivity.class);
        assertEquals("3/3", index(viewer));
        ViewPager pager = viewer.findViewById(R.id.loop_viewpager);
        // Paging to position 1 updates both the index and the title from the picture list entry at
        // that position.
        pager.setCurrentItem(1);
        assertEquals("2/3", index(viewer));
        assertEquals(fm.getPictureList().get(1).getCreateTimeFormatStr(), text(viewer.findViewById(R.id.tv_title)));
        // A single tap hides the top bar and a second tap shows it again.
        tap(pager.getChildAt(0));
        assertEquals(View.GONE, viewer.findViewById(R.id.layout_top).getVisibility());
        tap(pager.getChildAt(0));
        assertEquals(View.VISIBLE, viewer.findViewById(R.id.layout_top).getVisibility());

        TestSupport.click(viewer, R.id.btn_media_info);
        // Picture p1 was saved at 41 by 30, so its resolution reads 41x30.
        assertEquals("41x30", text(dialog().findViewById(R.id.tv_resolution)));
        dialog().dismiss();
        TestSupport.click(viewer, R.id.btn_share);
        shared(viewer, "image/*");

        // Deleting at the last position starts a new viewer instead of updating this one, and the
        // new viewer shows "2/2".
        pager.setCurrentItem(2);
        String path = fm.getPictureList().get(2).getFilePath();
        TestSupport.click(viewer, R.id.btn_delete);
        confirm();
        assertFalse(new File(path).exists());
        PhotoViewerLandscapeActivity again = TestSupport.next(viewer, PhotoViewerLandscapeActivity.class);
        assertEquals("2/2", index(again));
        TestSupport.click(again, R.id.btn_delete);
        confirm();
        PhotoViewerLandscapeActivity last = TestSupport.next(again, PhotoViewerLandscapeActivity.class);
        assertEquals("1/1", index(last));
        // The file behind the only entry is deleted directly on disk. The info dialog still shows
        // its name from the list, and the final confirmed delete finishes the viewer without
        // starting another.
        assertTrue(new File(fm.getPictureList().get(0).getFilePath()).delete());
        TestSupport.click(last, R.id.btn_media_info);
        assertEquals(fm.getPictureList().get(0).getFileName(), text(dialog().findViewById(R.id.tv_name)));
        dialog().dismiss();
        TestSupport.click(last, R.id.btn_delete);
        confirm();
        assertTrue(last.isFinishing());
        assertNull(shadowOf(last).getNextStartedActivity());
    }

    @Test
    public void videoGridAndPlayer() throws Exception {
        File f = video();
        ListActivity list = openList(R.id.layout_videos);
        // The registered 65000 ms duration appears in the cell as 00:01:05.
        assertEquals("00:01:05", text(cell(list, 0, R.id.tv_info)));
        TestSupport.waitFor("thumbnail", 5000, () -> ((ImageView) cell(list, 0, R.id.img_thumbnail)).getDrawable() != null);
        cell(list, 0, R.id.layout_main).performClick();
        // The player is built from the intent the grid started, so it receives the same extras.
        ActivityController<VideoPlayerActivity> c = Robolectric.buildActivity(VideoPlayerActivity.class, shadowOf(list).getNextStartedActivity()).setup();
        VideoPlayerActivity player = c.get();
        BaseVideoView view = player.findViewById(R.id.baseVideoView);
        // Waits for BaseVideoView state 3; the later wait for state 6 marks completion.
        TestSupport.waitFor("playing", 3000, () -> view.getState() == 3);
        // The cover is reached by child index. Its parent is the first child of the video view's
        // second child, and the fullscreen button is the second child of the cover's second child,
        // so these indices depend on the cover layout.
        ViewGroup cover = (ViewGroup) ((ViewGroup) view.getChildAt(1)).getChildAt(0);
        View fullscreen = ((ViewGroup) cover.getChildAt(1)).getChildAt(1);
        fullscreen.performClick();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, player.getRequestedOrientation());
        // The landscape request is applied by switching the qualifiers and delivering a
        // configuration change, after which the fullscreen button reads as selected.
        RuntimeEnvironment.setQualifiers("+land");
        c.configurationChange();
        assertTrue(fullscreen.isSelected());
        View top = player.findViewById(R.id.layout_main_top);
        // Tapping the cover hides the top bar, and playback completing shows it again.
        cover.performClick();
        assertEquals(View.GONE, top.getVisibility());
        TestSupport.waitFor("completion", 3000, () -> view.getState() == 6);
        assertEquals(View.VISIBLE, top.getVisibility());
        // The cover's first child returns to portrait without finishing the player, and the
        // qualifiers are switched back to match.
        cover.getChildAt(0).performClick();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, player.getRequestedOrientation());
        assertFalse(player.isFinishing());
        RuntimeEnvironment.setQualifiers("+port");
        c.configurationChange();

        TestSupport.click(player, R.id.btn_video_info);
        assertEquals("00:01:05", text(dialog().findViewById(R.id.tv_duration)));
        dialog().dismiss();
        TestSupport.click(player, R.id.btn_share);
        shared(player, "video/*");
        // On this screen the media info button leads to a delete. Confirming it removes the file,
        // empties the video list and finishes the player.
        TestSupport.click(player, R.id.btn_media_info);
        confirm();
        assertFalse(f.exists());
        assertTrue(fm.getVideoList().isEmpty());
        assertTrue(player.isFinishing());
    }

    @Test
    public void videoCellsWithoutThumbnailShowNoneWhenScrolled() throws Exception {
        // Writes 40 tiny videos; only those with i >= 10 get a frame, so s0 to s9 have no
        // thumbnail to show.
        for (int i = 0; i < 40; i++) {
            File f = new File(fm.getVideoDir(), "s" + i + ".mp4");
            java.nio.file.Files.write(f.toPath(), new byte[16]);
            if (i >= 10) {
                ShadowMediaMetadataRetriever.addFrame(f.getPath(), 0, Bitmap.createBitmap(8, 6, Bitmap.Config.ARGB_8888));
            }
            fm.saveVideoToGallery(RuntimeEnvironment.getApplication(), f.getPath());
        }
        ListActivity list = openList(R.id.layout_videos);
        TestSupport.waitFor("thumbnails", 5000, () -> ((ImageView) cell(list, 0, R.id.img_thumbnail)).getDrawable() != null);
        for (int i = 0; i < 20; i++) {
            // Twenty scrolls of 100 px recycle cells, and any visible cell whose file has no thumb
            // path must show no drawable carried over from another file.
            grid(list).scrollBy(0, 100);
        }
        for (int i = 0; i < grid(list).getChildCount(); i++) {
            ImageView thumb = (ImageView) cell(list, i, R.id.img_thumbnail);
            // Each cell's layout_main carries its BaseFile as the tag, which lets the check match
            // an attached view to its file.
            if (((BaseFile) cell(list, i, R.id.layout_main).getTag()).getThumbPath() == null) {
                assertNull(thumb.getDrawable());
            }
        }
    }

    @Test
    public void imagesDetailDialogPublicCalls() {
        for (int i = 0; i < 3; i++) {
            picture("d" + i + ".jpg", 20, 10 + i);
        }
        // The dialog is built directly with the picture list and start position 1, so it shows
        // "2/3" and the title of entry 1.
        ImagesDetailDialog d = new ImagesDetailDialog(Robolectric.buildActivity(MediaGalleryActivity.class).setup().get(), fm.getPictureList(), 1, null);
        d.show();
        TestSupport.idle();
        assertEquals("2/3", text(d.findViewById(R.id.tv_image_index)));
        assertEquals(fm.getPictureList().get(1).getCreateTimeFormatStr(), text(d.findViewById(R.id.tv_title)));
        // setCurPosition(2) moves the index to "3/3".
        d.setCurPosition(2);
        assertEquals("3/3", text(d.findViewById(R.id.tv_image_index)));
        ViewPager pager = d.findViewById(R.id.vp_images);
        TestSupport.waitFor("image", 5000, () -> ((PhotoView) pager.getChildAt(0)).isImageLoaded());
        tap(pager.getChildAt(0));
        assertEquals(View.GONE, d.findViewById(R.id.layout_top).getVisibility());
        d.findViewById(R.id.btn_media_info).performClick();
        // Picture d0 was saved at 20 by 10, so its resolution reads 20x10.
        assertEquals("20x10", text(dialog().findViewById(R.id.tv_resolution)));
        // After a dismiss and a new show, the pager holds no page views.
        d.dismiss();
        d.show();
        TestSupport.idle();
        assertEquals(0, pager.getChildCount());
    }
}
