/*
 * Carries one song from a user's cloud storage: artist, album, song name, file name, uploader
 * nickname and id, song id, a numeric cover value and bitrate, all through plain accessors.
 * BLUR_COVER joins ApiRequest.apiBase with a fixed path once, when the class is initialized, so
 * later changes to apiBase never reach it.
 */
package com.netease.cloudmusic.meta;

import com.netease.cloudmusic.api.ApiRequest;
import java.io.Serializable;

public class PrivateCloudSong implements Serializable {
    private static final long serialVersionUID = 1L;

    private String artist;
    private String album;
    private String songName;
    private String fileName;
    private String nickName;
    private long userId;
    private long songId;
    /**
     * A long, unlike the string cover urls in the other classes here, so it cannot hold an image
     * address itself. Nothing in this class turns it into one.
     */
    private long cover;
    /**
     * Stays 0 until setBitrate is called. No other method here reads or sets it.
     */
    private int bitrate;

    public String getArtist() {
        return artist;
    }

    public String getAlbum() {
        return album;
    }

    public String getSongName() {
        return songName;
    }

    public String getFileName() {
        return fileName;
    }

    public String getNickName() {
        return nickName;
    }

    public long getUserId() {
        return userId;
    }

    public long getSongId() {
        return songId;
    }

    public long getCover() {
        return cover;
    }

    public void setUserId(long userId) {
        this.userId = userId;
    }

    public void setBitrate(int bitrate) {
        this.bitrate = bitrate;
    }

    public void setArtist(String artist) {
        this.artist = artist;
    }

    public void setAlbum(String album) {
        this.album = album;
    }

    public void setSongName(String songName) {
        this.songName = songName;
    }

    public void setNickName(String nickName) {
        this.nickName = nickName;
    }

    public void setCover(long cover) {
        this.cover = cover;
    }

    public int getBitrate() {
        return bitrate;
    }

    /**
     * Blurred backdrop for a cloud song that has no cover of its own.
     */
    public static final String BLUR_COVER = ApiRequest.apiBase + "dj/img/blur/0";

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public void setSongId(long songId) {
        this.songId = songId;
    }
}
