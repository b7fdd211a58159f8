/*
 * Runs one generic API request. requestType 4 goes to fetchObject with the id and argument, and
 * every other type goes to fetchObjectWithIds, which also receives the two id lists. The untyped
 * result object goes straight to the callback, so the caller must know what each request type
 * returns.
 */
package com.netease.cloudmusic.task;

import android.content.Context;

import com.netease.cloudmusic.data.api.ApiClient;
import com.netease.cloudmusic.coolpad.R;

import java.util.List;

public class RequestTask extends NeteaseAsyncTask<Void, Void, Object> {

    private List<Long> ids;
    private List<Long> extraIds;
    private ResultCallback callback;
    private int requestType;
    private long id;
    private String argument;

    /**
     * Only this constructor sets the lists; with the five-argument one they stay null and are
     * passed as null for types other than 4.
     */
    public RequestTask(Context context, ResultCallback callback, int requestType, long id, String argument, List<Long> ids, List<Long> extraIds) {
        this(context, callback, requestType, id, argument);
        this.ids = ids;
        this.extraIds = extraIds;
    }

    public RequestTask(Context context, ResultCallback callback, int requestType, long id, String argument) {
        super(context, R.string.operating);
        this.callback = callback;
        this.requestType = requestType;
        this.id = id;
        this.argument = argument;
    }

    @Override
    protected Object realDoInBackground(Void... params) {
        // Type 4 ignores ids and extraIds even when they were given.
        if (requestType == 4) {
            return ApiClient.getInstance().fetchObject(requestType, id, argument);
        }
        return ApiClient.getInstance().fetchObjectWithIds(requestType, id, argument, ids, extraIds);
    }

    @Override
    protected void realOnPostExecute(Object result) {
        // A null result is passed on as is.
        if (callback != null) {
            callback.onResult(result);
        }
    }

    /** request: the name the recommend page calls doExecute by. */
    public void request(Void... params) {
        doExecute(params);
    }

    public interface ResultCallback {
        void onResult(Object result);

    }
}
