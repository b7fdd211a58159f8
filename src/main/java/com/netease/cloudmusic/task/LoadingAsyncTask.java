package com.netease.cloudmusic.task;

import android.content.Context;

import com.netease.cloudmusic.coolpad.R;

/**
 * A task that always shows the loading dialog while it runs; a blank text shows the default
 * "loading" text.
 */
public abstract class LoadingAsyncTask<Params, Progress, Result> extends NeteaseAsyncTask<Params, Progress, Result> {

    public LoadingAsyncTask(Context context, String loadingText) {
        super(context, loadingText == null || loadingText.length() == 0 ? context.getString(R.string.loading) : loadingText);
    }

    public LoadingAsyncTask(Context context) {
        this(context, null);
    }
}
