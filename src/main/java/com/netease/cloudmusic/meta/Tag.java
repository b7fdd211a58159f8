package com.netease.cloudmusic.meta;

import java.io.Serializable;

public class Tag implements Serializable {
    private static final long serialVersionUID = 1L;

    private int resourceType;
    private String name;
    private boolean hotQuality;

    public void setResourceType(int resourceType) {
        this.resourceType = resourceType;
    }

    public String getName() {
        return name;
    }

    public boolean isHotQuality() {
        return hotQuality;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setHotQuality(boolean hotQuality) {
        this.hotQuality = hotQuality;
    }
}
