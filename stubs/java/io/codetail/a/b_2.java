package io.codetail.a;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.animation.Interpolator;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the circular-reveal library's animator, on the platform's circular reveal: a circle about (cx, cy)
 * growing or shrinking between two radii clips the view. a() starts it, c() gives the same reveal backwards.
 */
public class b_2 {
    /** Hears of the animation's start (a), end (b), cancel (c) and repeat (d). */
    public interface a_2 {
        void a();

        void b();

        void c();

        void d();
    }

    /** A listener that hears only of what it overrides. */
    public abstract static class b_3 implements a_2 {
        @Override
        public void a() {
        }

        @Override
        public void b() {
        }

        @Override
        public void c() {
        }

        @Override
        public void d() {
        }
    }

    private final View view;
    private final int centerX;
    private final int centerY;
    private final float startRadius;
    private final float endRadius;
    private final List<a_2> listeners = new ArrayList<>();
    private Interpolator interpolator;
    private long duration = 300;

    b_2(View view, int centerX, int centerY, float startRadius, float endRadius) {
        this.view = view;
        this.centerX = centerX;
        this.centerY = centerY;
        this.startRadius = startRadius;
        this.endRadius = endRadius;
    }

    public void a(Interpolator interpolator) {
        this.interpolator = interpolator;
    }

    public void a(int duration) {
        this.duration = duration;
    }

    public void a(a_2 listener) {
        listeners.add(listener);
    }

    /** The same reveal run backwards, with the same timing (its listeners are its own). */
    public b_2 c() {
        b_2 reverse = new b_2(view, centerX, centerY, endRadius, startRadius);
        reverse.interpolator = interpolator;
        reverse.duration = duration;
        return reverse;
    }

    public void a() {
        Animator animator = ViewAnimationUtils.createCircularReveal(view, centerX, centerY, startRadius, endRadius);
        animator.setDuration(duration);
        if (interpolator != null) {
            animator.setInterpolator(interpolator);
        }
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                for (a_2 listener : new ArrayList<>(listeners)) {
                    listener.a();
                }
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                for (a_2 listener : new ArrayList<>(listeners)) {
                    listener.b();
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                for (a_2 listener : new ArrayList<>(listeners)) {
                    listener.c();
                }
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
                for (a_2 listener : new ArrayList<>(listeners)) {
                    listener.d();
                }
            }
        });
        animator.start();
    }
}
