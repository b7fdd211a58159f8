package com.netease.cloudmusic.meta;

import com.netease.cloudmusic.NeteaseMusicApplication;
import com.netease.cloudmusic.coolpad.R;
import com.netease.cloudmusic.utils.StringUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A lyric as lines in time order.
 */
public class Lyric<T extends LyricLine> implements Serializable {
    private static final long serialVersionUID = 1L;

    private static final Pattern TIME_TAG = Pattern.compile("\\[(\\d+):(\\d+)(?:[.:](\\d+))?\\]");
    private static final Pattern OFFSET_TAG = Pattern.compile("\\[offset:\\s*([+-]?\\d+)\\s*\\]", Pattern.CASE_INSENSITIVE);

    protected ArrayList<T> sortlines = new ArrayList<T>();

    public ArrayList<T> getSortlines() {
        return sortlines;
    }

    /**
     * Reads an LRC text. The result holds "sentences", the lines (an ArrayList of CommonLyricLine)
     * in time order, each shown until the next one starts; "offset", the [offset:ms] tag (Long, 0
     * if none), which is added to the playing time; and "isUnscroll", true for a text with no time
     * tags, whose lines can't follow the song. A line with several time tags is repeated at each;
     * other tags ([ti:], [ar:], ...) are dropped. When addUnscrollHint is set, a text with no time
     * tags starts with a line saying that it can't scroll. musicId names the song the text
     * belongs to.
     */
    public static HashMap<String, Object> parseLrc(String lrc, long musicId, boolean addUnscrollHint) {
        ArrayList<CommonLyricLine> sentences = new ArrayList<CommonLyricLine>();
        ArrayList<String> plainLines = new ArrayList<String>();
        long offset = 0;
        if (lrc != null) {
            for (String rawLine : lrc.split("\r\n|\n|\r")) {
                String line = rawLine.trim();
                Matcher offsetMatcher = OFFSET_TAG.matcher(line);
                if (offsetMatcher.find()) {
                    offset = Long.parseLong(offsetMatcher.group(1).replace("+", ""));
                    continue;
                }
                Matcher timeMatcher = TIME_TAG.matcher(line);
                ArrayList<Integer> times = new ArrayList<Integer>();
                int textStart = 0;
                while (timeMatcher.find() && timeMatcher.start() == textStart) {
                    times.add(toMillis(timeMatcher.group(1), timeMatcher.group(2), timeMatcher.group(3)));
                    textStart = timeMatcher.end();
                }
                if (times.size() > 0) {
                    String text = line.substring(textStart).trim();
                    for (int time : times) {
                        sentences.add(new CommonLyricLine(text, time, Integer.MAX_VALUE));
                    }
                } else if (line.length() > 0 && !(line.startsWith("[") && line.endsWith("]"))) {
                    plainLines.add(line);
                }
            }
        }
        boolean isUnscroll = sentences.size() == 0 && plainLines.size() > 0;
        if (isUnscroll) {
            if (addUnscrollHint) {
                sentences.add(new CommonLyricLine(NeteaseMusicApplication.getInstance().getString(R.string.lrcUnsupportScroll), 0, Integer.MAX_VALUE));
            }
            for (String text : plainLines) {
                sentences.add(new CommonLyricLine(text, 0, Integer.MAX_VALUE));
            }
        } else {
            // Stable, so lines of the same time keep the order of the text.
            Collections.sort(sentences, new Comparator<CommonLyricLine>() {
                @Override
                public int compare(CommonLyricLine l1, CommonLyricLine l2) {
                    return l1.getStartTime() < l2.getStartTime() ? -1 : (l1.getStartTime() == l2.getStartTime() ? 0 : 1);
                }
            });
            for (int i = 0; i < sentences.size() - 1; i++) {
                sentences.get(i).setEndTime(sentences.get(i + 1).getStartTime());
            }
        }
        HashMap<String, Object> result = new HashMap<String, Object>();
        result.put("sentences", sentences);
        result.put("offset", offset);
        result.put("isUnscroll", isUnscroll);
        return result;
    }

    /**
     * "01", "02", "5" gives 62500: the fraction is read as decimals of a second.
     */
    private static int toMillis(String minutes, String seconds, String fraction) {
        int millis = Integer.parseInt(minutes) * 60000 + Integer.parseInt(seconds) * 1000;
        if (StringUtils.isNotBlank(fraction)) {
            String digits = fraction.length() > 3 ? fraction.substring(0, 3) : fraction;
            int value = Integer.parseInt(digits);
            for (int i = digits.length(); i < 3; i++) {
                value *= 10;
            }
            millis += value;
        }
        return millis;
    }
}
