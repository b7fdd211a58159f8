package com.mobeta.android.dslv;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;

import com.netease.cloudmusic.ui.PagerListView;

/**
 * Stand-in for the drag-sort list of the app maker's build of DragSortListView, on the app's PagerListView: a long
 * press on a row picks it up, the row follows the finger (the list scrolls near its top and bottom, as fast as the
 * scroll profile says), and letting go drops it where the finger is; the drop listener then gets the row's old and
 * new positions, counted without the header rows.
 */
public class DragSortListView<T> extends PagerListView<T> {
    /** Hears of a row moved from one position to another. */
    public interface DropListener {
        void drop(int from, int to);
    }

    /** The scroll speed while a dragged row is near the list's top or bottom: w is how deep in the edge zone (0..1). */
    public interface DragScrollProfile {
        float getSpeed(float w, long t);
    }

    private static final float EDGE_ZONE = 0.2f;

    private DropListener dropListener;
    private DragScrollProfile dragScrollProfile;
    private int dragFrom = INVALID_POSITION;
    private View draggedView;
    private float touchOffsetY;
    private long lastScrollTime;

    public DragSortListView(Context context) {
        super(context);
        initDragSort();
    }

    public DragSortListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initDragSort();
    }

    public DragSortListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initDragSort();
    }

    private void initDragSort() {
        setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                int row = position - getHeaderViewsCount();
                if (dropListener == null || row < 0 || row >= getCount() - getHeaderViewsCount() - getFooterViewsCount()) {
                    return false;
                }
                dragFrom = row;
                draggedView = view;
                draggedView.setAlpha(0.6f);
                return true;
            }
        });
    }

    public void setDropListener(DropListener listener) {
        dropListener = listener;
    }

    public void setDragScrollProfile(DragScrollProfile profile) {
        dragScrollProfile = profile;
    }

    public boolean isDragging() {
        return dragFrom != INVALID_POSITION;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isDragging()) {
            return super.onTouchEvent(event);
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                if (draggedView != null) {
                    draggedView.setTranslationY(event.getY() - draggedView.getTop() - draggedView.getHeight() / 2f + touchOffsetY);
                }
                scrollNearEdge(event.getY());
                return true;
            case MotionEvent.ACTION_UP:
                finishDrag(event.getX(), event.getY());
                return true;
            case MotionEvent.ACTION_CANCEL:
                endDrag();
                return true;
            default:
                return true;
        }
    }

    private void scrollNearEdge(float y) {
        if (dragScrollProfile == null || getHeight() == 0) {
            return;
        }
        long now = System.currentTimeMillis();
        long elapsed = lastScrollTime == 0 ? 16 : now - lastScrollTime;
        lastScrollTime = now;
        float zone = getHeight() * EDGE_ZONE;
        float depth;
        int direction;
        if (y < zone) {
            depth = (zone - y) / zone;
            direction = -1;
        } else if (y > getHeight() - zone) {
            depth = (y - (getHeight() - zone)) / zone;
            direction = 1;
        } else {
            return;
        }
        float speed = dragScrollProfile.getSpeed(Math.min(1f, depth), elapsed);
        int pixels = (int) Math.min(getHeight(), speed * elapsed / 1000f * getHeight() / 10f);
        if (pixels > 0) {
            smoothScrollBy(direction * pixels, 0);
        }
    }

    private void finishDrag(float x, float y) {
        int position = pointToPosition((int) x, (int) y);
        int rows = getCount() - getHeaderViewsCount() - getFooterViewsCount();
        int to;
        if (position == INVALID_POSITION) {
            to = y < 0 ? 0 : rows - 1;
        } else {
            to = Math.max(0, Math.min(rows - 1, position - getHeaderViewsCount()));
        }
        int from = dragFrom;
        endDrag();
        if (dropListener != null && to >= 0) {
            dropListener.drop(from, to);
        }
    }

    private void endDrag() {
        if (draggedView != null) {
            draggedView.setAlpha(1f);
            draggedView.setTranslationY(0);
        }
        draggedView = null;
        dragFrom = INVALID_POSITION;
        lastScrollTime = 0;
    }
}
