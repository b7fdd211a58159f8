/*
 * Turns a horizontal drag into a disc switch: once the drag passes the touch slop, both discs
 * follow the finger through moveTo, with the hidden disc placed one width to the side opposite the
 * drag. On release, settle animates to a full width or back to 0 and, when the song changed, swaps
 * the displayed child. finishSwitch then clears the drag state and reports the end. switching
 * stays true from the start of a drag until that end, so new gestures are ignored while the disc
 * settles.
 */
package com.netease.cloudmusic.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ViewFlipper;

/**
 * The player's two discs: the current one and the next one that slides in from the side being
 * dragged towards. A drag past a third of the width switches to the neighbouring song, a shorter
 * one springs back. The listener hears the switch start, which neighbour is shown (null for the
 * current song), when to preload the neighbour's cover, and the end: result true when the disc
 * went back, false when the song changed, dragging true when the gesture was cancelled.
 */
public class PlayerDiscViewFlipper extends ViewFlipper {

    public interface OnPlayerDiscListener {
        void onSwitchStart(boolean isLeft);

        void onSwitchEnd(boolean result, boolean dragging, boolean isLeft);

        /**
         * onDiscSelected forwards to onCurrentDiscChanged and onDiscPreload to onNextDiscChanged,
         * so a listener can override either name.
         */
        default void onDiscSelected(Boolean isLeft) {
            onCurrentDiscChanged(isLeft);
        }

        default void onDiscPreload(Boolean isLeft) {
            onNextDiscChanged(isLeft);
        }

        default void onCurrentDiscChanged(Boolean isLeft) {
        }

        default void onNextDiscChanged(Boolean isLeft) {
        }
    }

    private OnPlayerDiscListener listener;
    private boolean gestureEnable = true;
    private boolean switching;
    private boolean dragging;
    private float downX;
    private float dx;
    /**
     * Remember the last side reported, so the listener hears each change once; both are reset when
     * a drag starts.
     */
    private Boolean selected;
    private Boolean preloaded;
    private final int touchSlop;

    public PlayerDiscViewFlipper(Context context) {
        this(context, null);
    }

    public PlayerDiscViewFlipper(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setOnPlayerDiscListener(OnPlayerDiscListener listener) {
        this.listener = listener;
    }

    public void setGestureEnable(boolean enable) {
        gestureEnable = enable;
    }

    public boolean isSwitching() {
        return switching;
    }

    /** The disc that is not showing, which a drag brings in. */
    public View getNextView() {
        // With two children, the hidden disc is the other index.
        return getChildAt(getDisplayedChild() == 0 ? 1 : 0);
    }

    /** A paused song's disc stops turning at once; the player starts it again when playing. */
    public void setPlaying(boolean playing) {
        if (!playing && getCurrentView() != null) {
            getCurrentView().clearAnimation();
        }
    }

    public void setDiscRunning(boolean running) {
        setPlaying(running);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (!gestureEnable || switching) {
            return false;
        }
        // The down position is recorded here because, once a move past the slop is intercepted,
        // onTouchEvent receives only the later events.
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downX = ev.getX();
            dragging = false;
        } else if (ev.getActionMasked() == MotionEvent.ACTION_MOVE && Math.abs(ev.getX() - downX) > touchSlop) {
            return true;
        }
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // With gestures off, fewer than two discs, or a disc still animating, the touch goes to
        // ViewFlipper.
        if (!gestureEnable || getChildCount() < 2 || (switching && !dragging)) {
            return super.onTouchEvent(ev);
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                return true;
            case MotionEvent.ACTION_MOVE:
                dx = ev.getX() - downX;
                // The first move past the slop starts the switch: the next disc is made visible
                // and the direction reported, where dx > 0 means a drag to the right.
                if (!dragging && Math.abs(dx) > touchSlop) {
                    dragging = true;
                    switching = true;
                    selected = null;
                    preloaded = null;
                    getNextView().setVisibility(VISIBLE);
                    if (listener != null) {
                        listener.onSwitchStart(dx > 0);
                    }
                }
                if (dragging) {
                    moveTo(dx);
                }
                return true;
            case MotionEvent.ACTION_UP:
                if (dragging) {
                    boolean isLeft = dx > 0;
                    dragging = false;
                    // A drag past a third of the width changes the song. Example: at width 900 it
                    // needs more than 300 px, and 250 springs back.
                    settle(Math.abs(dx) > getWidth() / 3f, isLeft);
                }
                return true;
            case MotionEvent.ACTION_CANCEL:
                if (dragging) {
                    // A cancelled gesture snaps back without animation and reports a return with
                    // dragging true.
                    moveTo(0);
                    finishSwitch(true, true, dx > 0);
                }
                return true;
            default:
                return true;
        }
    }

    private void moveTo(float offset) {
        // Offset 0 has no side, so no preload is reported for it.
        Boolean isLeft = offset == 0 ? null : offset > 0;
        if (isLeft != null && !isLeft.equals(preloaded)) {
            preloaded = isLeft;
            if (listener != null) {
                listener.onDiscPreload(isLeft);
            }
        }
        getCurrentView().setTranslationX(offset);
        // The next disc sits one width behind the current one, on the side the finger moves away
        // from. Example: at width 900, offset 200 puts it at -700 and offset -200 puts it at 700.
        getNextView().setTranslationX(offset + (offset > 0 ? -getWidth() : getWidth()));
        // The neighbour counts as shown once the drag passes half the width (over 450 px at width
        // 900); below that, null reports the current song.
        Boolean shown = Math.abs(offset) > getWidth() / 2f ? isLeft : null;
        // The Boolean values are compared by null checks and equals, so only a real change reaches
        // the listener.
        if (shown != selected && (shown == null || !shown.equals(selected))) {
            selected = shown;
            if (listener != null) {
                listener.onDiscSelected(shown);
            }
        }
    }

    private void settle(final boolean change, final boolean isLeft) {
        float target = change ? (isLeft ? getWidth() : -getWidth()) : 0;
        // Starts from the finger's last offset, so the 250 ms animation continues where the drag
        // stopped.
        ValueAnimator animator = ValueAnimator.ofFloat(dx, target);
        animator.setDuration(250);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                moveTo((Float) animation.getAnimatedValue());
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                if (change) {
                    View old = getCurrentView();
                    // Swapping the displayed child makes the neighbour current; both translations
                    // are reset so the discs sit in place for the next drag.
                    setDisplayedChild(getDisplayedChild() == 0 ? 1 : 0);
                    old.setTranslationX(0);
                    getCurrentView().setTranslationX(0);
                }
                // result is true when the disc went back and false when it changed.
                finishSwitch(!change, false, isLeft);
            }
        });
        animator.start();
    }

    private void finishSwitch(boolean result, boolean wasDragging, boolean isLeft) {
        switching = false;
        dragging = false;
        dx = 0;
        if (listener != null) {
            listener.onSwitchEnd(result, wasDragging, isLeft);
        }
    }
}
