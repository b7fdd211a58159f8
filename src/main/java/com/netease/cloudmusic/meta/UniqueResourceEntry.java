/*
 * Describes one resource of any kind by id, type code, name, picture url and time, and carries the
 * resource itself as an untyped object. Nothing here links resourceType to the class of
 * uniqueObject, so callers must keep the two consistent themselves.
 */
package com.netease.cloudmusic.meta;

import java.io.Serializable;

public class UniqueResourceEntry implements Serializable {
    private static final long serialVersionUID = 1L;

    private long resourceId;
    private String resourcePicUrl;
    private int resourceType;
    private String resourceName;
    private long resourceTime;
    /**
     * Typed Object, so a wrong cast fails only at runtime with ClassCastException. It is
     * serialized along with the entry, so the object it holds must be Serializable too, or writing
     * throws NotSerializableException.
     */
    private Object uniqueObject;

    public long getResourceId() {
        return resourceId;
    }

    public String getResourcePicUrl() {
        return resourcePicUrl;
    }

    public int getResourceType() {
        return resourceType;
    }

    public String getResourceName() {
        return resourceName;
    }

    public long getResourceTime() {
        return resourceTime;
    }

    public Object getUniqueObject() {
        return uniqueObject;
    }

    public void setResourceId(long resourceId) {
        this.resourceId = resourceId;
    }

    public void setResourcePicUrl(String resourcePicUrl) {
        this.resourcePicUrl = resourcePicUrl;
    }

    public void setResourceType(int resourceType) {
        this.resourceType = resourceType;
    }

    public void setResourceName(String resourceName) {
        this.resourceName = resourceName;
    }

    public void setResourceTime(long resourceTime) {
        this.resourceTime = resourceTime;
    }

    public void setUniqueObject(Object uniqueObject) {
        this.uniqueObject = uniqueObject;
    }
}
