package com.netease.cloudmusic.activity;

import android.view.View;

/**
 * A page with a toolbar at the top and the mini player bar at the bottom. Back and the toolbar's back both go through finishPage, where subclasses hand back their result.
 */
public abstract class BaseToolbarActivity extends MiniPlayerBaseActivity {

    @SuppressWarnings("unchecked")
    protected <T extends View> T findView(int id) {
        return (T) findViewById(id);
    }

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
