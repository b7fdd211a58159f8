package com.netease.cloudmusic.module.floatlyric.parser;

import static org.junit.Assert.assertEquals;

import com.netease.cloudmusic.meta.KaraokLine;
import com.netease.cloudmusic.meta.KaraokLyric;
import com.netease.cloudmusic.meta.KaraokWord;

import org.junit.Test;

import java.util.List;

public class LyricParserTest {

    @Test
    public void wordsWaitFromTheEndOfTheWordBefore() {
        KaraokLyric lyric = LyricParser.parseLyric(
                "[ti:x]\n[5000,2000](0,300)Hel(300,200)lo(800,400) you\n[1000,900](100,500)First");
        List<KaraokLine> lines = lyric.getSortlines();
        assertEquals(2, lines.size());
        // sorted by time
        assertEquals(1000, lines.get(0).getStartTime());
        KaraokLine line = lines.get(1);
        assertEquals(5000, line.getStartTime());
        assertEquals(7000, line.getEndTime());
        assertEquals("Hello you", line.getContent());
        List<KaraokWord> words = line.getWords();
        assertEquals(3, words.size());
        assertEquals(0, words.get(0).getSuspend());
        assertEquals(0, words.get(1).getSuspend());
        assertEquals(300, words.get(2).getSuspend());
        assertEquals(400, words.get(2).getDuration());
        assertEquals(100, lines.get(0).getWords().get(0).getSuspend());
    }

    @Test
    public void skipsLinesWithoutTimedWords() {
        assertEquals(0, LyricParser.parseLyric("[0,100]plain\nno tags").getSortlines().size());
        assertEquals(0, LyricParser.parseLyric(null).getSortlines().size());
    }
}
