/*
 * Serializable description of an ad: where it shows, its validity window from startTime to
 * endTime, images, redirect url, text and optional extra content. isExpire compares the current
 * wall-clock time with endTime on each call, and createEmptyAd builds a placeholder whose window
 * lasts EMPTY_AD_LIFETIME. A fresh Ad has endTime 0, so it reads as expired until setEndTime is
 * called.
 */
package com.netease.cloudmusic.meta;

import java.io.Serializable;

public class Ad implements Serializable {
    private static final long serialVersionUID = 1L;
    /**
     * Ten minutes in milliseconds: 10 × 60 × 1000 = 600,000.
     */
    private static final long EMPTY_AD_LIFETIME = 10 * 60 * 1000L;

    private long endTime;
    private String redirectUrl;
    private int type;
    private long id;
    private String position;
    private long startTime;
    private boolean emptyAd;
    private String imageUrl;
    private boolean defaultAd;
    private String logoPicUrl;
    private String coverPicUrl;
    private String titlePicUrl;
    /**
     * Must itself be Serializable so the whole Ad can be serialized; SignInAd below is one such
     * content.
     */
    private Serializable extraContent;
    private String text;

    /**
     * Expires from the exact millisecond endTime is reached, in milliseconds since the epoch as
     * System.currentTimeMillis gives them. Example: an empty ad made at 1,000,000 has endTime
     * 1,600,000, so isExpire is false at 1,599,999 and true at 1,600,000.
     */
    public boolean isExpire() {
        return System.currentTimeMillis() >= endTime;
    }

    public long getEndTime() {
        return endTime;
    }

    public String getRedirectUrl() {
        return redirectUrl;
    }

    public int getType() {
        return type;
    }

    public long getId() {
        return id;
    }

    public String getPosition() {
        return position;
    }

    public long getStartTime() {
        return startTime;
    }

    public boolean isEmptyAd() {
        return emptyAd;
    }
    /**
     * Stands in the cache for an area that has no ad, so the area is not asked for again until
     * EMPTY_AD_LIFETIME has passed.
     */
    public static Ad createEmptyAd() {
        Ad ad = new Ad();
        ad.emptyAd = true;
        // endTime is derived from this one clock read, so the window is exactly EMPTY_AD_LIFETIME
        // long.
        ad.startTime = System.currentTimeMillis();
        ad.endTime = ad.startTime + EMPTY_AD_LIFETIME;
        return ad;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    /**
     * Reads the defaultAd field, which only setDefaultAd sets here.
     */
    public boolean isDefault() {
        return defaultAd;
    }

    public String getLogoPicUrl() {
        return logoPicUrl;
    }

    public String getCoverPicUrl() {
        return coverPicUrl;
    }

    public String getTitlePicUrl() {
        return titlePicUrl;
    }

    public Serializable getExtraContent() {
        return extraContent;
    }

    public String getText() {
        return text;
    }

    /**
     * Extra content of the sign-in button's ad: the points that signing in gives and the picture
     * shown after it.
     */
    public static class SignInAd implements Serializable {
        private static final long serialVersionUID = 1L;

        private int point;
        private String successImageUrl;

        public int getPoint() {
            return point;
        }

        public void setPoint(int point) {
            this.point = point;
        }

        public String getSuccessImageUrl() {
            return successImageUrl;
        }

        public void setSuccessImageUrl(String successImageUrl) {
            this.successImageUrl = successImageUrl;
        }
    }

    /**
     * Takes effect at the next isExpire call, because expiry is not cached.
     */
    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }

    public void setRedirectUrl(String redirectUrl) {
        this.redirectUrl = redirectUrl;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setPosition(String position) {
        this.position = position;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public void setEmptyAd(boolean emptyAd) {
        this.emptyAd = emptyAd;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public void setDefaultAd(boolean defaultAd) {
        this.defaultAd = defaultAd;
    }

    public void setLogoPicUrl(String logoPicUrl) {
        this.logoPicUrl = logoPicUrl;
    }

    public void setCoverPicUrl(String coverPicUrl) {
        this.coverPicUrl = coverPicUrl;
    }

    public void setTitlePicUrl(String titlePicUrl) {
        this.titlePicUrl = titlePicUrl;
    }

    public void setExtraContent(Serializable extraContent) {
        this.extraContent = extraContent;
    }

    public void setText(String text) {
        this.text = text;
    }
}
