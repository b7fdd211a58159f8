/*
 * Mutable serializable group of radio and program entries: an int type, a list of entries, one
 * hotspot entry kept apart from the list, an int title type and a title string.
 */
package com.netease.cloudmusic.meta;

import com.netease.cloudmusic.meta.virtual.RadioAndPrgSpotEntry;
import java.io.Serializable;
import java.util.List;

public class NewRadioAndProgramGroup implements Serializable {
    private static final long serialVersionUID = 1L;

    private int type;
    /**
     * The setter keeps the caller's list itself; null until set, and nothing puts the hotspot
     * entry into it or checks that it is there.
     */
    private List<RadioAndPrgSpotEntry> radioAndProgramSpotList;
    private RadioAndPrgSpotEntry hotspotEntry;
    /**
     * Read and written only through the accessors; the class checks no value of either int.
     */
    private int titleType;
    private String title;

    public int getType() {
        return type;
    }

    public List<RadioAndPrgSpotEntry> getRadioAndProgramSpotList() {
        return radioAndProgramSpotList;
    }

    public RadioAndPrgSpotEntry getHotspotEntry() {
        return hotspotEntry;
    }

    public int getTitleType() {
        return titleType;
    }

    public String getTitle() {
        return title;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setRadioAndProgramSpotList(List<RadioAndPrgSpotEntry> radioAndProgramSpotList) {
        this.radioAndProgramSpotList = radioAndProgramSpotList;
    }

    public void setHotspotEntry(RadioAndPrgSpotEntry hotspotEntry) {
        this.hotspotEntry = hotspotEntry;
    }

    public void setTitleType(int titleType) {
        this.titleType = titleType;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
