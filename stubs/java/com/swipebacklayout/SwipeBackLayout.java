/*
 * Unlike the swipe-back library, no shadow or scrim is drawn under the dragged content, and a
 * closing swipe settles exactly one width or height away, not past a shadow.
 */
package com.swipebacklayout;

import android.app.Activity;
import android.content.Context;
import android.support.v4.widget.ViewDragHelper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the swipe-back library's layout: it holds an activity's content, and a drag that starts at one of
 * the tracked screen edges moves the content along; let go past a third of the way (or flung), the content slides
 * out and the activity finishes, else it slides back. Listeners hear of the drag's state and progress.
 */
public class SwipeBackLayout extends FrameLayout {
    public static final int EDGE_LEFT = ViewDragHelper.EDGE_LEFT;
    public static final int EDGE_RIGHT = ViewDragHelper.EDGE_RIGHT;
    public static final int EDGE_BOTTOM = ViewDragHelper.EDGE_BOTTOM;
    public static final int STATE_IDLE = ViewDragHelper.STATE_IDLE;

    private static final float CLOSE_THRESHOLD = 0.3f;

    /** Listener of a swipe: its state and progress, the edge it starts at, and its passing the closing point. */
    public interface a_2 {
        void a(int state, float scrollPercent);

        void a(int edgeFlag);

        void a();
    }

    private final ViewDragHelper dragHelper;
    private final List<a_2> listeners = new ArrayList<>();
    private Activity activity;
    private View content;
    private int edgeFlags = EDGE_LEFT;
    private int trackingEdge;
    private boolean enabled = true;
    private float scrollPercent;
    private boolean overThreshold;

    /**
     * Only this constructor exists here, so inflating the layout from a layout file fails; the
     * library's attribute constructors read the edges and shadows.
     */
    public SwipeBackLayout(Context context) {
        super(context);
        dragHelper = ViewDragHelper.create(this, new DragCallback());
        dragHelper.setEdgeTrackingEnabled(edgeFlags);
    }

    public void setEdgeTrackingEnabled(int edgeFlags) {
        this.edgeFlags = edgeFlags;
        dragHelper.setEdgeTrackingEnabled(edgeFlags);
    }

    public void setEnableGesture(boolean enable) {
        enabled = enable;
    }

    public void a(a_2 listener) {
        listeners.add(listener);
    }

    /** Moves the activity's content into this layout, which takes its place in the window. */
    public void attachToActivity(Activity activity) {
        this.activity = activity;
        // Unlike the library, the moved content is not given the theme's window background.
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        View decorChild = decor.getChildAt(0);
        decor.removeView(decorChild);
        addView(decorChild);
        content = decorChild;
        decor.addView(this);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        return enabled && content != null && dragHelper.shouldInterceptTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!enabled || content == null) {
            return super.onTouchEvent(event);
        }
        dragHelper.processTouchEvent(event);
        return true;
    }

    @Override
    public void computeScroll() {
        if (dragHelper.continueSettling(true)) {
            postInvalidateOnAnimation();
        }
    }

    private class DragCallback extends ViewDragHelper.Callback {
        @Override
        public boolean tryCaptureView(View child, int pointerId) {
            return child == content && (dragHelper.isEdgeTouched(edgeFlags, pointerId));
        }

        @Override
        public void onEdgeTouched(int edgeFlag, int pointerId) {
            trackingEdge = edgeFlag;
            overThreshold = false;
            c_2.setTranslucent(activity, true);
            for (a_2 listener : new ArrayList<>(listeners)) {
                listener.a(edgeFlag);
            }
        }

        @Override
        public int clampViewPositionHorizontal(View child, int left, int dx) {
            if ((trackingEdge & EDGE_LEFT) != 0) {
                return Math.min(child.getWidth(), Math.max(left, 0));
            }
            if ((trackingEdge & EDGE_RIGHT) != 0) {
                return Math.min(0, Math.max(left, -child.getWidth()));
            }
            return 0;
        }

        @Override
        public int clampViewPositionVertical(View child, int top, int dy) {
            return (trackingEdge & EDGE_BOTTOM) != 0 ? Math.min(0, Math.max(top, -child.getHeight())) : 0;
        }

        @Override
        public int getViewHorizontalDragRange(View child) {
            return edgeFlags & (EDGE_LEFT | EDGE_RIGHT);
        }

        @Override
        public int getViewVerticalDragRange(View child) {
            return edgeFlags & EDGE_BOTTOM;
        }

        @Override
        public void onViewPositionChanged(View changedView, int left, int top, int dx, int dy) {
            scrollPercent = (trackingEdge & EDGE_BOTTOM) != 0 ? Math.abs((float) top / content.getHeight())
                    : Math.abs((float) left / content.getWidth());
            if (!overThreshold && scrollPercent >= CLOSE_THRESHOLD) {
                overThreshold = true;
                for (a_2 listener : new ArrayList<>(listeners)) {
                    listener.a();
                }
            }
            if (scrollPercent >= 1 && activity != null && !activity.isFinishing()) {
                activity.finish();
                activity.overridePendingTransition(0, 0);
            }
            invalidate();
        }

        @Override
        public void onViewReleased(View releasedChild, float xvel, float yvel) {
            int width = releasedChild.getWidth();
            int height = releasedChild.getHeight();
            int left = 0;
            int top = 0;
            // Past the threshold a release closes even when flung back toward the edge; the
            // library closes only on a forward fling, or on a release with no speed past the
            // threshold.
            boolean close = scrollPercent > CLOSE_THRESHOLD;
            if ((trackingEdge & EDGE_LEFT) != 0) {
                left = close || xvel > 0 ? width : 0;
            } else if ((trackingEdge & EDGE_RIGHT) != 0) {
                left = close || xvel < 0 ? -width : 0;
            } else if ((trackingEdge & EDGE_BOTTOM) != 0) {
                top = close || yvel < 0 ? -height : 0;
            }
            dragHelper.settleCapturedViewAt(left, top);
            invalidate();
        }

        @Override
        public void onViewDragStateChanged(int state) {
            for (a_2 listener : new ArrayList<>(listeners)) {
                listener.a(state, scrollPercent);
            }
        }
    }
}
