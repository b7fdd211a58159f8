/*
 * Slides a floating button down when a bound list scrolls down and back up when it scrolls up,
 * comparing each scroll callback's first visible item and its top with the previous callback's.
 * Binding installs the list's scroll listener, which forwards scroll-state changes with an
 * estimated scroll offset to an optional ScrollListener and every callback to an optional extra
 * listener. The shown flag makes a repeated hide or show a no-op.
 */
package com.netease.cloudmusic.theme.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AbsListView;

/**
 * Floating action button that slides away while its list scrolls down and comes back when the
 * list scrolls up (while scrolling is enabled).
 */
public class CustomThemeIconFABImageView extends CustomThemeIconImageView {

    public interface ScrollListener {
        void onScrollStart(int scrollY);

        void onScrollStop(int scrollY);
    }

    private boolean enableScroll = true;
    private boolean shown = true;
    private int lastFirstItem;
    private int lastTop;

    public CustomThemeIconFABImageView(Context context) {
        super(context);
    }

    public CustomThemeIconFABImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void attachListView(AbsListView listView) {
        bindListView(listView, null, null);
    }

    public void bindListView(AbsListView listView, final ScrollListener scrollListener, final AbsListView.OnScrollListener extra) {
        // This becomes the list's only scroll listener, so a caller that needs its own passes it
        // as extra rather than setting it on the list.
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                if (scrollListener != null) {
                    int y = scrollY(view);
                    if (scrollState == SCROLL_STATE_IDLE) {
                        scrollListener.onScrollStop(y);
                    } else {
                        scrollListener.onScrollStart(y);
                    }
                }
                if (extra != null) {
                    extra.onScrollStateChanged(view, scrollState);
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                View first = view.getChildAt(0);
                int top = first == null ? 0 : first.getTop();
                // A move of 4 pixels or less within the same item counts as neither direction, so
                // small jitter does not toggle the button.
                if (enableScroll && first != null) {
                    boolean down = firstVisibleItem > lastFirstItem
                            || (firstVisibleItem == lastFirstItem && top < lastTop - 4);
                    boolean up = firstVisibleItem < lastFirstItem
                            || (firstVisibleItem == lastFirstItem && top > lastTop + 4);
                    if (down) {
                        hide(true);
                    } else if (up) {
                        show(true);
                    }
                }
                // The position is stored even while scrolling is disabled, so re-enabling compares
                // against where the list is now.
                lastFirstItem = firstVisibleItem;
                lastTop = top;
                if (extra != null) {
                    extra.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
                }
            }
        });
    }

    private static int scrollY(AbsListView view) {
        View first = view.getChildAt(0);
        // Assumes every row is as tall as the first visible one: position 3, height 100 and top
        // -20 give 320.
        return first == null ? 0 : view.getFirstVisiblePosition() * first.getHeight() - first.getTop();
    }

    public void setEnableScroll(boolean enable) {
        enableScroll = enable;
    }

    public void show(boolean animate) {
        move(true, animate);
    }

    public void hide(boolean animate) {
        move(false, animate);
    }

    private void move(boolean show, boolean animate) {
        // Returning when already in the wanted state keeps each scroll callback from restarting
        // the 200 ms animation.
        if (shown == show) {
            return;
        }
        shown = show;
        float y = 0;
        if (!show) {
            int bottomMargin = getLayoutParams() instanceof android.view.ViewGroup.MarginLayoutParams
                    ? ((android.view.ViewGroup.MarginLayoutParams) getLayoutParams()).bottomMargin : 0;
            // Hiding moves the button down by its height plus its bottom margin, e.g. 56 + 16 = 72
            // pixels.
            y = getHeight() + bottomMargin;
        }
        if (animate) {
            animate().translationY(y).setDuration(200).start();
        } else {
            setTranslationY(y);
        }
    }
}
