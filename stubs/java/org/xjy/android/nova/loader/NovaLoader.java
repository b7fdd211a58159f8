package org.xjy.android.nova.loader;

import android.content.Context;

/**
 * Stand-in for the list loader of the app maker's UI library: loads a list's data off the main thread for a
 * NovaRecyclerView, which hands the result to its adapter and then to onItemsLoaded, or the failure to onLoadFailed.
 */
public abstract class NovaLoader<T> {
    private final Context context;

    public NovaLoader(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }

    /** Runs on a worker thread; a thrown exception goes to onLoadFailed. */
    public abstract T loadInBackground();

    /** On the main thread, after the adapter got the items. */
    public void onItemsLoaded(T items) {
    }

    /** On the main thread. */
    public void onLoadFailed(Throwable error) {
    }
}
