package com.netease.cloudmusic.activity;

/**
 * A page with a toolbar at the top and the mini player bar at the bottom. Back and the toolbar's back both go through finishPage, where subclasses hand back their result.
 */
public abstract class BaseToolbarActivity extends MiniPlayerBaseActivity {

    /**
     * Closes the page
     */
    public void finishPage() {
        finish();
    }

    @Override
    public void handleBackPress() {
        finishPage();
    }
}
