/*
 * Describes a promotion to show: its picture link, the link it opens and its title, each a string
 * that stays null until its setter is called.
 */
package com.netease.cloudmusic.meta;

import java.io.Serializable;

/**
 * No constructor is declared, so instances start empty.
 */
public class Event implements Serializable {
    private static final long serialVersionUID = 1L;

    private String promotionPicUrl;
    private String eventUrl;
    private String title;

    public String getPromotionPicUrl() {
        return promotionPicUrl;
    }

    public String getEventUrl() {
        return eventUrl;
    }

    public String getTitle() {
        return title;
    }

    public void setPromotionPicUrl(String promotionPicUrl) {
        this.promotionPicUrl = promotionPicUrl;
    }

    public void setEventUrl(String eventUrl) {
        this.eventUrl = eventUrl;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
