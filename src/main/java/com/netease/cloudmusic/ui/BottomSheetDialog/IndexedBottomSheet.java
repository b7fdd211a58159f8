/*
 * Wraps a bottom sheet item with a fixed integer index and an optional listener for the chosen
 * index. Both constructors pass context, action, list and music action unchanged to
 * BottomSheetItem, and the static create methods only forward to them.
 */
package com.netease.cloudmusic.ui.BottomSheetDialog;

import android.content.Context;
import android.support.annotation.NonNull;

public class IndexedBottomSheet extends BottomSheetItem{

    public interface OnIndexSelectedListener{
        void onIndexSelected(int index);

        /** onManage: the name BottomSheetItem calls onIndexSelected by. */
        default void onManage(int index) {
            // Forwards to onIndexSelected, so an implementer only has to supply that one method.
            onIndexSelected(index);
        }
    }

    private int index;
    /**
     * Stays null when the four-argument constructor or create is used, so callers of
     * getManageListener must allow for null.
     */
    private OnIndexSelectedListener listener;

    public IndexedBottomSheet(Context context, int index, OnItemAction action, int list, @NonNull MusicAction musicAction) {
        super(context, action, list, musicAction);
        this.index = index;
    }

    public IndexedBottomSheet(Context context, int index, OnItemAction action, int list, @NonNull MusicAction musicAction, OnIndexSelectedListener listener) {
        super(context, action, list, musicAction);
        this.index = index;
        this.listener = listener;
    }

    public int getNetworkState() {
        // Returns the index given at construction, since no code here assigns it afterwards.
        return index;
    }

    public OnIndexSelectedListener getManageListener() {
        return listener;
    }

    public static IndexedBottomSheet create(Context context, int index, OnItemAction action, int actionType, @NonNull MusicAction musicAction) {
        return new IndexedBottomSheet(context, index, action, actionType, musicAction);
    }

    public static IndexedBottomSheet create(Context context, int index, OnItemAction action, int actionType, @NonNull MusicAction musicAction, OnIndexSelectedListener listener) {
        return new IndexedBottomSheet(context, index, action, actionType, musicAction, listener);
    }
}
