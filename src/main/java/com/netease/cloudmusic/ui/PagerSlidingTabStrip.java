/*
 * Builds one tab per pager page inside a horizontally scrolling LinearLayout. Each tab is the
 * adapter's TabViewProvider view when it returns one, and otherwise a centred single-line TextView
 * holding the page title. The listener added by setViewPager copies the pager's scroll position
 * and offset into fields that onDraw reads to slide the indicator between tabs, scrolls the strip
 * to follow, and forwards every event to the outside listener. setViewPager must come before
 * notifyDataSetChanged, which reads the pager's adapter and rebuilds all tabs and tabViews.
 */
package com.netease.cloudmusic.ui;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A row of tabs over a ViewPager, one per page (the adapter's own tab view when it is a
 * TabViewProvider, else its page title). The current tab is selected and underlined by the
 * indicator, which follows the pager's scrolling; tapping a tab turns the pager to it.
 */
public class PagerSlidingTabStrip extends HorizontalScrollView {

    /**
     * Lets an adapter supply its own view for a tab; returning null for a position falls back to
     * the default title TextView.
     */
    public interface TabViewProvider {
        View getTabView(int position);
    }

    /**
     * Hears taps on tabs: when a tap moves away from another tab, both deselect callbacks fire for
     * the old tab before onTabSelected fires for the new one.
     */
    public interface TabSelectedListener {
        void onTabSelected(View tab, int position);

        default void onTabUnselected(View tab, int position) {
        }

        /** The same moment as onTabUnselected, under the name that the tab screens give it. */
        default void onTabViewDeselected(View tab, int position) {
        }
    }

    /**
     * Holds the tab views in page order; its width sets the length of the divider line.
     */
    private final LinearLayout tabsContainer;
    private final Paint indicatorPaint = new Paint();
    private final Paint dividerPaint = new Paint();
    private ViewPager pager;
    private ViewPager.OnPageChangeListener pageListener;
    private TabSelectedListener tabSelectedListener;
    private ColorStateList tabTextColors;
    /**
     * Tab views indexed by page position, rebuilt together with the container so the two agree in
     * length and order.
     */
    private View[] tabViews = new View[0];
    /**
     * Page index and fraction (0 up to 1 towards the next page) from the latest onPageScrolled;
     * onDraw reads both to place the indicator.
     */
    private int currentPosition;
    private float currentOffset;
    private int indicatorHeight;
    private int tabPaddingLeftRight;
    /**
     * When true each tab gets zero width and weight 1, so the tabs share the strip equally; when
     * false tabs take their own width and the strip can scroll.
     */
    private boolean shouldExpand = true;

    public PagerSlidingTabStrip(Context context) {
        this(context, null);
    }

    public PagerSlidingTabStrip(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Fill viewport stretches the container to the strip's width, which the weighted tabs need
        // in order to share the whole width.
        setFillViewport(true);
        // A ViewGroup skips onDraw unless told otherwise, and the indicator and divider are drawn
        // there.
        setWillNotDraw(false);
        setHorizontalScrollBarEnabled(false);
        tabsContainer = new LinearLayout(context);
        tabsContainer.setOrientation(LinearLayout.HORIZONTAL);
        tabsContainer.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        addView(tabsContainer);
        // Defaults are a 2 dp indicator and 12 dp of padding on each side of a tab; a divider
        // colour of 0 means no divider is drawn.
        float density = getResources().getDisplayMetrics().density;
        indicatorHeight = (int) (2 * density);
        tabPaddingLeftRight = (int) (12 * density);
        indicatorPaint.setColor(0xFFCE3D3E);
        dividerPaint.setColor(0);
    }

    public void setViewPager(ViewPager pager) {
        this.pager = pager;
        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // The stored position and offset let onDraw interpolate the indicator; the
                // invalidate below asks for that redraw.
                currentPosition = position;
                currentOffset = positionOffset;
                scrollToTab(position, positionOffset);
                invalidate();
                if (pageListener != null) {
                    pageListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
                }
            }

            @Override
            public void onPageSelected(int position) {
                // Marks the selected tab so that a selected-state ColorStateList on the tab text
                // takes effect.
                updateSelection(position);
                if (pageListener != null) {
                    pageListener.onPageSelected(position);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                if (pageListener != null) {
                    pageListener.onPageScrollStateChanged(state);
                }
            }
        });
        // Builds the tabs for the adapter already set on the pager.
        notifyDataSetChanged();
    }

    public void notifyDataSetChanged() {
        // Tabs are rebuilt from scratch, so state set on the old tab views does not carry over.
        tabsContainer.removeAllViews();
        PagerAdapter adapter = pager.getAdapter();
        int count = adapter == null ? 0 : adapter.getCount();
        tabViews = new View[count];
        for (int i = 0; i < count; i++) {
            // A provider that returns null for this position gets the default text tab.
            View tab = adapter instanceof TabViewProvider ? ((TabViewProvider) adapter).getTabView(i) : null;
            if (tab == null) {
                TextView text = new TextView(getContext());
                text.setText(adapter.getPageTitle(i));
                text.setGravity(Gravity.CENTER);
                text.setSingleLine();
                text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
                if (tabTextColors != null) {
                    text.setTextColor(tabTextColors);
                }
                tab = text;
            }
            addTab(i, tab);
        }
        // Selection starts from the pager's current page, since no onPageSelected arrives for a
        // page that is already current.
        currentPosition = pager.getCurrentItem();
        updateSelection(currentPosition);
    }

    private void addTab(final int position, View tab) {
        tab.setFocusable(true);
        tab.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Read before setCurrentItem so the old page can be told it was deselected; the
                // length check skips an index beyond the current tabs.
                int previous = pager.getCurrentItem();
                pager.setCurrentItem(position);
                if (tabSelectedListener != null) {
                    if (previous != position && previous < tabViews.length) {
                        tabSelectedListener.onTabUnselected(tabViews[previous], previous);
                        tabSelectedListener.onTabViewDeselected(tabViews[previous], previous);
                    }
                    tabSelectedListener.onTabSelected(v, position);
                }
            }
        });
        tab.setPadding(tabPaddingLeftRight, 0, tabPaddingLeftRight, 0);
        // Layout params follow shouldExpand at build time, which is why setShouldExpand rebuilds
        // the tabs.
        LinearLayout.LayoutParams lp = shouldExpand
                ? new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1f)
                : new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
        tabsContainer.addView(tab, lp);
        tabViews[position] = tab;
    }

    private void updateSelection(int position) {
        for (int i = 0; i < tabsContainer.getChildCount(); i++) {
            tabsContainer.getChildAt(i).setSelected(i == position);
        }
    }

    private void scrollToTab(int position, float offset) {
        View tab = tabsContainer.getChildAt(position);
        if (tab != null) {
            // Centres the point that lies offset of the way across the tab. Example: tab left 300,
            // width 100, offset 0.5, strip width 500 gives 300 + 50 - 200 = 150. Negative values
            // are clamped to 0, and HorizontalScrollView clamps the far end.
            int x = tab.getLeft() + (int) (offset * tab.getWidth()) - (getWidth() - tab.getWidth()) / 2;
            scrollTo(Math.max(0, x), 0);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        View tab = tabsContainer.getChildAt(currentPosition);
        if (tab == null) {
            return;
        }
        int height = getHeight();
        // The divider is a 1 px line along the bottom, skipped while its colour is 0.
        if (dividerPaint.getColor() != 0) {
            canvas.drawRect(0, height - 1, tabsContainer.getWidth(), height, dividerPaint);
        }
        float left = tab.getLeft();
        float right = tab.getRight();
        // During a scroll the indicator's edges slide from the current tab's towards the next
        // tab's by the offset. Example: tab 0 spans 0 to 200, tab 1 spans 200 to 350, and offset
        // 0.5 gives an indicator from 100 to 275, so its width changes too.
        View next = tabsContainer.getChildAt(currentPosition + 1);
        if (next != null && currentOffset > 0) {
            left += (next.getLeft() - left) * currentOffset;
            right += (next.getRight() - right) * currentOffset;
        }
        // A height of 0 or less hides the indicator.
        if (indicatorHeight > 0) {
            canvas.drawRect(left, height - indicatorHeight, right, height, indicatorPaint);
        }
    }

    /**
     * The strip forwards every pager event to this single listener, so outside code listens here.
     */
    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        pageListener = listener;
    }

    public void setOnTabSelectedListener(TabSelectedListener listener) {
        tabSelectedListener = listener;
    }

    public void setIndicatorColor(int color) {
        indicatorPaint.setColor(color);
        invalidate();
    }

    public void setIndicatorHeight(int height) {
        indicatorHeight = height;
        invalidate();
    }

    public void setDividerColor(int color) {
        dividerPaint.setColor(color);
        invalidate();
    }

    /**
     * Applied to existing TextView tabs, provider views included, and kept for the text tabs that
     * later rebuilds create.
     */
    public void setTabTextColors(ColorStateList colors) {
        tabTextColors = colors;
        for (View tab : tabViews) {
            if (tab instanceof TextView) {
                ((TextView) tab).setTextColor(colors);
            }
        }
    }

    /**
     * Applied now to every tab and read again by addTab on later rebuilds.
     */
    public void setTabPaddingLeftRight(int padding) {
        tabPaddingLeftRight = padding;
        for (View tab : tabViews) {
            if (tab != null) {
                tab.setPadding(padding, 0, padding, 0);
            }
        }
    }

    /**
     * Rebuilds at once if a pager is attached; otherwise the value waits for setViewPager.
     */
    public void setShouldExpand(boolean shouldExpand) {
        this.shouldExpand = shouldExpand;
        if (pager != null) {
            notifyDataSetChanged();
        }
    }

    /**
     * Returns the field itself; a rebuild replaces it with a new array.
     */
    public View[] getTabView() {
        return tabViews;
    }

    /**
     * Only tabs that are TextViews can be retitled; other indices and view types are ignored.
     */
    public void setTabTitle(int index, CharSequence title) {
        if (index >= 0 && index < tabViews.length && tabViews[index] instanceof TextView) {
            ((TextView) tabViews[index]).setText(title);
        }
    }

    /**
     * Out-of-range or non-text tabs give an empty title rather than throwing.
     */
    public CharSequence getTabTitle(int index) {
        if (index >= 0 && index < tabViews.length && tabViews[index] instanceof TextView) {
            return ((TextView) tabViews[index]).getText();
        }
        return "";
    }
}
