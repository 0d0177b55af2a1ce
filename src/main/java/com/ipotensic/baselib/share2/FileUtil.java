package com.ipotensic.baselib.share2;

import android.content.Context;
import android.net.Uri;

import androidx.core.content.FileProvider;

import java.io.File;

/** Content URIs for sharing the app's files through its FileProvider. */
public class FileUtil {

    /** A content:// URI for the file; the content type is not needed for FileProvider URIs. */
    public static Uri getFileUri(Context context, String contentType, File file) {
        return FileProvider.getUriForFile(context, "com.drasano.idepstech.fileprovider", file);
    }
}
