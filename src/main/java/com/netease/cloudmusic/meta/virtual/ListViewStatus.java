package com.netease.cloudmusic.meta.virtual;

import android.view.View;
import android.widget.ListView;

import com.netease.cloudmusic.meta.PageValue;

import java.io.Serializable;

/**
 * Where a paged list stands: the offset of the next page (or, for lists paged by time, the time
 * of the last item), the page size, what the last answer said about more pages, and the scroll
 * position kept while the list shows something else.
 */
public class ListViewStatus implements Serializable {
    private static final long serialVersionUID = 1L;

    public int offset;
    public long time;
    public int limit;
    public final PageValue hasMore = new PageValue();
    private final long initialTime;
    private final int initialOffset;
    private final boolean initialHasMore;
    private int savedPosition;
    private int savedTop;

    public ListViewStatus(int offset, int limit, boolean hasMore) {
        this(offset, 0, limit, hasMore);
    }

    public ListViewStatus(long time, int limit, boolean hasMore) {
        this(0, time, limit, hasMore);
    }

    private ListViewStatus(int offset, long time, int limit, boolean hasMore) {
        this.offset = initialOffset = offset;
        this.time = initialTime = time;
        this.limit = limit;
        this.hasMore.setHasMore(initialHasMore = hasMore);
    }

    public void increasePageOffset() {
        offset += limit;
    }

    /**
     * Back to the first page.
     */
    public void clearState() {
        offset = initialOffset;
        time = initialTime;
        hasMore.reset();
        hasMore.setHasMore(initialHasMore);
        savedPosition = 0;
        savedTop = 0;
    }

    public void savePosition(ListView listView) {
        savedPosition = listView.getFirstVisiblePosition();
        View first = listView.getChildAt(0);
        savedTop = first != null ? first.getTop() : 0;
    }

    public void loadPosition(ListView listView) {
        listView.setSelectionFromTop(savedPosition, savedTop);
    }
}
