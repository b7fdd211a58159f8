package com.netease.cloudmusic.meta.virtual;

import org.json.JSONObject;

import java.io.Serializable;

/**
 * What the user may do with one song. Bit rates are in bit/s; a level of 0 means not at all.
 * fee: 0 free, FEE_VIP members only, FEE_ALBUM sold with its album, FEE_OTHER_PLATFORM served by
 * another platform, FEE_DOWNLOAD_ONLY can be bought for download but not played, FEE_SONG sold on
 * its own. st (offline status) below 0 means the song has no copyright here. Getters and setters
 * come in pairs so that the JSON copy kept in the database reads back the same.
 */
public class SongPrivilege implements Serializable {
    private static final long serialVersionUID = 1L;

    public static final int FEE_VIP = 1;
    public static final int FEE_ALBUM = 4;
    public static final int FEE_OTHER_PLATFORM = 8;
    public static final int FEE_DOWNLOAD_ONLY = 16;
    public static final int FEE_SONG = 32;

    private long id;
    private int fee;
    private int payed;
    private int st;
    private int pl;
    private int dl;
    private int fl;
    private int maxbr;
    private boolean cs;
    private boolean toast;
    private boolean cmt = true;
    private boolean sub = true;
    private boolean share = true;
    private boolean reward;
    private boolean valid;

    /**
     * For a song whose privilege is not known yet: it plays and downloads at the standard rate
     * until the server says otherwise, and stays invalid so that it is asked for.
     */
    public static SongPrivilege getDefualtSongPrivilege() {
        SongPrivilege privilege = new SongPrivilege();
        privilege.pl = 320000;
        privilege.dl = 320000;
        privilege.fl = 320000;
        privilege.maxbr = 320000;
        return privilege;
    }

    /**
     * Reads the server's privilege object (keys as the property names); what it holds is valid.
     */
    public static SongPrivilege parse(JSONObject json) {
        SongPrivilege privilege = new SongPrivilege();
        privilege.id = json.optLong("id");
        privilege.fee = json.optInt("fee");
        privilege.payed = json.optInt("payed");
        privilege.st = json.optInt("offlinestatus");
        privilege.pl = json.optInt("playMaxLevel");
        privilege.dl = json.optInt("downMaxLevel");
        privilege.fl = json.optInt("freeLevel");
        privilege.maxbr = json.optInt("maxbr");
        privilege.cs = json.optBoolean("cloudSong");
        privilege.toast = json.optBoolean("toast");
        privilege.cmt = json.optBoolean("cmt", true);
        privilege.sub = json.optBoolean("sub", true);
        privilege.share = json.optBoolean("share", true);
        privilege.reward = json.optBoolean("reward");
        privilege.valid = true;
        return privilege;
    }

    public boolean isFee(int fee) {
        return this.fee == fee;
    }

    public boolean isVipFee() {
        return isFee(FEE_VIP);
    }

    public boolean isAlbumFee() {
        return isFee(FEE_ALBUM);
    }

    public boolean isMusicFee() {
        return isFee(FEE_SONG);
    }

    public boolean canBuySingleSong() {
        return isMusicFee();
    }

    public boolean songCanReward() {
        return reward;
    }

    public boolean canCmt() {
        return cmt;
    }

    public boolean canSub() {
        return sub;
    }

    public boolean canShare() {
        return share;
    }

    /**
     * Lossless quality is on offer.
     */
    public boolean isSQ() {
        return maxbr >= 999000;
    }

    /**
     * Comment, collect and share are not known for a song read back from the disk; they are
     * withheld, and the privilege asked for again.
     */
    public void invalidateSocialPrivilege() {
        cmt = false;
        sub = false;
        share = false;
        valid = false;
    }

    public String toDebugString() {
        return "id:" + id + ",fee:" + fee + ",payed:" + payed + ",st:" + st + ",pl:" + pl + ",dl:" + dl + ",fl:" + fl
                + ",maxbr:" + maxbr + ",cs:" + cs + ",valid:" + valid;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public int getFee() {
        return fee;
    }

    public void setFee(int fee) {
        this.fee = fee;
    }

    public int getPayed() {
        return payed;
    }

    public void setPayed(int payed) {
        this.payed = payed;
    }

    public int getOfflinestatus() {
        return st;
    }

    public void setOfflinestatus(int st) {
        this.st = st;
    }

    public int getPlayMaxLevel() {
        return pl;
    }

    public void setPlayMaxLevel(int pl) {
        this.pl = pl;
    }

    public int getDownMaxLevel() {
        return dl;
    }

    public void setDownMaxLevel(int dl) {
        this.dl = dl;
    }

    public int getFreeLevel() {
        return fl;
    }

    public void setFreeLevel(int fl) {
        this.fl = fl;
    }

    public int getMaxbr() {
        return maxbr;
    }

    public void setMaxbr(int maxbr) {
        this.maxbr = maxbr;
    }

    public boolean isCloudSong() {
        return cs;
    }

    public void setCloudSong(boolean cs) {
        this.cs = cs;
    }

    public boolean isToast() {
        return toast;
    }

    public void setToast(boolean toast) {
        this.toast = toast;
    }

    public boolean isCmt() {
        return cmt;
    }

    public void setCmt(boolean cmt) {
        this.cmt = cmt;
    }

    public boolean isSub() {
        return sub;
    }

    public void setSub(boolean sub) {
        this.sub = sub;
    }

    public boolean isShare() {
        return share;
    }

    public void setShare(boolean share) {
        this.share = share;
    }

    public boolean isReward() {
        return reward;
    }

    public void setReward(boolean reward) {
        this.reward = reward;
    }

    public boolean isValid() {
        return valid;
    }

    public void setValid(boolean valid) {
        this.valid = valid;
    }

    public void setSt(int st) {
        this.st = st;
    }

    public void setPl(int pl) {
        this.pl = pl;
    }

    public void setDl(int dl) {
        this.dl = dl;
    }

    public void setFl(int fl) {
        this.fl = fl;
    }

    public void setCs(boolean cs) {
        this.cs = cs;
    }
}
