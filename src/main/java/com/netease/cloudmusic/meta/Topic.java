/*
 * Holds a topic's id, name, cover url, a count and the time of its last update. Each is read and
 * written through a plain accessor that does no checks.
 */
package com.netease.cloudmusic.meta;

import java.io.Serializable;

public class Topic implements Serializable {
    private static final long serialVersionUID = 1L;

    private long id;
    /**
     * An int count set from outside. Nothing in this class keeps it in step with any list.
     */
    private int topicCount;
    private String coverUrl;
    private String name;
    /**
     * A long time value whose unit is not fixed here. Compare it only with values from the same
     * source.
     */
    private long lastUpdateTime;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public int getTopicCount() {
        return topicCount;
    }

    public String getCoverUrl() {
        return coverUrl;
    }

    public String getName() {
        return name;
    }

    public long getLastUpdateTime() {
        return lastUpdateTime;
    }

    public void setTopicCount(int topicCount) {
        this.topicCount = topicCount;
    }

    public void setCoverUrl(String coverUrl) {
        this.coverUrl = coverUrl;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setLastUpdateTime(long lastUpdateTime) {
        this.lastUpdateTime = lastUpdateTime;
    }
}
