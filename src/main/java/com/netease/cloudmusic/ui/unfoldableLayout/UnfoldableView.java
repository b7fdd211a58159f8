/*
 * Animates a details view from a cover's on-screen rectangle to fill this layout and back, by
 * setting scale and translation on the details view rather than laying it out again. The state
 * moves FOLDED, UNFOLDING, UNFOLDED, FOLDING_BACK and back to FOLDED; unfold and foldBack only
 * start from the settled states, and the animator's end callback settles the state and tells the
 * listener. While a fold runs, the optional shading is drawn over the moving details and touches
 * are held by this layout.
 */
package com.netease.cloudmusic.ui.unfoldableLayout;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.FrameLayout;

/**
 * Opens a small cover out into a full details page: the details grow from the cover's place,
 * unfolding from its middle, and fold back into it. The listener hears each stage; with gestures
 * on, a tap on the open page folds it back.
 */
public class UnfoldableView extends FrameLayout {

    public interface FoldingListener {
        void onUnfolding(UnfoldableView unfoldableView);

        void onUnfolded(UnfoldableView unfoldableView);

        void onFoldingBack(UnfoldableView unfoldableView);

        void onFoldedBack(UnfoldableView unfoldableView);
    }

    private static final int FOLDED = 0;
    private static final int UNFOLDING = 1;
    private static final int UNFOLDED = 2;
    private static final int FOLDING_BACK = 3;

    private final Rect coverRect = new Rect();
    private final Rect selfRect = new Rect();
    private final Rect shadingRect = new Rect();
    private BitmapFoldShading foldShading;
    private FoldingListener listener;
    private boolean gesturesEnabled = true;
    private int state = FOLDED;
    private float foldAmount;
    private View detailsView;
    private ValueAnimator animator;

    public UnfoldableView(Context context) {
        super(context);
    }

    public UnfoldableView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setFoldShading(BitmapFoldShading foldShading) {
        this.foldShading = foldShading;
    }

    public void setOnFoldingListener(FoldingListener listener) {
        this.listener = listener;
    }

    public void setGesturesEnabled(boolean enabled) {
        gesturesEnabled = enabled;
    }

    public boolean isUnfolding() {
        return state == UNFOLDING;
    }

    public boolean isUnfolded() {
        return state == UNFOLDED;
    }

    public boolean isFoldingBack() {
        return state == FOLDING_BACK;
    }

    /** Moves details into this view and unfolds it from where cover is on screen. */
    public void unfold(View cover, View details) {
        if (state != FOLDED) {
            return;
        }
        // A view can have only one parent, so details is detached from another layout before being
        // added here.
        if (details.getParent() != this) {
            if (details.getParent() instanceof ViewGroup) {
                ((ViewGroup) details.getParent()).removeView(details);
            }
            addView(details, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        }
        detailsView = details;
        details.setVisibility(VISIBLE);
        setVisibility(VISIBLE);
        cover.getGlobalVisibleRect(coverRect);
        getGlobalVisibleRect(selfRect);
        // Example: a cover at global (100, 400) and this view at (0, 75) give coverRect (100, 325)
        // in this view's coordinates.
        coverRect.offset(-selfRect.left, -selfRect.top);
        state = UNFOLDING;
        if (listener != null) {
            listener.onUnfolding(this);
        }
        animateTo(1f);
    }

    public void foldBack() {
        if (state != UNFOLDED) {
            return;
        }
        state = FOLDING_BACK;
        if (listener != null) {
            listener.onFoldingBack(this);
        }
        animateTo(0f);
    }

    private void animateTo(final float target) {
        if (animator != null) {
            animator.cancel();
        }
        // Starts from the current foldAmount, so the animation continues from where the details
        // are shown.
        animator = ValueAnimator.ofFloat(foldAmount, target);
        animator.setDuration(600);
        animator.setInterpolator(new AccelerateDecelerateInterpolator());
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                applyFold((Float) animation.getAnimatedValue());
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // The last update may stop short of the target, so the end value is applied
                // exactly before the state settles.
                applyFold(target);
                if (target >= 1f) {
                    state = UNFOLDED;
                    if (listener != null) {
                        listener.onUnfolded(UnfoldableView.this);
                    }
                } else {
                    state = FOLDED;
                    if (detailsView != null) {
                        // Only the details are hidden after folding back; this layout itself stays
                        // visible.
                        detailsView.setVisibility(INVISIBLE);
                    }
                    if (listener != null) {
                        listener.onFoldedBack(UnfoldableView.this);
                    }
                }
            }
        });
        animator.start();
    }

    /** 0 shows the details squeezed into the cover's place, 1 over this whole view. */
    private void applyFold(float amount) {
        foldAmount = amount;
        // The amount is stored even when nothing can be scaled yet, so the shading reads the
        // current value.
        if (detailsView == null || getWidth() == 0 || getHeight() == 0) {
            return;
        }
        float scaleX = coverRect.width() / (float) getWidth();
        float scaleY = coverRect.height() / (float) getHeight();
        // Pivot at the top-left, so the translation alone puts the details' corner on the cover's
        // corner.
        detailsView.setPivotX(0);
        detailsView.setPivotY(0);
        detailsView.setScaleX(scaleX + (1 - scaleX) * amount);
        // the page opens from the middle of the cover: its height grows fastest
        detailsView.setScaleY((scaleY + (1 - scaleY) * amount) * Math.max(0.05f, Math.min(1f, amount * 2)));
        detailsView.setTranslationX(coverRect.left * (1 - amount));
        // Example, view 1080x1920, cover 270x480 at (100, 325): at 0 scaleX is 0.25, scaleY 0.25 ×
        // 0.05 = 0.0125 and the translation (100, 565), a thin strip across the cover's middle; at
        // 0.5 scaleY is 0.625 and translationY 162.5; at 1 both scales are 1 and both translations
        // 0.
        detailsView.setTranslationY(coverRect.top * (1 - amount) + coverRect.height() / 2f * Math.max(0, 1 - amount * 2));
        invalidate();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (foldShading != null && detailsView != null && (state == UNFOLDING || state == FOLDING_BACK)) {
            // getX and getY include the translation, and with the pivot at 0 width times scale
            // gives the drawn size.
            shadingRect.set((int) detailsView.getX(), (int) detailsView.getY(),
                    (int) (detailsView.getX() + detailsView.getWidth() * detailsView.getScaleX()),
                    (int) (detailsView.getY() + detailsView.getHeight() * detailsView.getScaleY()));
            foldShading.draw(canvas, shadingRect, foldAmount);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // While a fold runs, touches go to this layout instead of the details' children.
        return state == UNFOLDING || state == FOLDING_BACK || super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // When open, a release that no child of the details consumes folds the page back.
        if (gesturesEnabled && state == UNFOLDED && event.getActionMasked() == MotionEvent.ACTION_UP) {
            foldBack();
            return true;
        }
        // Any state but FOLDED consumes the touch, so it doesn't fall through to the views behind.
        return state != FOLDED || super.onTouchEvent(event);
    }
}
