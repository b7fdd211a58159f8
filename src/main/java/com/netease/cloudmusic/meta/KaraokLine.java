package com.netease.cloudmusic.meta;

import java.util.ArrayList;
import java.util.List;

/**
 * A line of a karaoke lyric, with its words timed one by one. Lines order by start time.
 */
public class KaraokLine extends LyricLine implements Comparable<KaraokLine> {
    private static final long serialVersionUID = 1L;

    private int sortNo;
    private List<KaraokWord> words = new ArrayList<KaraokWord>();

    public KaraokLine() {
    }

    /**
     * A probe for searching the lines by time.
     */
    public KaraokLine(int time) {
        this.startTime = time;
    }

    public KaraokLine(int sortNo, int startTime, int endTime, String content) {
        super(content, startTime, endTime);
        this.sortNo = sortNo;
    }

    @Override
    public int compareTo(KaraokLine another) {
        return startTime < another.startTime ? -1 : (startTime == another.startTime ? 0 : 1);
    }

    public int getSortNo() {
        return sortNo;
    }

    public List<KaraokWord> getWords() {
        return words;
    }

    public void setWords(List<KaraokWord> words) {
        this.words = words;
    }
}
