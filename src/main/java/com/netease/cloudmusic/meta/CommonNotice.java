/*
 * Serializable notice with a description, content and url, all strings set and read through plain
 * accessors; any field not set stays null.
 */
package com.netease.cloudmusic.meta;

import java.io.Serializable;

public class CommonNotice implements Serializable {
    private static final long serialVersionUID = 1L;

    private String description;
    private String content;
    /**
     * Stored as given; nothing here checks its form.
     */
    private String url;

    public String getDescription() {
        return description;
    }

    public String getContent() {
        return content;
    }

    public String getUrl() {
        return url;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
