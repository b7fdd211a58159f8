package com.netease.cloudmusic.ui.BottomSheetDialog;

import android.content.Context;
import android.support.annotation.NonNull;

public class IndexedBottomSheet extends BottomSheetItem{

    public interface OnIndexSelectedListener{
        void onIndexSelected(int index);
    }

    private int index;
    private OnIndexSelectedListener listener;

    public IndexedBottomSheet(Context context, int index, OnItemAction action, int list, @NonNull BaseActivity activity) {
        super(context, action, list, activity);
        this.index = index;
    }

    /**
     * Same as the constructor above but also keeps a listener. Sheets built through the other
     * constructor have a null listener.
     */
    public IndexedBottomSheet(Context context, int index, OnItemAction action, int list, @NonNull BaseActivity activity, OnIndexSelectedListener listener) {
        super(context, action, list, activity);
        this.index = index;
        this.listener = listener;
    }

    /**
     * Returns the index given at construction. This class never changes it afterwards.
     */
    public int createRewardAction() {
        return index;
    }

    /**
     * Null when the sheet was created without a listener, so callers must check before calling
     * onIndexSelected.
     */
    public OnIndexSelectedListener createVehicleFmAction() {
        return listener;
    }

    public static IndexedBottomSheet create(Context context, int index, OnItemAction action, int actionType, @NonNull BaseActivity activity) {
        return new IndexedBottomSheet(context, index, action, actionType, activity);
    }

    public static IndexedBottomSheet create(Context context, int index, OnItemAction action, int actionType, @NonNull BaseActivity activity, OnIndexSelectedListener listener) {
        return new IndexedBottomSheet(context, index, action, actionType, activity, listener);
    }
}
