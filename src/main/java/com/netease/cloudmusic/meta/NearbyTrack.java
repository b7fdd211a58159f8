/*
 * Mutable serializable record of one nearby item: a link, tips text, a banner id, a person's
 * profile, an int type, a song, a distance, a picture url, a location and a sparse map of booleans
 * kept only in memory. Every field is read and written through plain accessors, with no checks on
 * any value.
 */
package com.netease.cloudmusic.meta;

import android.util.SparseBooleanArray;

import java.io.Serializable;

public class NearbyTrack implements Serializable {
    private static final long serialVersionUID = 1L;

    private String link;
    private String tips;
    private long nearByBannerId;
    private Profile nearbyPeople;
    private int type;
    private MusicInfo song;
    /**
     * Stored as given; the class applies no unit or range to it, and it starts at 0.
     */
    private float distance;
    // Not serializable; a copy that crossed a process has none.
    private transient SparseBooleanArray userBinds;
    private String picUrl;
    private String location;

    public String getLink() {
        return link;
    }

    public String getTips() {
        return tips;
    }

    public long getNearByBannerId() {
        return nearByBannerId;
    }

    public Profile getNearbyPeople() {
        return nearbyPeople;
    }

    public int getType() {
        return type;
    }

    public MusicInfo getSong() {
        return song;
    }

    public float getDistance() {
        return distance;
    }

    /**
     * Null until setUserBinds runs on this instance, so callers need a null check before reading
     * from it.
     */
    public SparseBooleanArray getUserBinds() {
        return userBinds;
    }

    public String getPicUrl() {
        return picUrl;
    }

    public String getLocation() {
        return location;
    }

    public void setLink(String link) {
        this.link = link;
    }

    public void setTips(String tips) {
        this.tips = tips;
    }

    public void setNearByBannerId(long nearByBannerId) {
        this.nearByBannerId = nearByBannerId;
    }

    public void setNearbyPeople(Profile nearbyPeople) {
        this.nearbyPeople = nearbyPeople;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setSong(MusicInfo song) {
        this.song = song;
    }

    public void setDistance(float distance) {
        this.distance = distance;
    }

    /**
     * Keeps the caller's array itself, so a later change through either reference is seen through
     * the other.
     */
    public void setUserBinds(SparseBooleanArray userBinds) {
        this.userBinds = userBinds;
    }

    public void setPicUrl(String picUrl) {
        this.picUrl = picUrl;
    }

    public void setLocation(String location) {
        this.location = location;
    }
}
