/*
 * Plain serializable holder that pairs a list of Tag objects with a category string and an int
 * view type, each set and read through its own setter and getter with no checks.
 */
package com.netease.cloudmusic.meta.virtual;

import com.netease.cloudmusic.meta.Tag;
import java.io.Serializable;
import java.util.List;

public class TagsEntry implements Serializable {
    private static final long serialVersionUID = 1L;

    private int viewType;
    /**
     * Returned as stored, so it is null until setTags is called.
     */
    private List<Tag> tags;
    private String category;

    public int getViewType() {
        return viewType;
    }

    public List<Tag> getTags() {
        return tags;
    }

    public String getCategory() {
        return category;
    }

    public void setViewType(int viewType) {
        this.viewType = viewType;
    }

    public void setTags(List<Tag> tags) {
        this.tags = tags;
    }

    public void setCategory(String category) {
        this.category = category;
    }
}
