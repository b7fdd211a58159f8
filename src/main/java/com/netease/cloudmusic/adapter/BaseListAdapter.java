/*
 * Keeps the rows of an Android list adapter in one mutable list and leaves row views to subclasses
 * through getView. Each mutator changes the list and then calls notifyDataSetChanged, so an
 * attached list view redraws from the new contents. The two-word mutators are aliases that
 * delegate, directly or through another alias, to the numbered ones.
 */
package com.netease.cloudmusic.adapter;

import android.content.Context;
import android.support.annotation.StringRes;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.netease.cloudmusic.NeteaseMusicApplication;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseListAdapter<T> extends BaseAdapter {
    protected List<T> items = new ArrayList<T>();
    protected Context context;

    /**
     * Leaves context null, so a subclass built this way must not rely on context.
     */
    public BaseListAdapter() {
    }

    public BaseListAdapter(Context context) {
        super();
        this.context = context;
    }

    @Override
    public int getCount() {
        return items != null ? items.size() : 0;
    }

    @Override
    public T getItem(int position) {
        // A position at or past the end yields null instead of throwing. A negative position still
        // reaches List.get and throws IndexOutOfBoundsException.
        return items != null && position < items.size() ? items.get(position) : null;
    }

    public List<T> getItems() {
        return items;
    }

    /**
     * A null argument is treated as an empty list, so the call then just empties the adapter. The
     * parameter shadows the field, so the adapter's own list is always reached through this.items.
     */
    public void replaceAll(List<T> items) {
        if (items == null) {
            items = new ArrayList<T>();
        }
        if (this.items.size() != 0) {
            this.items.clear();
        }
        this.items.addAll(items);
        notifyDataSetChanged();
    }

    public void addAll2(List<T> items) {
        if (items != null) {
            this.items.addAll(items);
            notifyDataSetChanged();
        }
    }

    @Override
    public long getItemId(int i) {
        // Every row reports id 0 unless a subclass overrides this.
        return 0;
    }

    public void add2(T item) {
        if (item != null) {
            items.add(item);
            notifyDataSetChanged();
        }
    }

    /**
     * Position must be within 0..size, or List.add throws. A null item is ignored without a
     * refresh.
     */
    public void insert(int position, T item) {
        if (item != null) {
            items.add(position, item);
            notifyDataSetChanged();
        }
    }

    public void clear2() {
        items.clear();
        notifyDataSetChanged();
    }

    /**
     * Matches with equals and removes only the first equal entry. The view is refreshed only if
     * something was actually removed.
     */
    public void remove2(T entry) {
        if (entry != null && items.remove(entry)) {
            notifyDataSetChanged();
        }
    }

    /**
     * Resolves the string through the application instance, not the adapter's context.
     */
    // The names that callers and subclasses (PagerListView, RecordProgramActivty) use for the
    // mutators above.
    public void addItem(T item) {
        add2(item);
    }

    public void addItems(List<T> items) {
        addAll2(items);
    }

    public void removeItem(T item) {
        remove2(item);
    }

    public void removeMusic(T item) {
        removeItem(item);
    }

    public void addMusicList(List<T> items) {
        addItems(items);
    }

    public void clearItems() {
        clear2();
    }

    /**
     * These helpers never read context, so they also work for adapters made with the no-arg
     * constructor.
     */
    public String getString2(@StringRes int stringId) {
        return NeteaseMusicApplication.getInstance().getString(stringId);
    }

    public String getFormattedString(@StringRes int stringId, Object... formatArgs) {
        return NeteaseMusicApplication.getInstance().getString(stringId, formatArgs);
    }

    public abstract View getView(int position, View convertView, ViewGroup parent);
}
