/*
 * Runs a circular show or hide effect on a view. RevealAnimator picks a center, either the view's
 * middle or an anchor view's center clamped into the view, and a radius that reaches past the
 * farthest corner. It then passes the view, the center and both radii to io.codetail.a.e_2.a. Show
 * mode starts at radius 0 and hide mode ends at 0, and start fills in the other radius. The view
 * is made visible first, and the registered listener leaves it VISIBLE or GONE before calling any
 * end listener. setAnchor and setEndListener return the animator for chaining and must be called
 * before start.
 */
package com.netease.cloudmusic.utils;

import android.view.View;

public class ViewRevealUtils {

    public interface OnRevealEndListener {
        void onRevealEnd();
    }

    public static class RevealAnimator {
        private View targetView;
        private View anchorView;
        private boolean showMode;
        private OnRevealEndListener endListener;
        private Float startRadius;
        private Float endRadius;
        private int duration = 618;

        /**
         * Only one radius is fixed here; the other stays null until start computes it.
         */
        public RevealAnimator(View targetView, boolean showMode) {
            this.targetView = targetView;
            this.showMode = showMode;
            if (showMode) {
                startRadius = 0f;
            } else {
                endRadius = 0f;
            }
        }

        public RevealAnimator setAnchor(View anchorView) {
            this.anchorView = anchorView;
            return this;
        }

        public RevealAnimator setEndListener(OnRevealEndListener endListener) {
            this.endListener = endListener;
            return this;
        }

        public void start() {
            int cx;
            int cy;
            int finalRadius;
            if (anchorView != null) {
                int[] anchorPos = new int[2];
                anchorView.getLocationInWindow(anchorPos);
                int anchorCenterX = anchorPos[0] + (anchorView.getWidth() / 2);
                int anchorCenterY = anchorPos[1] + (anchorView.getHeight() / 2);
                int[] viewPos = new int[2];
                targetView.getLocationInWindow(viewPos);
                int viewPosX = viewPos[0];
                int viewPosY = viewPos[1];
                // anchor center clamped into the target view, relative to the view
                cx = Math.min(Math.max(viewPosX, anchorCenterX), viewPosX + targetView.getWidth()) - viewPosX;
                cy = Math.min(Math.max(viewPosY, anchorCenterY), viewPosY + targetView.getHeight()) - viewPosY;
                int w = targetView.getWidth();
                int h = targetView.getHeight();
                // Distance to the farther edge on each axis, then the square root truncated plus
                // 1. Example: a 200 by 150 view with the clamped center at (0, 0) gets sqrt(200² +
                // 150²) + 1 = 251.
                int maxDistX = Math.max(cx, w - cx);
                int maxDistY = Math.max(cy, h - cy);
                finalRadius = (int) Math.sqrt((maxDistX * maxDistX) + (maxDistY * maxDistY)) + 1;
            } else {
                // Without an anchor the radius is the full diagonal plus 1: a 300 by 400 view gets
                // 501.
                cx = targetView.getWidth() / 2;
                cy = targetView.getHeight() / 2;
                int w = targetView.getWidth();
                int h = targetView.getHeight();
                finalRadius = (int) Math.sqrt((w * w) + (h * h)) + 1;
            }

            // Only a null radius is filled, so a later start on the same animator reuses the first
            // computed value even if the view size changed.
            if (showMode && endRadius == null) {
                endRadius = finalRadius + 0f;
            } else if (!showMode && startRadius == null) {
                startRadius = finalRadius + 0f;
            }

            io.codetail.a.b_2 va = io.codetail.a.e_2.a(targetView, cx, cy, startRadius, endRadius);
            // Set before the effect so a view being shown is visible while the circle grows.
            targetView.setVisibility(View.VISIBLE);
            va.a(duration);
            va.a(new io.codetail.a.b_2.b_3() {
                @Override
                public void b() {
                    // Show leaves the view VISIBLE and hide leaves it GONE; then the end listener,
                    // if set, is called.
                    if (showMode) {
                        targetView.setVisibility(View.VISIBLE);
                    } else {
                        targetView.setVisibility(View.GONE);
                    }
                    if (endListener != null) {
                        endListener.onRevealEnd();
                    }
                }
            });
            va.a();
        }
    }

    public static RevealAnimator createShowAnimator(View view) {
        return new RevealAnimator(view, true);
    }

    public static RevealAnimator createHideAnimator(View view) {
        return new RevealAnimator(view, false);
    }
}
