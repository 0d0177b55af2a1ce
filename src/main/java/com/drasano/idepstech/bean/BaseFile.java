/*
 * Holds one gallery file's attributes, read from the File once in the constructor, plus fields
 * filled in later by setters: video length, dimensions, bit rate, thumbnail path and a selection
 * mark. The format methods turn the stored numbers into display text for lists.
 */
package com.drasano.idepstech.bean;

import com.ipotensic.baselib.utils.FormatUtil;

import java.io.File;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * One picture or video of the app's gallery. Passed between screens as Serializable.
 */
public class BaseFile implements Serializable {
    /**
     * These values travel as the "MediaGalleryToList" extra and are compared against mediaType.
     */
    public static final int TYPE_VIDEO = 1;
    public static final int TYPE_PICTURE = 2;

    private final String filePath;
    private final String fileName;
    private final String relativePath;
    private final int mediaType;
    /**
     * Last-modified time in milliseconds, used as the creation time; File.lastModified gives 0 for
     * a missing file.
     */
    private final long createTime;
    /**
     * Byte length read once; it does not follow later changes to the file.
     */
    private final long size;
    /** Milliseconds. */
    private long duration;
    private int width;
    private int height;
    /** kbps. */
    private int bitRate;
    private String thumbPath;
    private boolean select;

    public BaseFile(File file, int mediaType) {
        filePath = file.getAbsolutePath();
        fileName = file.getName();
        relativePath = file.getParent() + File.separator;
        this.mediaType = mediaType;
        createTime = file.lastModified();
        size = file.length();
    }

    public String getFilePath() {
        return filePath;
    }

    public String getFileName() {
        return fileName;
    }

    public int getMediaType() {
        return mediaType;
    }

    public String getRelativePath() {
        return relativePath;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    /**
     * Pixel dimensions, not the byte size held in size.
     */
    public void setSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getBitRate() {
        return bitRate;
    }

    public void setBitRate(int bitRate) {
        this.bitRate = bitRate;
    }

    public String getThumbPath() {
        return thumbPath;
    }

    public void setThumbPath(String thumbPath) {
        this.thumbPath = thumbPath;
    }

    public boolean isSelect() {
        return select;
    }

    public void setSelect(boolean select) {
        this.select = select;
    }

    public String getCreateTimeFormatStr() {
        // Locale.US keeps Western digits whatever the device language; a new formatter per call,
        // since SimpleDateFormat is not thread-safe.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date(createTime));
    }

    /** "1.2 MB" from 1 MB up, else whole KB such as "340 KB". */
    public String getSizeFormatStr() {
        // Example: 1,258,291 bytes is 1.2 MB; 348,160 bytes is under 1 MB, so 348160 / 1024 = 340,
        // giving "340 KB".
        if (size >= 1024L * 1024L) {
            return String.format(Locale.US, "%.1f MB", size / (1024.0 * 1024.0));
        }
        return Math.round(size / 1024.0) + " KB";
    }

    /** Null for pictures. */
    public String getDurationFormatStr() {
        // Milliseconds are rounded to whole seconds first: 90,500 ms becomes 91 before formatting.
        return mediaType == TYPE_VIDEO ? FormatUtil.getFormatTime((int) Math.round(duration / 1000.0)) : null;
    }
}
