/*
 * Holds a radio category's id, name, picture url and a type code, built empty or with the
 * four-argument constructor.
 */
package com.netease.cloudmusic.meta;

import java.io.Serializable;

public class RadioCategory implements Serializable {
    private static final long serialVersionUID = 1L;

    private long id;
    private String picUrl;
    private String name;
    /**
     * Set only by the four-argument constructor and has no getter. It cannot be read or changed
     * afterwards from outside the class.
     */
    private int type;

    public RadioCategory() {
    }

    /**
     * Takes its arguments in the order name, id, type, picUrl, which differs from the field order.
     */
    public RadioCategory(String name, long id, int type, String picUrl) {
        this.name = name;
        this.id = id;
        this.type = type;
        this.picUrl = picUrl;
    }

    public long getId() {
        return id;
    }

    public String getPicUrl() {
        return picUrl;
    }

    public String getName() {
        return name;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setPicUrl(String picUrl) {
        this.picUrl = picUrl;
    }

    public void setName(String name) {
        this.name = name;
    }
}
