/*
 * Forwards touches that fall in a band around a child icon view (id mvIcon) to that icon, so the
 * icon can be clicked without an exact hit. onLayout finds the icon once and records its offset
 * inside this container. onTouchEvent uses that offset as a hit box on ACTION_DOWN, remembers the
 * down point, and later sends the matching UP or CANCEL to the icon.
 */
package com.netease.cloudmusic.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import com.netease.cloudmusic.coolpad.R;
import com.netease.cloudmusic.utils.NeteaseMusicUtils;

public class MusicItemContainer extends LinearLayout {
    private View iconView;
    private float touchDownX;
    private float touchDownY;
    /**
     * Icon's left and top offsets in this container's coordinates, refreshed on every layout; both
     * are 0 while no icon is found.
     */
    private int[] iconPosition = new int[2];

    public MusicItemContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);

        // The lookup runs until an icon is found; after that the cached view is reused.
        if (iconView == null) {
            iconView = findViewById(R.id.mvIcon);
        }
        if (iconView != null) {
            iconPosition[0] = computeLeftOffset(iconView);
            iconPosition[1] = computeTopOffset(iconView);
        } else {
            iconPosition[0] = 0;
            iconPosition[1] = 0;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Events are forwarded only while the icon could react to a click; otherwise the container
        // handles the event itself.
        if (iconView != null && iconView.isClickable() && iconView.isEnabled() && iconView.getVisibility() == View.VISIBLE) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                // Hit box: x within the icon's horizontal span, and y from 0 to the icon's top
                // offset plus this container's height. For example, an icon at left 40 with width
                // 48 accepts x from 40 to 88.
                if (event.getX() >= iconPosition[0] && event.getX() <= iconPosition[0] + iconView.getWidth() && event.getY() >= 0 && event.getY() <= iconPosition[1] + getHeight()) {
                    touchDownX = event.getX();
                    touchDownY = event.getY();
                    iconView.dispatchTouchEvent(event);
                    return true;
                } else {
                    // -1 marks that no gesture is being forwarded, so a later UP or CANCEL is not
                    // sent to the icon.
                    touchDownX = -1;
                    touchDownY = -1;
                }
            } else if (event.getAction() == MotionEvent.ACTION_UP) {
                if (touchDownX != -1 && touchDownY != -1) {
                    // An UP within 10 dp of the down point on both axes is forwarded as a real
                    // release, which lets the icon treat it as a click.
                    if (Math.abs(touchDownX - event.getX()) <= NeteaseMusicUtils.dpToPx(10) && Math.abs(touchDownY - event.getY()) <= NeteaseMusicUtils.dpToPx(10)) {
                        touchDownX = -1;
                        touchDownY = -1;
                        iconView.dispatchTouchEvent(event);
                        return true;
                    } else {
                        // A longer move turns the UP into CANCEL, so the icon leaves its pressed
                        // state without clicking.
                        event.setAction(MotionEvent.ACTION_CANCEL);
                        iconView.dispatchTouchEvent(event);
                        return true;
                    }
                }
            } else if (event.getAction() == MotionEvent.ACTION_CANCEL) {
                if (touchDownX != -1 && touchDownY != -1) {
                    iconView.dispatchTouchEvent(event);
                }
                touchDownX = -1;
                touchDownY = -1;
            }
        }
        return super.onTouchEvent(event);
    }

    /**
     * Adds getLeft up the parent chain until it reaches the direct child of this container, which
     * gives the x offset relative to this container. The view must be a descendant of this
     * container.
     */
    private int computeLeftOffset(View v) {
        if (v.getParent() != this) {
            return v.getLeft() + computeLeftOffset((View) (v.getParent()));
        } else {
            return v.getLeft();
        }
    }

    private int computeTopOffset(View v) {
        if (v.getParent() != this) {
            return v.getTop() + computeTopOffset((View) (v.getParent()));
        } else {
            return v.getTop();
        }
    }
}
