package com.drasano.idepstech;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.Nullable;

/**
 * Media gallery entry, opened from the camera screen: videos or pictures, each listed by
 * ListActivity ("MediaGalleryToList" 1 = videos, 2 = pictures).
 */
public class MediaGalleryActivity extends BaseActivity implements View.OnClickListener {
    private static final int MEDIA_TYPE_VIDEOS = 1;
    private static final int MEDIA_TYPE_PICTURES = 2;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStateBarShow(false);
        setContentView(R.layout.activity_media_gallery);
        findViewById(R.id.btn_return).setOnClickListener(this);
        findViewById(R.id.layout_videos).setOnClickListener(this);
        findViewById(R.id.layout_pictures).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.btn_return) {
            finish();
        } else if (id == R.id.layout_videos) {
            openList(MEDIA_TYPE_VIDEOS);
        } else if (id == R.id.layout_pictures) {
            openList(MEDIA_TYPE_PICTURES);
        }
    }

    private void openList(int mediaType) {
        Intent intent = new Intent(this, ListActivity.class);
        intent.putExtra("MediaGalleryToList", mediaType);
        startActivity(intent);
    }
}
