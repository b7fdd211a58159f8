/*
 * Holds a tag's name, resource type and hotQuality flag. Equality and hashing use only name and
 * resource type, which lets Tags serve as keys in hash sets and maps.
 */
package com.netease.cloudmusic.meta;

import java.io.Serializable;

public class Tag implements Serializable {
    private static final long serialVersionUID = 1L;

    private int resourceType;
    private String name;
    /**
     * Not part of equals or hashCode, so changing it leaves a Tag where it was inside a HashSet.
     */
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

    /**
     * Tags are the same when name and resource type match.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Tag)) {
            return false;
        }
        Tag other = (Tag) o;
        // Two null names match each other. For example, a type 1 tag with a null name equals
        // another type 1 tag with a null name.
        return resourceType == other.resourceType && (name == null ? other.name == null : name.equals(other.name));
    }

    @Override
    public int hashCode() {
        // Agrees with equals. For example, resourceType 2 with a null name gives 31 * 2 + 0 = 62.
        // Changing name or resourceType after a tag is put into a hash set makes the tag
        // impossible to find there.
        return 31 * resourceType + (name != null ? name.hashCode() : 0);
    }
}
