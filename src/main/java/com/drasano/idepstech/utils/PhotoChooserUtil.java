package com.drasano.idepstech.utils;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;

import com.ipotensic.baselib.utils.DDLog;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.InputStream;

/**
 * Picks a photo from the camera or the album for one activity, asking for the permission each
 * needs. The activity forwards onActivityResult and onRequestPermissionsResult; the decoded
 * Bitmap (null on cancel or failure) goes to OnChooseListener.
 */
public class PhotoChooserUtil {
    public static final String FILE_PROVIDER_AUTHORITY = "com.drasano.idepstech.fileprovider";

    public static final int REQUEST_CODE_CAMERA = 0x501;
    public static final int REQUEST_CODE_ALBUM = 0x502;
    private static final int PERMISSION_CODE_CAMERA = 0x503;
    private static final int PERMISSION_CODE_ALBUM = 0x504;

    /**
     * Decoded images are scaled down until both sides fit in this many pixels.
     */
    private static final int MAX_SIDE = 1024;

    private final Activity activity;
    private final OnChooseListener listener;
    private final PermissionManager permissionManager;

    public PhotoChooserUtil(Activity activity, OnChooseListener listener) {
        this.activity = activity;
        this.listener = listener;
        this.permissionManager = new PermissionManager(activity);
    }

    /**
     * The camera writes the photo into a cache file shared through the FileProvider.
     */
    public void takePhotoForCamera() {
        permissionManager.request(PERMISSION_CODE_CAMERA, new String[]{Manifest.permission.CAMERA},
                new PermissionManager.OnPermissionListener() {
                    @Override
                    public void onGranted() {
                        startCamera();
                    }

                    @Override
                    public void onDenied() {
                        DDLog.w("camera permission denied");
                    }
                });
    }

    /**
     * The system picker needs READ_EXTERNAL_STORAGE only before Android 13.
     */
    public void takePhotoForAlbum() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            startAlbum();
            return;
        }
        permissionManager.request(PERMISSION_CODE_ALBUM, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                new PermissionManager.OnPermissionListener() {
                    @Override
                    public void onGranted() {
                        startAlbum();
                    }

                    @Override
                    public void onDenied() {
                        DDLog.w("storage permission denied");
                    }
                });
    }

    File getCaptureFile() {
        return new File(activity.getCacheDir(), "capture_photo.jpg");
    }

    private void startCamera() {
        try {
            File file = getCaptureFile();
            if (file.exists()) {
                file.delete();
            }
            Uri uri = FileProvider.getUriForFile(activity, FILE_PROVIDER_AUTHORITY, file);
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
            intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            activity.startActivityForResult(intent, REQUEST_CODE_CAMERA);
        } catch (ActivityNotFoundException | IllegalArgumentException e) {
            DDLog.e("open camera failed: " + e.getMessage());
        }
    }

    private void startAlbum() {
        try {
            Intent intent = new Intent(Intent.ACTION_PICK);
            intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
            activity.startActivityForResult(intent, REQUEST_CODE_ALBUM);
        } catch (ActivityNotFoundException e) {
            DDLog.e("open album failed: " + e.getMessage());
        }
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != REQUEST_CODE_CAMERA && requestCode != REQUEST_CODE_ALBUM) {
            return;
        }
        Bitmap bitmap = null;
        if (resultCode == Activity.RESULT_OK) {
            try {
                if (requestCode == REQUEST_CODE_CAMERA) {
                    bitmap = decodeFile(getCaptureFile());
                } else if (data != null && data.getData() != null) {
                    bitmap = decodeUri(data.getData());
                }
            } catch (Exception e) {
                DDLog.e("decode photo failed: " + e.getMessage());
                bitmap = null;
            }
        }
        if (listener != null) {
            listener.onChooseResult(bitmap);
        }
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        permissionManager.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    private Bitmap decodeFile(File file) {
        if (!file.exists() || file.length() == 0) {
            return null;
        }
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getAbsolutePath(), bounds);
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = sampleSize(bounds.outWidth, bounds.outHeight);
        return BitmapFactory.decodeFile(file.getAbsolutePath(), options);
    }

    private Bitmap decodeUri(Uri uri) throws Exception {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        try (InputStream in = activity.getContentResolver().openInputStream(uri)) {
            if (in == null) {
                return null;
            }
            BitmapFactory.decodeStream(in, null, bounds);
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = sampleSize(bounds.outWidth, bounds.outHeight);
        try (InputStream in = activity.getContentResolver().openInputStream(uri)) {
            return in == null ? null : BitmapFactory.decodeStream(in, null, options);
        }
    }

    private static int sampleSize(int width, int height) {
        int sample = 1;
        while (width / sample > MAX_SIDE || height / sample > MAX_SIDE) {
            sample *= 2;
        }
        return sample;
    }

    public interface OnChooseListener {
        void onChooseResult(Bitmap bitmap);
    }
}
