/*
 * Holds a concert entry as shown in lists: an id, a link, a name, a cover and a display time, each
 * with a getter and a setter.
 */
package com.netease.cloudmusic.meta;

import java.io.Serializable;

public class GenericConcert implements Serializable {
    private static final long serialVersionUID = 1L;

    private long id;
    private String url;
    private String name;
    private String cover;
    /**
     * The time is kept as ready-made text rather than a number, so it is shown as given and is not
     * parsed or reformatted here.
     */
    private String formatTime;

    public long getId() {
        return id;
    }

    public String getUrl() {
        return url;
    }

    public String getName() {
        return name;
    }

    public String getCover() {
        return cover;
    }

    public String getFormatTime() {
        return formatTime;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setCover(String cover) {
        this.cover = cover;
    }

    public void setFormatTime(String formatTime) {
        this.formatTime = formatTime;
    }
}
