/*
 * Holds a recommendation tag: a name, a type code and a multi flag, through plain accessors.
 */
package com.netease.cloudmusic.meta;

import java.io.Serializable;
import java.util.ArrayList;

public class RcmdTag implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * A boxed Integer, so it can be null. Unboxing a null type into an int throws
     * NullPointerException.
     */
    private Integer type;
    private boolean multi;
    private String name;

    public Integer getType() {
        return type;
    }

    public boolean isMulti() {
        return multi;
    }

    public String getName() {
        return name;
    }

    public void setType(Integer type) {
        this.type = type;
    }

    public void setMulti(boolean multi) {
        this.multi = multi;
    }

    public void setName(String name) {
        this.name = name;
    }
}
