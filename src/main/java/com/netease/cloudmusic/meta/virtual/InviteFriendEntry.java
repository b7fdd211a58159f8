/*
 * Plain mutable holder for one outside friend. The constructor fills the external uid, nickname,
 * avatar and type. The in, mutual, followed, nickname and uid values arrive later through setters.
 * categoryStr and allPinyin are only stored for callers; nothing in this class reads them.
 */
package com.netease.cloudmusic.meta.virtual;

import java.io.Serializable;
import java.util.List;

/**
 * A friend found outside the app, to invite or follow: a phone contact (type 1; externalUid holds
 * "label-number" pairs joined by ";") or a Weibo friend (type 2; externalUid is the Weibo id).
 * When the friend is a user here, in is set with the user's nickname and uid.
 */
public class InviteFriendEntry implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * How this string is read depends on type. For a phone contact it can hold several numbers in
     * one entry.
     */
    private String externalUid;
    private String externalNickname;
    private String externalAvatarUrl;
    private int type;
    /**
     * While this is false, nickname and uid keep their defaults of null and 0, so check it before
     * reading them.
     */
    private boolean in;
    private boolean mutual;
    private boolean followed;
    private String nickname;
    private long uid;
    private String categoryStr;
    private List<String> allPinyin;

    /**
     * Only code inside this class, or tools that build objects by reflection, can use this. Other
     * callers must supply the external fields.
     */
    private InviteFriendEntry() {
    }

    public InviteFriendEntry(String externalUid, String externalNickname, String externalAvatarUrl, int type) {
        this.externalUid = externalUid;
        this.externalNickname = externalNickname;
        this.externalAvatarUrl = externalAvatarUrl;
        this.type = type;
    }

    public String getExternalUid() {
        return externalUid;
    }

    public void setExternalUid(String externalUid) {
        this.externalUid = externalUid;
    }

    public String getExternalNickname() {
        return externalNickname;
    }

    public void setExternalNickname(String externalNickname) {
        this.externalNickname = externalNickname;
    }

    public String getExternalAvatarUrl() {
        return externalAvatarUrl;
    }

    public int getType() {
        return type;
    }

    public boolean isIn() {
        return in;
    }

    public void setIn(boolean in) {
        this.in = in;
    }

    /**
     * mutual and followed are set separately from in and from each other; nothing here keeps them
     * consistent.
     */
    public boolean isMutual() {
        return mutual;
    }

    public void setMutual(boolean mutual) {
        this.mutual = mutual;
    }

    public boolean isFollowed() {
        return followed;
    }

    public void setFollowed(boolean followed) {
        this.followed = followed;
    }

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public long getUid() {
        return uid;
    }

    public void setUid(long uid) {
        this.uid = uid;
    }

    public String getCategoryStr() {
        return categoryStr;
    }

    public void setCategoryStr(String categoryStr) {
        this.categoryStr = categoryStr;
    }

    public List<String> getAllPinyin() {
        return allPinyin;
    }

    public void setAllPinyin(List<String> allPinyin) {
        this.allPinyin = allPinyin;
    }

    public void setExternalAvatarUrl(String externalAvatarUrl) {
        this.externalAvatarUrl = externalAvatarUrl;
    }

    /**
     * Changing the type after construction changes how externalUid must be read, so the two have
     * to change together.
     */
    public void setType(int type) {
        this.type = type;
    }
}
