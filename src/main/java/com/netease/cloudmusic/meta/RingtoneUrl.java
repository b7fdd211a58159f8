/*
 * Holds a ringtone url and a type code. Both have setters but no getters.
 */
package com.netease.cloudmusic.meta;

import java.io.Serializable;

public class RingtoneUrl implements Serializable {
    private static final long serialVersionUID = 1L;

    private String url;
    private int type;

    public void setUrl(String url) {
        this.url = url;
    }

    public void setType(int type) {
        this.type = type;
    }
}
