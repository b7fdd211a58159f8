/*
 * Describes one reward gift: its id and giftType, the artist's name and picture url, the item
 * name, a signature picture url, a thank-you text and an MV. The mv field is typed MV, so it also
 * accepts a RewardMV instance. All fields start at zero or null and are filled one by one through
 * setters that check nothing.
 */
package com.netease.cloudmusic.meta.virtual;

import com.netease.cloudmusic.meta.MV;
import java.io.Serializable;

public class RewardGiftInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    private long giftId;
    private MV mv;
    private String signaturePicUrl;
    private String artistName;
    private String itemName;
    private String artistPicUrl;
    private String thanksWord;
    /**
     * giftType is an int stored as given; this class defines no values for it.
     */
    private int giftType;

    public long getGiftId() {
        return giftId;
    }

    public MV getMv() {
        return mv;
    }

    public String getSignaturePicUrl() {
        return signaturePicUrl;
    }

    public String getArtistName() {
        return artistName;
    }

    public String getItemName() {
        return itemName;
    }

    public String getArtistPicUrl() {
        return artistPicUrl;
    }

    public String getThanksWord() {
        return thanksWord;
    }

    public int getGiftType() {
        return giftType;
    }

    public void setGiftId(long giftId) {
        this.giftId = giftId;
    }

    public void setMv(MV mv) {
        this.mv = mv;
    }

    public void setSignaturePicUrl(String signaturePicUrl) {
        this.signaturePicUrl = signaturePicUrl;
    }

    public void setArtistName(String artistName) {
        this.artistName = artistName;
    }

    public void setItemName(String itemName) {
        this.itemName = itemName;
    }

    public void setArtistPicUrl(String artistPicUrl) {
        this.artistPicUrl = artistPicUrl;
    }

    public void setThanksWord(String thanksWord) {
        this.thanksWord = thanksWord;
    }

    public void setGiftType(int giftType) {
        this.giftType = giftType;
    }
}
