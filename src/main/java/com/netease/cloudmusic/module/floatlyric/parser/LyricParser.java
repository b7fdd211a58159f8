package com.netease.cloudmusic.module.floatlyric.parser;

import com.netease.cloudmusic.meta.KaraokLine;
import com.netease.cloudmusic.meta.KaraokLyric;
import com.netease.cloudmusic.meta.KaraokWord;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Parses word-timed (karaoke) lyrics. Each line reads "[start,duration](offset,length)word..."
 * with times in ms; the offset of a word counts from the start of its line, and becomes the
 * word's pause (suspend) after the word before it.
 */
public class LyricParser {

    private static final Pattern LINE = Pattern.compile("^\\[(\\d+),(\\d+)\\](.*)$");
    private static final Pattern WORD = Pattern.compile("\\((\\d+),(\\d+)\\)([^(]*)");

    public static KaraokLyric parseLyric(String text) {
        KaraokLyric lyric = new KaraokLyric();
        if (text == null) {
            return lyric;
        }
        ArrayList<KaraokLine> lines = lyric.getSortlines();
        int sortNo = 0;
        for (String raw : text.split("\\r?\\n")) {
            Matcher line = LINE.matcher(raw.trim());
            if (!line.matches()) {
                continue;
            }
            int start = Integer.parseInt(line.group(1));
            int duration = Integer.parseInt(line.group(2));
            List<KaraokWord> words = new ArrayList<KaraokWord>();
            StringBuilder content = new StringBuilder();
            Matcher word = WORD.matcher(line.group(3));
            long previousEnd = 0;
            while (word.find()) {
                long offset = Long.parseLong(word.group(1));
                long length = Long.parseLong(word.group(2));
                // a word waits from the end of the one before it
                words.add(new KaraokWord(word.group(3), Math.max(0, offset - previousEnd), length));
                previousEnd = Math.max(previousEnd, offset + length);
                content.append(word.group(3));
            }
            if (words.isEmpty()) {
                continue;
            }
            KaraokLine karaokLine = new KaraokLine(sortNo++, start, start + duration, content.toString());
            karaokLine.setWords(words);
            lines.add(karaokLine);
        }
        Collections.sort(lines);
        return lyric;
    }
}
