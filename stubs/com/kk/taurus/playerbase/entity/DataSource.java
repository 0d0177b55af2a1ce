/*
 * Stand-in for the player library's DataSource (com.kk.taurus.playerbase.entity), written from the
 * project's calls: what BaseVideoView plays, a file path or URL.
 */
package com.kk.taurus.playerbase.entity;

import java.io.Serializable;

public class DataSource implements Serializable {
    private final String data;
    private String title;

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
