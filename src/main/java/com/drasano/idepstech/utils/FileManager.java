package com.drasano.idepstech.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.os.Environment;

import com.ipotensic.baselib.utils.DDLog;
import com.drasano.idepstech.bean.BaseFile;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * The app's picture and video folders and the lists built from them. init(Context) must run first
 * (MyApplication does). Each list is built on its first request, newest first, and then kept:
 * callers remove entries themselves after deleteFile, and saving adds new files at the top.
 */
public class FileManager {
    /** Recording and photos need more free space than this on the video folder's filesystem. */
    public static long MIN_FREE_BYTES = 100L * 1024L * 1024L;

    private static final FileManager instance = new FileManager();

    private File pictureDir;
    private File videoDir;
    private File thumbDir;
    private File headerFile;
    private ArrayList<BaseFile> pictureList;
    private ArrayList<BaseFile> videoList;

    public static FileManager getInstance() {
        return instance;
    }

    public synchronized void init(Context context) {
        pictureDir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        videoDir = context.getExternalFilesDir(Environment.DIRECTORY_MOVIES);
        thumbDir = new File(context.getCacheDir(), "thumbs");
        headerFile = new File(context.getFilesDir(), "header.jpg");
        pictureList = null;
        videoList = null;
    }

    public String getPictureDir() {
        pictureDir.mkdirs();
        return pictureDir.getAbsolutePath();
    }

    public String getVideoDir() {
        videoDir.mkdirs();
        return videoDir.getAbsolutePath();
    }

    public File getHeaderFile() {
        return headerFile;
    }

    public synchronized ArrayList<BaseFile> getPictureList() {
        if (pictureList == null) {
            pictureList = scan(pictureDir, ".jpg");
        }
        return pictureList;
    }

    public synchronized ArrayList<BaseFile> getVideoList() {
        if (videoList == null) {
            videoList = scan(videoDir, ".mp4");
        }
        return videoList;
    }

    private ArrayList<BaseFile> scan(File dir, String suffix) {
        ArrayList<BaseFile> list = new ArrayList<>();
        File[] files = dir.listFiles((d, name) -> name.endsWith(suffix));
        if (files != null) {
            // Names are capture times, so reverse name order is newest first.
            Arrays.sort(files, (a, b) -> b.getName().compareTo(a.getName()));
            for (File f : files) {
                list.add(suffix.equals(".mp4") ? buildVideo(f) : new BaseFile(f, BaseFile.TYPE_PICTURE));
            }
        }
        return list;
    }

    /** Size, duration, bit rate and a thumbnail as far as MediaMetadataRetriever can read them. */
    private BaseFile buildVideo(File f) {
        BaseFile file = new BaseFile(f, BaseFile.TYPE_VIDEO);
        File thumb = new File(thumbDir, f.getName() + ".jpg");
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(f.getAbsolutePath());
            long duration = parseLong(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
            file.setDuration(duration);
            file.setSize((int) parseLong(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH)),
                    (int) parseLong(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT)));
            if (duration > 0) {
                file.setBitRate((int) (f.length() * 8 / duration));
            }
            Bitmap frame = thumb.exists() ? null : retriever.getFrameAtTime(0);
            if (frame != null) {
                thumbDir.mkdirs();
                writeJpeg(frame, thumb);
            }
            retriever.release();
        } catch (Exception e) {
            DDLog.w("read video info failed: " + f.getName() + " " + e.getMessage());
        }
        if (thumb.exists()) {
            file.setThumbPath(thumb.getAbsolutePath());
        }
        return file;
    }

    private static long parseLong(String value) {
        return value == null ? 0 : Long.parseLong(value.trim());
    }

    private static boolean writeJpeg(Bitmap bitmap, File target) {
        try (OutputStream out = new FileOutputStream(target)) {
            return bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        } catch (Exception e) {
            DDLog.e("write jpeg failed: " + e.getMessage());
            return false;
        }
    }

    /** Deletes the file (and a video's thumbnail) from disk only; the lists are left to the caller. */
    public boolean deleteFile(BaseFile file) {
        File f = new File(file.getFilePath());
        boolean ok = !f.exists() || f.delete();
        if (ok && file.getThumbPath() != null) {
            new File(file.getThumbPath()).delete();
        }
        return ok;
    }

    /** Writes the bitmap as JPEG to path and puts it at the top of the picture list. */
    public synchronized boolean saveBmp2Gallery(Context context, Bitmap bitmap, String path) {
        if (!writeJpeg(bitmap, new File(path))) {
            return false;
        }
        // An unbuilt list reads the new file from the folder when it is first requested.
        if (pictureList != null) {
            pictureList.add(0, new BaseFile(new File(path), BaseFile.TYPE_PICTURE));
        }
        return true;
    }

    public synchronized void saveVideoToGallery(Context context, String path) {
        if (videoList != null && new File(path).exists()) {
            videoList.add(0, buildVideo(new File(path)));
        }
    }

    public boolean isMemoryEnoughToRecording(Context context) {
        return new File(getVideoDir()).getUsableSpace() > MIN_FREE_BYTES;
    }

    public boolean saveHeaderBitmap(Bitmap bitmap) {
        return writeJpeg(bitmap, headerFile);
    }

    public void clearHeadImage() {
        headerFile.delete();
    }
}
