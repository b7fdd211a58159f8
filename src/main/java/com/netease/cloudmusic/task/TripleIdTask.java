/*
 * Loads three ids for the one id passed to start and hands them to the subclass's onTripleLoaded
 * in list order.
 */
package com.netease.cloudmusic.task;

import android.content.Context;

import com.netease.cloudmusic.data.api.ApiClient;
import com.netease.cloudmusic.fragment.BaseFragment;

import java.util.List;

public abstract class TripleIdTask extends NeteaseAsyncTask<Long, Void, List<Long>> {

    public TripleIdTask(Context context, BaseFragment fragment) {
        // The fragment makes the task skip its result once the fragment is no longer added.
        super(context, fragment);
    }

    @Override
    protected List<Long> runInBackground(Long... params) {
        return ApiClient.getInstance().getTripleIds(params[0]);
    }

    @Override
    protected void onResult(List<Long> data) {
        // A null list, or any list that is not exactly three long, is dropped without a callback.
        if (data != null && data.size() == 3) {
            onTripleLoaded(data.get(0), data.get(1), data.get(2));
        }
    }

    protected abstract void onTripleLoaded(long songId, long djId, long resourceId);
}
