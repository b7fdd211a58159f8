package com.netease.cloudmusic.activity;

import android.view.View;

/**
 * 顶部带toolbar、底部带迷你播放条的页面。返回键和toolbar返回都走finishPage，子类在那里带回结果。
 */
public abstract class BaseToolbarActivity extends MiniPlayerBaseActivity {

    @SuppressWarnings("unchecked")
    protected <T extends View> T findView(int id) {
        return (T) findViewById(id);
    }

    /**
     * 关闭页面
     */
    public void finishPage() {
        finish();
    }

    @Override
    public void handleBackPress() {
        finishPage();
    }
}
