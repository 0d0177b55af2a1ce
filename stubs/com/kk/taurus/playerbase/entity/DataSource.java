/*
 * Stand-in for the player library's DataSource (com.kk.taurus.playerbase.entity): a small
 * stand-in written from the project's calls. What BaseVideoView plays: a file path or URL.
 */
package com.kk.taurus.playerbase.entity;

import java.io.Serializable;

public class DataSource implements Serializable {
    private final String data;
    private String title;

    /** data: a file path or URL that android.media.MediaPlayer accepts. */
    public DataSource(String data) {
        this.data = data;
    }

    public String getData() {
        return data;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
