package com.netease.cloudmusic.resources;

import com.netease.cloudmusic.coolpad.R;

/**
 * The attributes ExpandableTextView reads, in the order of the indices it reads them at.
 */
public final class ExpandableTextViewStyleable {

    public static final int[] ExpandableTextView = {
            R.attr.maxCollapsedLines,
            R.attr.animDuration,
            R.attr.expandDrawable,
            R.attr.collapseDrawable,
            R.attr.animAlphaStart
    };

    private ExpandableTextViewStyleable() {
    }
}
