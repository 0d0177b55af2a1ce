package com.ipotensic.baselib.share2;

import android.content.Context;
import android.net.Uri;

import androidx.core.content.FileProvider;

import com.ipotensic.baselib.utils.DDLog;

import java.io.File;

/**
 * Content URIs for sharing the app's files through its FileProvider.
 */
public class FileUtil {
    public static final String AUTHORITY = "com.drasano.idepstech.fileprovider";

    /**
     * A content:// URI for the file, or null when the file is missing or outside the provider's
     * paths. The content type is not needed for FileProvider URIs.
     */
    public static Uri getFileUri(Context context, String contentType, File file) {
        if (context == null || file == null || !file.exists()) {
            DDLog.w("分享文件不存在:" + file);
            return null;
        }
        try {
            return FileProvider.getUriForFile(context, AUTHORITY, file);
        } catch (IllegalArgumentException e) {
            DDLog.e("获取文件Uri失败:" + e.getMessage());
            return null;
        }
    }
}
