package com.netease.cloudmusic.meta.virtual;

import com.netease.cloudmusic.meta.Album;

import java.io.Serializable;
import java.util.List;

/**
 * A row of the new albums list: the header of this week's albums (type 0, weekInfo), the header of
 * a month (type 1, monthInfo and yearInfo), or a row of albums (type 2, albumList).
 */
public class NewAlbumsEntry implements Serializable {
    private static final long serialVersionUID = 1L;

    private int type;
    private String weekInfo;
    private String monthInfo;
    private String yearInfo;
    private List<Album> albumList;

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getWeekInfo() {
        return weekInfo;
    }

    public void setWeekInfo(String weekInfo) {
        this.weekInfo = weekInfo;
    }

    public String getMonthInfo() {
        return monthInfo;
    }

    public void setMonthInfo(String monthInfo) {
        this.monthInfo = monthInfo;
    }

    public String getYearInfo() {
        return yearInfo;
    }

    public void setYearInfo(String yearInfo) {
        this.yearInfo = yearInfo;
    }

    public List<Album> getAlbumList() {
        return albumList;
    }

    public void setAlbumList(List<Album> albumList) {
        this.albumList = albumList;
    }
}
