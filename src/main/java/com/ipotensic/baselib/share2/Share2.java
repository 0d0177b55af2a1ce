package com.ipotensic.baselib.share2;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.ipotensic.baselib.utils.DDLog;

/**
 * Shares one file through the system chooser (ACTION_SEND), started for a result.
 */
public class Share2 {
    private final Activity activity;
    private final String contentType;
    private final String title;
    private final Uri shareFileUri;
    private final int requestCode;

    private Share2(Builder builder) {
        activity = builder.activity;
        contentType = builder.contentType;
        title = builder.title;
        shareFileUri = builder.shareFileUri;
        requestCode = builder.requestCode;
    }

    /**
     * Opens the chooser; does nothing without a file URI.
     */
    public void shareBySystem() {
        if (activity == null || shareFileUri == null) {
            DDLog.w("分享失败: 没有文件");
            return;
        }
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType(contentType);
        intent.putExtra(Intent.EXTRA_STREAM, shareFileUri);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        Intent chooser = Intent.createChooser(intent, title);
        chooser.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        activity.startActivityForResult(chooser, requestCode);
    }

    public static class Builder {
        private final Activity activity;
        private String contentType = "*/*";
        private String title;
        private Uri shareFileUri;
        private int requestCode = -1;

        public Builder(Activity activity) {
            this.activity = activity;
        }

        public Builder setContentType(String contentType) {
            this.contentType = contentType;
            return this;
        }

        /**
         * Only single-file sharing exists; kept for the callers.
         */
        public Builder setIsSingle(boolean isSingle) {
            return this;
        }

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        /**
         * Request code the chooser is started with (onActivityResult gets it back).
         */
        public Builder setOnActivityResult(int requestCode) {
            this.requestCode = requestCode;
            return this;
        }

        public Builder setShareFileUri(Uri shareFileUri) {
            this.shareFileUri = shareFileUri;
            return this;
        }

        public Share2 build() {
            return new Share2(this);
        }
    }
}
