/*
 * Only the camera path asks for a permission: takePhotoForCamera hands the request to its own
 * PermissionManager, and once it is granted the camera is started with a content uri for a fixed
 * cache file, while takePhotoForAlbum starts the picker directly. Both end in onActivityResult,
 * which decodes either the cache file or the returned uri in two passes. A denied camera
 * permission is only logged, and OnChooseListener is not called then.
 */
package com.drasano.idepstech.utils;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;

import com.ipotensic.baselib.utils.DDLog;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.InputStream;

/**
 * Picks a photo from the camera (after the camera permission) or the album for one activity. The
 * activity forwards onActivityResult and onRequestPermissionsResult; the decoded Bitmap (null on
 * cancel or failure) goes to OnChooseListener.
 */
public class PhotoChooserUtil {
    /**
     * The camera code is both the permission request code and the activity request code, so the
     * two forwarded callbacks are matched by the same value.
     */
    public static final int REQUEST_CODE_CAMERA = 0x501;
    public static final int REQUEST_CODE_ALBUM = 0x502;
    /** Decoded images are scaled down by powers of 2 until both sides fit in this. */
    private static final int MAX_SIDE = 1024;

    private final Activity activity;
    private final OnChooseListener listener;
    private final PermissionManager permissionManager;

    public PhotoChooserUtil(Activity activity, OnChooseListener listener) {
        this.activity = activity;
        this.listener = listener;
        // The pending camera request is kept in this manager until onRequestPermissionsResult
        // reaches it.
        this.permissionManager = new PermissionManager(activity);
    }

    /**
     * The camera writes the photo into a cache file shared through the FileProvider.
     */
    public void takePhotoForCamera() {
        permissionManager.request(REQUEST_CODE_CAMERA, new String[]{Manifest.permission.CAMERA},
                new PermissionManager.OnPermissionListener() {
                    @Override
                    public void onGranted() {
                        // A photo left from an earlier capture is removed, so a capture that
                        // writes nothing makes decoding fail and yields null instead of the old
                        // picture.
                        getCaptureFile().delete();
                        // getUriForFile needs this authority to match a FileProvider configured
                        // for the app whose paths cover the cache directory.
                        Uri uri = FileProvider.getUriForFile(activity, "com.drasano.idepstech.fileprovider", getCaptureFile());
                        // The write grant lets the camera app store the photo through the content
                        // uri.
                        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE).putExtra(MediaStore.EXTRA_OUTPUT, uri)
                                .addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                        activity.startActivityForResult(intent, REQUEST_CODE_CAMERA);
                    }

                    @Override
                    public void onDenied() {
                        DDLog.w("camera permission denied");
                    }
                });
    }

    public void takePhotoForAlbum() {
        Intent intent = new Intent(Intent.ACTION_PICK).setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
        activity.startActivityForResult(intent, REQUEST_CODE_ALBUM);
    }

    private File getCaptureFile() {
        return new File(activity.getCacheDir(), "capture_photo.jpg");
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results for other request codes are ignored, so the activity can forward every result
        // here.
        if (requestCode != REQUEST_CODE_CAMERA && requestCode != REQUEST_CODE_ALBUM) {
            return;
        }
        Bitmap bitmap = null;
        if (resultCode == Activity.RESULT_OK) {
            try {
                // A camera result is read from the capture file, and an album result from the uri
                // in data; a null data or uri throws inside the try and ends as a null bitmap.
                bitmap = decode(requestCode == REQUEST_CODE_CAMERA ? Uri.fromFile(getCaptureFile()) : data.getData());
            } catch (Exception e) {
                DDLog.e("decode photo failed: " + e.getMessage());
            }
        }
        // This runs for every result with these two codes, including a cancel.
        listener.onChooseResult(bitmap);
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        permissionManager.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    private Bitmap decode(Uri uri) throws Exception {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The first pass only fills outWidth and outHeight and allocates no pixels.
        options.inJustDecodeBounds = true;
        try (InputStream in = activity.getContentResolver().openInputStream(uri)) {
            BitmapFactory.decodeStream(in, null, options);
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = 1;
        // For a 4000x3000 image the factor goes 1, 2, 4, and stops when 4000/4=1000 and 3000/4=750
        // both fit in 1024. If the first pass could not read a size, outWidth and outHeight are -1
        // and the factor stays 1.
        while (options.outWidth / options.inSampleSize > MAX_SIDE || options.outHeight / options.inSampleSize > MAX_SIDE) {
            options.inSampleSize *= 2;
        }
        // The stream is opened again because the first pass has already read the first one.
        try (InputStream in = activity.getContentResolver().openInputStream(uri)) {
            return BitmapFactory.decodeStream(in, null, options);
        }
    }

    public interface OnChooseListener {
        void onChooseResult(Bitmap bitmap);
    }
}
