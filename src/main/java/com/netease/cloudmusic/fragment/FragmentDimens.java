package com.netease.cloudmusic.fragment;

/**
 * Offsets the list pages share.
 */
public class FragmentDimens {
    /** Where a list scrolls an item to: a quarter of the screen width below the top. */
    public static final int headerOffset = BaseSongListFragment.QUARTER_SCREEN_WIDTH;
}
