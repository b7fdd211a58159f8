package com.tflip;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ListAdapter;

/**
 * Stand-in for the flip view library's view: it shows one page of an adapter at a time and turns to another page
 * either at once (a(page)) or with a flip, the page turning about its middle (b(page)). The flip listener hears of
 * each page shown; user flipping can be switched off; a(boolean) picks a vertical (true) or horizontal flip.
 */
public class FlipView extends FrameLayout {
    /** Hears of the page that a flip ended on. */
    public interface a_2 {
        void a(FlipView view, int position, long id);
    }

    /** Hears of a flip past the first or last page. */
    public interface b_2 {
        void a(FlipView view, com.tflip.b_2 overFlipMode, boolean overFlippingPrevious, float overFlipDistance, float flipDistancePerPage);
    }

    private static final long FLIP_MILLIS = 300;

    private ListAdapter adapter;
    private a_2 flipListener;
    private b_2 overFlipListener;
    private com.tflip.b_2 overFlipMode = com.tflip.b_2.GLOW;
    private boolean flippingEnabled = true;
    private boolean vertical = true;
    private int currentPage = -1;
    private View currentView;

    private final DataSetObserver observer = new DataSetObserver() {
        @Override
        public void onChanged() {
            showPage(Math.max(0, Math.min(currentPage, adapter.getCount() - 1)));
        }
    };

    public FlipView(Context context) {
        super(context);
    }

    public FlipView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAdapter(ListAdapter adapter) {
        if (this.adapter != null) {
            this.adapter.unregisterDataSetObserver(observer);
        }
        this.adapter = adapter;
        currentPage = -1;
        if (adapter != null) {
            adapter.registerDataSetObserver(observer);
            if (adapter.getCount() > 0) {
                showPage(0);
            }
        }
    }

    public ListAdapter getAdapter() {
        return adapter;
    }

    public int getCurrentPage() {
        return currentPage;
    }

    public void setOnFlipListener(a_2 listener) {
        flipListener = listener;
    }

    public void setOnOverFlipListener(b_2 listener) {
        overFlipListener = listener;
    }

    public void setOverFlipMode(com.tflip.b_2 mode) {
        overFlipMode = mode;
    }

    public void setmIsFlippingEnabled(boolean enabled) {
        flippingEnabled = enabled;
    }

    public boolean isFlippingEnabled() {
        return flippingEnabled;
    }

    public void a(boolean vertical) {
        this.vertical = vertical;
    }

    /** Shows the page at once. */
    public void a(int page) {
        if (adapter != null && page >= 0 && page < adapter.getCount()) {
            showPage(page);
            notifyFlip();
        }
    }

    /** Flips to the page: the old page turns away, the new one turns in. */
    public void b(final int page) {
        if (adapter == null || page < 0 || page >= adapter.getCount() || page == currentPage) {
            return;
        }
        if (currentView == null) {
            a(page);
            return;
        }
        final String property = vertical ? "rotationX" : "rotationY";
        final float direction = page > currentPage ? 1 : -1;
        ObjectAnimator out = ObjectAnimator.ofFloat(currentView, property, 0, 90 * direction);
        out.setDuration(FLIP_MILLIS / 2);
        out.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                showPage(page);
                ObjectAnimator in = ObjectAnimator.ofFloat(currentView, property, -90 * direction, 0);
                in.setDuration(FLIP_MILLIS / 2);
                in.start();
                notifyFlip();
            }
        });
        out.start();
    }

    private void showPage(int page) {
        if (adapter == null || page < 0 || page >= adapter.getCount()) {
            return;
        }
        View view = adapter.getView(page, page == currentPage ? currentView : null, this);
        if (view != currentView) {
            removeAllViews();
            addView(view);
            currentView = view;
        }
        currentView.setRotationX(0);
        currentView.setRotationY(0);
        currentPage = page;
    }

    private void notifyFlip() {
        if (flipListener != null) {
            flipListener.a(this, currentPage, adapter.getItemId(currentPage));
        }
    }
}
