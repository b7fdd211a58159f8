/*
 * Identifies one user in a reward list by id, avatar and name. The fields are filled only through
 * setters, so a fresh instance has id 0 and null strings.
 */
package com.netease.cloudmusic.meta.virtual;

import java.io.Serializable;

public class RewardUserInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    private long userId;
    private String userAvatar;
    private String userName;

    public long getUserId() {
        return userId;
    }

    public String getUserAvatar() {
        return userAvatar;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserId(long userId) {
        this.userId = userId;
    }

    public void setUserAvatar(String userAvatar) {
        this.userAvatar = userAvatar;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }
}
