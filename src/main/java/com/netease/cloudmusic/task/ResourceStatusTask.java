/*
 * Fetches a resource's toggle state and its status in one request and delivers each to its own
 * callback. Tasks are built through create, and only the values whose callback is set are
 * requested.
 */
package com.netease.cloudmusic.task;

import android.content.Context;

import com.netease.cloudmusic.data.api.ApiClient;

public class ResourceStatusTask extends NeteaseAsyncTask<Long, Void, int[]> {
    public static interface ToggleCallback {
        public void onToggle(boolean enabled);
    }

    public static interface StatusCallback {
        public void onStatusUpdate(int type, long resourceId, int status);
    }

    private int type;
    private long resourceId;
    private ToggleCallback toggleCallback;
    private StatusCallback statusCallback;

    private ResourceStatusTask(Context context, long resourceId, int type, ToggleCallback toggleCallback,
            StatusCallback statusCallback) {
        super(context);
        this.resourceId = resourceId;
        this.type = type;
        this.statusCallback = statusCallback;
        this.toggleCallback = toggleCallback;
    }

    @Override
    protected int[] runInBackground(Long... params) {
        int[] result = null;
        try {
            // With neither callback there is nothing to deliver, so no request is made and the
            // result is null.
            if (statusCallback != null || toggleCallback != null) {
                // The two flags tell the request which values to return: status first, toggle
                // second, matching the callbacks that are set.
                result = ApiClient.getInstance().getResourceStatus(resourceId, type, statusCallback != null,
                        toggleCallback != null);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return result;
    }

    @Override
    protected void onResult(int[] result) {
        // result[0] holds the toggle state, result[1] the status; -1 means no value
        if (result != null && result.length == 2) {
            if (toggleCallback != null && result[0] != -1) {
                toggleCallback.onToggle(result[0] == 1);
            }
            if (statusCallback != null && result[1] != -1) {
                statusCallback.onStatusUpdate(type, resourceId, result[1]);
            }
        }
    }

    public static ResourceStatusTask create(Context context, long resourceId, int type, ToggleCallback toggleCallback,
            StatusCallback statusCallback) {
        return new ResourceStatusTask(context, resourceId, type, toggleCallback, statusCallback);
    }
}
