/*
 * Declares two fixed public static arrays of scope strings, one named for Weibo and one for
 * Douban; nothing in this class reads or changes them.
 */
package com.netease.cloudmusic.module.binding;

public class AuthScopes {
    public static final String[] weiboScopes = {
            "friendships_groups_read",
            "statuses_to_me_read",
            "follow_app_official_microblog",
    };

    public static final String[] doubanScopes = {
            "community_advanced_doumail_r",
            "douban_basic_common",
            "shuo_basic_w",
            "shuo_basic_r",
    };
}
