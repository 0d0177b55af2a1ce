package com.drasano.idepstech.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.os.Environment;

import com.ipotensic.baselib.utils.DDLog;
import com.drasano.idepstech.bean.BaseFile;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;

/**
 * The app's picture and video folders and the lists built from them. init(Context) must run first
 * (MyApplication does). Each list is built on its first request, newest first, and then kept:
 * callers remove entries themselves after deleteFile, and saving adds new files at the top.
 */
public class FileManager {
    /**
     * Recording and photos need more free space than this on the video folder's filesystem.
     */
    public static long MIN_FREE_BYTES = 100L * 1024L * 1024L;

    private static volatile FileManager instance;

    private Context context;
    private File pictureDir;
    private File videoDir;
    private File thumbDir;
    private File headerFile;

    private ArrayList<BaseFile> pictureList;
    private ArrayList<BaseFile> videoList;

    private FileManager() {
    }

    public static FileManager getInstance() {
        if (instance == null) {
            synchronized (FileManager.class) {
                if (instance == null) {
                    instance = new FileManager();
                }
            }
        }
        return instance;
    }

    /**
     * Pictures go to getExternalFilesDir(DIRECTORY_PICTURES), videos to
     * getExternalFilesDir(DIRECTORY_MOVIES) (internal files dir when there is no external
     * storage); the header image is files/header.jpg.
     */
    public synchronized void init(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        pictureDir = externalDir(this.context, Environment.DIRECTORY_PICTURES);
        videoDir = externalDir(this.context, Environment.DIRECTORY_MOVIES);
        File cache = this.context.getExternalCacheDir() != null ? this.context.getExternalCacheDir() : this.context.getCacheDir();
        thumbDir = new File(cache, "thumbs");
        headerFile = new File(this.context.getFilesDir(), "header.jpg");
        pictureList = null;
        videoList = null;
    }

    private static File externalDir(Context context, String type) {
        File dir = context.getExternalFilesDir(type);
        if (dir == null) {
            dir = new File(context.getFilesDir(), type);
        }
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir;
    }

    private void checkInit() {
        if (context == null) {
            throw new IllegalStateException("FileManager.init(Context) has not been called");
        }
    }

    public String getPictureDir() {
        checkInit();
        if (!pictureDir.exists()) {
            pictureDir.mkdirs();
        }
        return pictureDir.getAbsolutePath();
    }

    public String getVideoDir() {
        checkInit();
        if (!videoDir.exists()) {
            videoDir.mkdirs();
        }
        return videoDir.getAbsolutePath();
    }

    public File getHeaderFile() {
        checkInit();
        return headerFile;
    }

    /**
     * The shared picture list (built from the folder on the first call).
     */
    public synchronized ArrayList<BaseFile> getPictureList() {
        if (pictureList == null) {
            pictureList = scan(pictureDir, BaseFile.TYPE_PICTURE);
        }
        return pictureList;
    }

    /**
     * The shared video list (built from the folder on the first call).
     */
    public synchronized ArrayList<BaseFile> getVideoList() {
        if (videoList == null) {
            videoList = scan(videoDir, BaseFile.TYPE_VIDEO);
        }
        return videoList;
    }

    private ArrayList<BaseFile> scan(File dir, int mediaType) {
        ArrayList<BaseFile> list = new ArrayList<>();
        if (dir == null) {
            return list;
        }
        File[] files = dir.listFiles();
        if (files == null) {
            return list;
        }
        ArrayList<File> media = new ArrayList<>();
        for (File f : files) {
            if (f.isFile() && f.length() > 0 && isMediaType(f.getName(), mediaType)) {
                media.add(f);
            }
        }
        // Newest first: by last-modified time, then by name (names are capture times).
        Collections.sort(media, new Comparator<File>() {
            @Override
            public int compare(File a, File b) {
                int c = Long.compare(b.lastModified(), a.lastModified());
                return c != 0 ? c : b.getName().compareTo(a.getName());
            }
        });
        for (File f : media) {
            list.add(mediaType == BaseFile.TYPE_VIDEO ? buildVideo(f) : buildPicture(f, 0, 0));
        }
        return list;
    }

    private static boolean isMediaType(String name, int mediaType) {
        String n = name.toLowerCase(Locale.US);
        if (mediaType == BaseFile.TYPE_VIDEO) {
            return n.endsWith(".mp4");
        }
        return n.endsWith(".jpg") || n.endsWith(".jpeg") || n.endsWith(".png");
    }

    private BaseFile buildBase(File f, int mediaType) {
        BaseFile file = new BaseFile(f.getAbsolutePath(), f.getName(), mediaType);
        file.setCreateTime(f.lastModified());
        file.setSize(f.length());
        file.setRelativePath(relativePath(f));
        return file;
    }

    /**
     * The folder, relative to the external storage root when it lies below it.
     */
    private static String relativePath(File f) {
        File parent = f.getParentFile();
        if (parent == null) {
            return null;
        }
        String dir = parent.getAbsolutePath();
        try {
            File root = Environment.getExternalStorageDirectory();
            if (root != null) {
                String r = root.getAbsolutePath();
                if (dir.startsWith(r + File.separator)) {
                    return dir.substring(r.length() + 1) + File.separator;
                }
            }
        } catch (Exception ignored) {
        }
        return dir + File.separator;
    }

    /**
     * Width and height are taken from the given values, or read from the file's header when 0.
     */
    private BaseFile buildPicture(File f, int width, int height) {
        BaseFile file = buildBase(f, BaseFile.TYPE_PICTURE);
        if (width <= 0 || height <= 0) {
            try {
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(f.getAbsolutePath(), options);
                width = options.outWidth;
                height = options.outHeight;
            } catch (Exception ignored) {
            }
        }
        file.setWidth(Math.max(width, 0));
        file.setHeight(Math.max(height, 0));
        return file;
    }

    /**
     * Duration, size, bit rate and a thumbnail come from MediaMetadataRetriever where it can read
     * the file; failures leave the defaults. Without a bit rate in the metadata it is computed from
     * size and duration.
     */
    private BaseFile buildVideo(File f) {
        BaseFile file = buildBase(f, BaseFile.TYPE_VIDEO);
        File thumb = thumbDir != null ? new File(thumbDir, f.getName() + ".jpg") : null;
        if (thumb != null && thumb.exists()) {
            file.setThumbPath(thumb.getAbsolutePath());
        }
        MediaMetadataRetriever retriever = null;
        try {
            retriever = new MediaMetadataRetriever();
            retriever.setDataSource(f.getAbsolutePath());
            file.setDuration(parseLong(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)));
            file.setWidth((int) parseLong(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH)));
            file.setHeight((int) parseLong(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT)));
            file.setBitRate((int) (parseLong(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE)) / 1000));
            if (thumb != null && !thumb.exists()) {
                Bitmap frame = retriever.getFrameAtTime(0);
                if (frame != null) {
                    thumb.getParentFile().mkdirs();
                    if (writeJpeg(frame, thumb)) {
                        file.setThumbPath(thumb.getAbsolutePath());
                    }
                }
            }
        } catch (Throwable e) {
            DDLog.w("read video info failed: " + f.getName() + " " + e.getMessage());
        } finally {
            if (retriever != null) {
                try {
                    retriever.release();
                } catch (Throwable ignored) {
                }
            }
        }
        if (file.getBitRate() <= 0 && file.getDuration() > 0) {
            // bytes * 8 / ms = kbit/s
            file.setBitRate((int) (file.getSize() * 8 / file.getDuration()));
        }
        return file;
    }

    private static long parseLong(String value) {
        if (value == null) {
            return 0;
        }
        try {
            return Long.parseLong(value.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static boolean writeJpeg(Bitmap bitmap, File target) {
        OutputStream out = null;
        try {
            out = new FileOutputStream(target);
            boolean ok = bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
            out.flush();
            return ok;
        } catch (IOException e) {
            DDLog.e("write jpeg failed: " + e.getMessage());
            return false;
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    /**
     * Deletes the file (and a video's thumbnail) from disk only; the lists are left to the caller.
     * True when the file no longer exists.
     */
    public boolean deleteFile(BaseFile file) {
        if (file == null || file.getFilePath() == null) {
            return false;
        }
        File f = new File(file.getFilePath());
        boolean ok = !f.exists() || f.delete();
        if (ok && file.getThumbPath() != null) {
            new File(file.getThumbPath()).delete();
        }
        return ok;
    }

    /**
     * Writes the bitmap as JPEG (quality 90) to path and puts it at the top of the picture list.
     */
    public boolean saveBmp2Gallery(Context context, Bitmap bitmap, String path) {
        if (bitmap == null || path == null) {
            return false;
        }
        File target = new File(path);
        File parent = target.getParentFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        if (!writeJpeg(bitmap, target) || !target.exists()) {
            return false;
        }
        synchronized (this) {
            // An unbuilt list will read the new file from the folder when it is first requested.
            if (pictureList != null) {
                removeByPath(pictureList, target.getAbsolutePath());
                pictureList.add(0, buildPicture(target, bitmap.getWidth(), bitmap.getHeight()));
            }
        }
        return true;
    }

    /**
     * Puts a finished recording at the top of the video list.
     */
    public void saveVideoToGallery(Context context, String path) {
        if (path == null) {
            return;
        }
        File f = new File(path);
        if (!f.exists()) {
            DDLog.w("saveVideoToGallery: no file " + path);
            return;
        }
        BaseFile file = buildVideo(f);
        synchronized (this) {
            if (videoList != null) {
                removeByPath(videoList, f.getAbsolutePath());
                videoList.add(0, file);
            }
        }
    }

    private static void removeByPath(ArrayList<BaseFile> list, String path) {
        for (int i = list.size() - 1; i >= 0; i--) {
            if (path.equals(list.get(i).getFilePath())) {
                list.remove(i);
            }
        }
    }

    /**
     * True while the video folder's filesystem has more than MIN_FREE_BYTES free.
     */
    public boolean isMemoryEnoughToRecording(Context context) {
        if (this.context == null && context != null) {
            init(context);
        }
        checkInit();
        File dir = new File(getVideoDir());
        return dir.getUsableSpace() > MIN_FREE_BYTES;
    }

    public boolean saveHeaderBitmap(Bitmap bitmap) {
        checkInit();
        if (bitmap == null) {
            return false;
        }
        File parent = headerFile.getParentFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        return writeJpeg(bitmap, headerFile);
    }

    public void clearHeadImage() {
        checkInit();
        if (headerFile.exists()) {
            headerFile.delete();
        }
    }
}
