package com.netease.cloudmusic.meta;

import com.netease.cloudmusic.utils.StringUtils;

import java.io.Serializable;

/**
 * A word of a karaoke line: it waits suspend ms after the previous word ends, then is sung for
 * duration ms.
 */
public class KaraokWord implements Serializable {
    private static final long serialVersionUID = 1L;

    private String words;
    private long suspend;
    private long duration;

    public KaraokWord(String words, long suspend, long duration) {
        this.words = words;
        this.suspend = suspend;
        this.duration = duration;
    }

    public KaraokWord(KaraokWord word) {
        this(word.words, word.suspend, word.duration);
    }

    /**
     * A pause, with nothing to sing.
     */
    public static boolean isBlankWord(KaraokWord word) {
        return word == null || StringUtils.isBlank(word.words);
    }

    public String getWords() {
        return words;
    }

    public long getSuspend() {
        return suspend;
    }

    public long getDuration() {
        return duration;
    }
}
