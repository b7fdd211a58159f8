/*
 * Mutable holder for one group of recommendation grid entries: a title type, an int view type, the
 * entry list and an int innerPosition, each read and written through plain accessors.
 */
package com.netease.cloudmusic.meta;

import com.netease.cloudmusic.meta.virtual.MainPagerRcmdGridEntry;
import java.io.Serializable;
import java.util.List;
import com.netease.cloudmusic.fragment.MainPagerRcmdFragment.MainRcmdType;

public class MainPagerRcmdEntryGroup implements Serializable {
    private static final long serialVersionUID = 1L;

    private MainRcmdType titleType;
    private int viewType;
    /**
     * Stored by reference: the setter keeps the caller's list itself, so later changes to it show
     * here, and the getter returns null until the setter runs.
     */
    private List<MainPagerRcmdGridEntry> mainPagerRcmdEntryList;
    private int innerPosition;

    public MainRcmdType getTitleType() {
        return titleType;
    }

    public int getViewType() {
        return viewType;
    }

    public List<MainPagerRcmdGridEntry> getMainPagerRcmdEntryList() {
        return mainPagerRcmdEntryList;
    }

    public void setMainPagerRcmdEntryList(List<MainPagerRcmdGridEntry> mainPagerRcmdEntryList) {
        this.mainPagerRcmdEntryList = mainPagerRcmdEntryList;
    }

    public void setViewType(int viewType) {
        this.viewType = viewType;
    }

    public int getInnerPosition() {
        return innerPosition;
    }

    public void setTitleType(MainRcmdType titleType) {
        this.titleType = titleType;
    }

    public void setInnerPosition(int innerPosition) {
        this.innerPosition = innerPosition;
    }
}
