/*
 * Holds a promotion link shared in a message: the target url, a cover image url, a title and body
 * text. Each value is read and written through a plain accessor that does no checks and applies no
 * defaults.
 */
package com.netease.cloudmusic.meta;

import java.io.Serializable;

public class PromotionUrl implements Serializable {
    private static final long serialVersionUID = 1L;

    private String url;
    private String coverUrl;
    private String title;
    private String text;

    public String getUrl() {
        return url;
    }

    public String getCoverUrl() {
        return coverUrl;
    }

    public String getTitle() {
        return title;
    }

    public String getText() {
        return text;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setCoverUrl(String coverUrl) {
        this.coverUrl = coverUrl;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setText(String text) {
        this.text = text;
    }
}
