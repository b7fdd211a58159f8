/*
 * Serializable holder of an account's int type and long id, both set through setters; only type
 * has a getter here.
 */
package com.netease.cloudmusic.meta;

import java.io.Serializable;

public class Account implements Serializable {
    private static final long serialVersionUID = 1L;

    private int type;
    private long id;

    public int getType() {
        return type;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setType(int type) {
        this.type = type;
    }
}
