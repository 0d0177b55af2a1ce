package com.drasano.idepstech.bean;

import com.ipotensic.baselib.utils.FormatUtil;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * One picture or video of the app's gallery. Passed between screens as Serializable.
 */
public class BaseFile implements Serializable {
    private static final long serialVersionUID = 1L;

    public static final int TYPE_VIDEO = 1;
    public static final int TYPE_PICTURE = 2;

    private String filePath;
    private String fileName;
    /**
     * 1 = video, 2 = picture.
     */
    private int mediaType;
    /**
     * Milliseconds since the epoch (the file's last-modified time).
     */
    private long createTime;
    /**
     * Bytes.
     */
    private long size;
    /**
     * Milliseconds; 0 for pictures or when unknown.
     */
    private long duration;
    private int width;
    private int height;
    /**
     * kbps.
     */
    private int bitRate;
    private String thumbPath;
    private String relativePath;
    private boolean select;

    public BaseFile() {
    }

    public BaseFile(String filePath, String fileName, int mediaType) {
        this.filePath = filePath;
        this.fileName = fileName;
        this.mediaType = mediaType;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public int getMediaType() {
        return mediaType;
    }

    public void setMediaType(int mediaType) {
        this.mediaType = mediaType;
    }

    public long getCreateTime() {
        return createTime;
    }

    public void setCreateTime(long createTime) {
        this.createTime = createTime;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public long getDuration() {
        return duration;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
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

    public String getRelativePath() {
        return relativePath;
    }

    public void setRelativePath(String relativePath) {
        this.relativePath = relativePath;
    }

    public boolean isSelect() {
        return select;
    }

    public void setSelect(boolean select) {
        this.select = select;
    }

    /**
     * "yyyy-MM-dd HH:mm:ss", e.g. "2024-03-05 14:07:09".
     */
    public String getCreateTimeFormatStr() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date(createTime));
    }

    /**
     * "1.2 MB" from 1 MB up, else whole KB such as "340 KB".
     */
    public String getSizeFormatStr() {
        if (size >= 1024L * 1024L) {
            return String.format(Locale.US, "%.1f MB", size / (1024.0 * 1024.0));
        }
        return Math.round(size / 1024.0) + " KB";
    }

    /**
     * The video duration as FormatUtil.getFormatTime(seconds); null for pictures.
     */
    public String getDurationFormatStr() {
        if (mediaType != TYPE_VIDEO) {
            return null;
        }
        return FormatUtil.getFormatTime((int) Math.round(duration / 1000.0));
    }

    @Override
    public String toString() {
        return "BaseFile{" + filePath + ", type=" + mediaType + ", size=" + size + "}";
    }
}
