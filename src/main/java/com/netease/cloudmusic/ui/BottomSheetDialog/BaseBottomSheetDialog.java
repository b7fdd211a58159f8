/*
 * Shows a full-width, wrap-height dialog pinned to the bottom of the window. Subclasses fill a
 * SlidingLayout in setupContent. The layout takes over a downward drag that starts on its header
 * or on a scrollable view already at its top, follows the finger, and on release either dismisses
 * the dialog or springs back. onStart clears the drag offset and calls onSheetShown; onStop calls
 * onSheetDismissed.
 */
package com.netease.cloudmusic.ui.BottomSheetDialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.os.Bundle;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;

import java.util.ArrayList;

/**
 * A dialog that sits at the bottom of the screen. Subclasses put their content in slidingLayout
 * (setupContent); the sheet can be dragged down and is dismissed when let go more than a third
 * of the way down. onSheetShown and onSheetDismissed frame each showing.
 */
public abstract class BaseBottomSheetDialog extends Dialog {
    protected SlidingLayout slidingLayout;

    public BaseBottomSheetDialog(Context context, int theme) {
        super(context, theme);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Window window = getWindow();
        // Window features must be requested before any content is set, so this comes before
        // setupContent, which sets the content view.
        window.requestFeature(Window.FEATURE_NO_TITLE);
        // The layout must exist before setupContent fills it.
        slidingLayout = new SlidingLayout(getContext());
        setupContent();
        window.setGravity(Gravity.BOTTOM);
        window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        setCanceledOnTouchOutside(true);
    }

    /** The activity the sheet was opened from, or null when it was opened without one. */
    public Activity getHostActivity() {
        Context context = getContext();
        // Walks the wrapper chain, e.g. a theme wrapper around an Activity, until it finds an
        // Activity or reaches a context that is not a wrapper.
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                return (Activity) context;
            }
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }

    /** Fills slidingLayout and sets it as the content view. */
    protected abstract void setupContent();

    protected abstract void onSheetShown();

    protected abstract void onSheetDismissed();

    @Override
    protected void onStart() {
        super.onStart();
        // A sheet dismissed mid-drag keeps its translation, so clearing it here makes the next
        // showing start at rest.
        slidingLayout.setTranslationY(0);
        onSheetShown();
    }

    @Override
    protected void onStop() {
        super.onStop();
        onSheetDismissed();
    }

    /**
     * Holds the sheet's content and lets it be dragged down: from the header at any time, from the
     * scrollable view only while that is scrolled to its top.
     */
    public class SlidingLayout extends FrameLayout {
        public View scrollableView;
        public View contentView;
        private View headerView;
        private final int touchSlop;
        private float downY;
        private boolean dragging;

        public SlidingLayout(Context context) {
            super(context);
            touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        }

        public void setHeaderView(View headerView) {
            this.headerView = headerView;
        }

        boolean canScrollUp() {
            if (scrollableView instanceof AbsListView) {
                AbsListView list = (AbsListView) scrollableView;
                // A list has rows above when its first visible row is not the first one, or when
                // that row's top sits above the padding. An empty list never has.
                return list.getChildCount() > 0 && (list.getFirstVisiblePosition() > 0
                        || list.getChildAt(0).getTop() < list.getPaddingTop());
            }
            // With no scrollable view this is false, so a drag anywhere can move the sheet.
            return scrollableView != null && scrollableView.canScrollVertically(-1);
        }

        @Override
        public boolean onInterceptTouchEvent(MotionEvent ev) {
            switch (ev.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    downY = ev.getRawY();
                    dragging = false;
                    break;
                case MotionEvent.ACTION_MOVE:
                    // Raw Y is screen-based, so the sheet's own movement doesn't skew it. Only a
                    // downward move past the slop counts, e.g. 30 px against a slop of 24.
                    float dy = ev.getRawY() - downY;
                    boolean onHeader = headerView != null && ev.getY() < headerView.getBottom();
                    if (dy > touchSlop && (onHeader || !canScrollUp())) {
                        dragging = true;
                    }
                    break;
                default:
                    break;
            }
            // Once dragging is true, returning it takes the rest of the gesture from the children
            // and sends it to onTouchEvent.
            return dragging;
        }

        @Override
        public boolean onTouchEvent(MotionEvent ev) {
            switch (ev.getActionMasked()) {
                case MotionEvent.ACTION_MOVE:
                    // The offset follows the finger from downY, which was set on the down in
                    // onInterceptTouchEvent. It is clamped at 0, so the sheet never rises above
                    // its rest place.
                    setTranslationY(Math.max(0, ev.getRawY() - downY));
                    return true;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    // Letting go past a third of the height dismisses the sheet, e.g. 300 px for a
                    // 900 px sheet. Anything less animates back over 150 ms.
                    if (getTranslationY() > getHeight() / 3f) {
                        dismiss();
                    } else {
                        animate().translationY(0).setDuration(150).start();
                    }
                    dragging = false;
                    return true;
                default:
                    // Returning true for every other action, the down included, keeps the gesture
                    // coming here when no child takes it.
                    return true;
            }
        }

        @Override
        public void addView(View child) {
            // Children added with one argument get the full width and their own height.
            super.addView(child, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
    }

    /** The sheets' list adapters: a list of items over a context. */
    public abstract static class BaseListAdapter<T> extends BaseAdapter {
        protected Context context;
        protected ArrayList<T> items = new ArrayList<>();

        public BaseListAdapter(Context context) {
            this.context = context;
        }

        public void setItems(ArrayList<T> items) {
            // The list is copied, and null becomes an empty list, so items is not null after this
            // call.
            this.items = items == null ? new ArrayList<T>() : new ArrayList<>(items);
            notifyDataSetChanged();
        }

        public ArrayList<T> getItems() {
            return items;
        }

        @Override
        public int getCount() {
            return items == null ? 0 : items.size();
        }

        @Override
        public T getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }
    }
}
