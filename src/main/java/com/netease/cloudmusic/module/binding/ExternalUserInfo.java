package com.netease.cloudmusic.module.binding;

import java.io.Serializable;

/**
 * A user's profile on another platform (Weibo, WeChat, QQ, the system account), offered as the
 * defaults of a new profile here. Gender: 0 unknown, 1 male, 2 female.
 */
public class ExternalUserInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String nickname;
    private final String avatarUrl;
    private final String description;
    private final int gender;
    private String location;

    public ExternalUserInfo(String nickname, String avatarUrl, String description, int gender) {
        this.nickname = nickname;
        this.avatarUrl = avatarUrl;
        this.description = description;
        this.gender = gender;
    }

    public String getNickname() {
        return nickname;
    }

    public String getDescription() {
        return description;
    }

    public int getGender() {
        return gender;
    }

    /** Null unless the platform's profile gave one; none of those read here does. */
    public String getLocation() {
        return location;
    }
}
