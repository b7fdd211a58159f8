package com.netease.cloudmusic.meta.virtual;

import java.io.Serializable;
import java.util.List;

/**
 * The settings of the hint that cheers the user on to share: whether it is on (isOpen not 0), how
 * often it may show a month (totalNum), in runs of how many (continuousNum) with how many days
 * between runs (gapDays), and the texts of its two characters.
 */
public class ShareExciteInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    public int isOpen;
    public int totalNum;
    public int continuousNum;
    public int gapDays;
    public List<String> encourageTextDuoduo;
    public List<String> encourageTextXixi;
}
