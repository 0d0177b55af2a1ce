/*
 * Shows the gallery's two entries and opens ListActivity for the tapped one. Any click other than
 * return is treated as a choice: the videos row sends BaseFile.TYPE_VIDEO and every other row
 * sends BaseFile.TYPE_PICTURE.
 */
package com.drasano.idepstech;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.drasano.idepstech.bean.BaseFile;

/**
 * Media gallery entry, opened from the camera screen: videos or pictures, each listed by
 * ListActivity ("MediaGalleryToList" 1 = videos, 2 = pictures).
 */
public class MediaGalleryActivity extends BaseActivity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStateBarShow(false);
        setContentView(R.layout.activity_media_gallery);
        findViewById(R.id.btn_return).setOnClickListener(this);
        findViewById(R.id.layout_videos).setOnClickListener(this);
        findViewById(R.id.layout_pictures).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_return) {
            finish();
        } else {
            // Only the videos row is tested, so any other clickable row besides return opens
            // pictures.
            startActivity(new Intent(this, ListActivity.class)
                    .putExtra("MediaGalleryToList", v.getId() == R.id.layout_videos ? BaseFile.TYPE_VIDEO : BaseFile.TYPE_PICTURE));
        }
    }
}
