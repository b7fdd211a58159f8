package com.netease.cloudmusic.activity;

/** Animation pieces shared by the player screens. */
public class PlayerAnimations {

    /** LyricPlayerActivity's OffsetInterpolator under the name the program player uses. */
    public static class OffsetInterpolator extends LyricPlayerActivity.OffsetInterpolator {
    }
}
