/*
 * Collects what sharing a reward gift needs: artist and item names, a text, a count num, the
 * resource id, and a picture url with its width and height. songType and djType are two separate
 * flags. Nothing here stops them from both being true or both being false, so a reader has to
 * decide which one to test first.
 */
package com.netease.cloudmusic.meta.virtual;

import java.io.Serializable;

public class RewardGiftShareInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    private String artistName;
    private String itemName;
    private String text;
    private long num;
    private boolean songType;
    private boolean djType;
    private long resourceId;
    private String pic;
    /**
     * Width and height are plain ints kept beside pic; they start at 0 and are never checked
     * against the picture.
     */
    private int picWidth;
    private int picHeight;

    public String getArtistName() {
        return artistName;
    }

    public String getItemName() {
        return itemName;
    }

    public String getText() {
        return text;
    }

    public long getNum() {
        return num;
    }

    public boolean isSongType() {
        return songType;
    }

    public boolean isDjType() {
        return djType;
    }

    public long getResourceId() {
        return resourceId;
    }

    public String getPic() {
        return pic;
    }

    public int getPicWidth() {
        return picWidth;
    }

    public int getPicHeight() {
        return picHeight;
    }

    public void setArtistName(String artistName) {
        this.artistName = artistName;
    }

    public void setItemName(String itemName) {
        this.itemName = itemName;
    }

    public void setText(String text) {
        this.text = text;
    }

    public void setNum(long num) {
        this.num = num;
    }

    public void setSongType(boolean songType) {
        this.songType = songType;
    }

    public void setDjType(boolean djType) {
        this.djType = djType;
    }

    public void setResourceId(long resourceId) {
        this.resourceId = resourceId;
    }

    public void setPic(String pic) {
        this.pic = pic;
    }

    public void setPicWidth(int picWidth) {
        this.picWidth = picWidth;
    }

    public void setPicHeight(int picHeight) {
        this.picHeight = picHeight;
    }
}
