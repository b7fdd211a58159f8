/*
 * Serializable message content made of title, tag, subtitle, sub tag, image, url and listTitle
 * strings, each set and read through plain accessors with no checks; any field not set is null.
 */
package com.netease.cloudmusic.meta;

import java.io.Serializable;

public class CommonMessage implements Serializable {
    private static final long serialVersionUID = 1L;

    private String title;
    private String tag;
    private String subTitle;
    private String subTag;
    /**
     * A string that is not loaded or checked here.
     */
    private String image;
    private String url;
    /**
     * Set on its own, so it can differ from title; nothing here falls back to title when it is
     * null.
     */
    private String listTitle;

    public String getTitle() {
        return title;
    }

    public String getTag() {
        return tag;
    }

    public String getSubTitle() {
        return subTitle;
    }

    public String getSubTag() {
        return subTag;
    }

    public String getImage() {
        return image;
    }

    public String getUrl() {
        return url;
    }

    /**
     * The title shown for the message in the conversation list.
     */
    public String getListTitle() {
        return listTitle;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public void setSubTitle(String subTitle) {
        this.subTitle = subTitle;
    }

    public void setSubTag(String subTag) {
        this.subTag = subTag;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setListTitle(String listTitle) {
        this.listTitle = listTitle;
    }
}
