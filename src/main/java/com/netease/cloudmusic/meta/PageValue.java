package com.netease.cloudmusic.meta;

import java.io.Serializable;

/**
 * Paging state that a list request fills in and the next request reads: whether more is left,
 * the cursor (longValue or intValue) and what else the answer carries for the caller.
 */
public class PageValue implements Serializable {
    private static final long serialVersionUID = 1L;

    private boolean hasMore;
    private long longValue;
    private int intValue;
    private Object object;
    private String entry;

    public boolean isHasMore() {
        return hasMore;
    }

    public void setHasMore(boolean hasMore) {
        this.hasMore = hasMore;
    }

    public long getLongValue() {
        return longValue;
    }

    public void setLongValue(long longValue) {
        this.longValue = longValue;
    }

    public int getIntValue() {
        return intValue;
    }

    public void setIntValue(int intValue) {
        this.intValue = intValue;
    }

    public Object getObject() {
        return object;
    }

    public void setObject(Object object) {
        this.object = object;
    }

    public String getEntry() {
        return entry;
    }

    public void setEntry(String entry) {
        this.entry = entry;
    }

    /**
     * Back to the first page.
     */
    public void reset() {
        hasMore = false;
        longValue = 0;
        intValue = 0;
        object = null;
        entry = null;
    }
}
