/*
 * Holds the concert item shown in a comment list's concert row: its link, id, cover, name,
 * preformatted time, read and liked flags, like count and moreCount. It has no logic, and every
 * value arrives only through its setters.
 */
package com.netease.cloudmusic.meta.virtual;

import java.io.Serializable;

public class ConcertInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    private boolean hasRead;
    private String url;
    private long id;
    private String cover;
    private String name;
    private String formatTime;
    private boolean liked;
    private int likeCount;
    private int moreCount;

    public boolean isHasRead() {
        return hasRead;
    }

    public String getUrl() {
        return url;
    }

    public long getId() {
        return id;
    }

    public String getCover() {
        return cover;
    }

    public String getName() {
        return name;
    }

    public String getFormatTime() {
        return formatTime;
    }

    public boolean isLiked() {
        return liked;
    }

    public int getLikeCount() {
        return likeCount;
    }

    /**
     * The like count is stored apart from the liked flag. Neither setIsLiked nor setLiked changes
     * it, so the two must be updated separately.
     */
    public void setLikeCount(int likeCount) {
        this.likeCount = likeCount;
    }

    public int getMoreCount() {
        return moreCount;
    }

    /**
     * This writes the same liked field as setLiked below. There is one flag behind both setters,
     * so either can be used.
     */
    public void setIsLiked(boolean liked) {
        this.liked = liked;
    }

    public void setHasRead(boolean hasRead) {
        this.hasRead = hasRead;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setCover(String cover) {
        this.cover = cover;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setFormatTime(String formatTime) {
        this.formatTime = formatTime;
    }

    public void setLiked(boolean liked) {
        this.liked = liked;
    }

    public void setMoreCount(int moreCount) {
        this.moreCount = moreCount;
    }
}
