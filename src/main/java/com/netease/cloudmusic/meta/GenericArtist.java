/*
 * Plain data holder for an artist, with a getter and a setter for each field and no logic. Values
 * come in only through the setters.
 */
package com.netease.cloudmusic.meta;

import java.io.Serializable;

/**
 * What every artist entry shows: name, picture, counts and whether the user follows it.
 */
public class GenericArtist implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * id and name are protected, unlike the rest, so subclasses can read and write them without
     * the accessors.
     */
    protected long id;
    protected String name;
    private String imageUrl;
    private int albumCount;
    private int mvCount;
    /**
     * False until setSubscribed is called; nothing here changes it on its own.
     */
    private boolean subscribed;
    /**
     * alg and recommendReason are stored and returned as given, and are null when never set.
     */
    private String alg;
    private String recommendReason;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public int getAlbumCount() {
        return albumCount;
    }

    public void setAlbumCount(int albumCount) {
        this.albumCount = albumCount;
    }

    public int getMvCount() {
        return mvCount;
    }

    public void setMvCount(int mvCount) {
        this.mvCount = mvCount;
    }

    public boolean isSubscribed() {
        return subscribed;
    }

    public void setSubscribed(boolean subscribed) {
        this.subscribed = subscribed;
    }

    public String getAlg() {
        return alg;
    }

    public void setAlg(String alg) {
        this.alg = alg;
    }

    public String getRecommendReason() {
        return recommendReason;
    }

    public void setRecommendReason(String recommendReason) {
        this.recommendReason = recommendReason;
    }
}
