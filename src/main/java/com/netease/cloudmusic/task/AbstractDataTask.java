/*
 * Fetches one string from the repository in the background, keyed by key, kind and resource id,
 * and passes it to the subclass's onResult when it completes. Errors go to the base class handler
 * first and then to the onCleanup hook, which does nothing unless a subclass overrides it.
 */
package com.netease.cloudmusic.task;

import android.content.Context;

import com.netease.cloudmusic.coolpad.R;
import com.netease.cloudmusic.data.MusicRepository;
import com.netease.cloudmusic.data.api.ApiClient;

/**
 * Loads a string value for a key, kind and resource id in the background and hands it to
 * {@link #onResult(String)}.
 */
public abstract class AbstractDataTask extends NeteaseAsyncTask<Void, String, String> {
    private String key;
    private long resourceId;

    private int kind;

    public AbstractDataTask(Context context, String key, int kind, long resourceId) {
        // The progress text comes from a string resource, and the last argument is true only when
        // kind is 3.
        super(context, context.getResources().getString(R.string.plLoadDataManage), kind == 3);
        this.key = key;
        this.kind = kind;
        this.resourceId = resourceId;
    }

    @Override
    protected String realDoInBackground(Void... params) {
        MusicRepository repo = ApiClient.getInstance();

        return repo.getKeyValue(key, kind, resourceId);
    }

    @Override
    protected void onError(Throwable e) {
        super.onError(e);
        onCleanup();
    }

    @Override
    protected void realOnPostExecute(String result) {
        onResult(result);
    }

    protected abstract void onResult(String result);

    protected void onCleanup() {

    }
}
