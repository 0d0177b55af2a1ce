/*
 * Sends one file to another app. A Builder collects the activity, MIME type, chooser title, file
 * URI and request code, build wraps it, and shareBySystem turns it into an ACTION_SEND chooser
 * started for a result.
 */
package com.ipotensic.baselib.share2;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

/** Shares one file through the system chooser (ACTION_SEND), started for a result. */
public class Share2 {
    /**
     * The builder itself is kept rather than a copy of its fields, so setters called on it after
     * build() still change what shareBySystem sends.
     */
    private final Builder builder;

    private Share2(Builder builder) {
        this.builder = builder;
    }

    public void shareBySystem() {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType(builder.contentType);
        intent.putExtra(Intent.EXTRA_STREAM, builder.shareFileUri);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        builder.activity.startActivityForResult(Intent.createChooser(intent, builder.title), builder.requestCode);
    }

    public static class Builder {
        private final Activity activity;
        private String contentType;
        private String title;
        private Uri shareFileUri;
        private int requestCode;

        public Builder(Activity activity) {
            this.activity = activity;
        }

        public Builder setContentType(String contentType) {
            this.contentType = contentType;
            return this;
        }

        /** Only single-file sharing exists. */
        public Builder setIsSingle(boolean isSingle) {
            return this;
        }

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        /** Request code the chooser is started with. */
        public Builder setOnActivityResult(int requestCode) {
            // The chooser's result comes back to the activity's onActivityResult under this code,
            // which is 0 if never set.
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
