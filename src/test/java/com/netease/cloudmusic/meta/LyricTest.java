package com.netease.cloudmusic.meta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = com.netease.cloudmusic.CoreTestApp.class)
public class LyricTest {
    @SuppressWarnings("unchecked")
    private static List<CommonLyricLine> sentences(HashMap<String, Object> parsed) {
        return (List<CommonLyricLine>) parsed.get("sentences");
    }

    @Test
    public void timedLinesAreSortedRepeatedAndEndWhereTheNextStarts() {
        HashMap<String, Object> parsed = Lyric.parseLrc(
                "[ti:Song]\n[offset:-250]\n[00:05.5]second\n[00:01.00][00:10.123]chorus\n", 1L, false);
        List<CommonLyricLine> lines = sentences(parsed);
        assertEquals(3, lines.size());
        assertEquals("chorus", lines.get(0).getContent());
        assertEquals(1000, lines.get(0).getStartTime());
        assertEquals(5500, lines.get(0).getEndTime());
        assertEquals(10123, lines.get(2).getStartTime());
        assertEquals(-250L, parsed.get("offset"));
        assertFalse((Boolean) parsed.get("isUnscroll"));
        assertEquals(1, CommonLyric.getNowSentenceIndex(6000, lines));
        assertEquals(2, CommonLyric.getNowSentenceIndex(999999, lines));
        assertEquals(-1, CommonLyric.getNowSentenceIndex(500, lines));
    }

    @Test
    public void textWithoutTimeTagsCannotScroll() {
        HashMap<String, Object> parsed = Lyric.parseLrc("first\nsecond", 1L, false);
        assertTrue((Boolean) parsed.get("isUnscroll"));
        assertEquals(2, sentences(parsed).size());
    }

    @Test
    public void translationJoinsTheLineOfTheSameTime() {
        List<CommonLyricLine> lyric = sentences(Lyric.parseLrc("[00:01]a\n[00:02]b\n[00:03]c", 1L, false));
        ArrayList<CommonLyricLine> translation = new ArrayList<CommonLyricLine>(
                sentences(Lyric.parseLrc("[00:02]B\n[00:03]C", 1L, false)));
        CommonLyric.mergeLyricAndTransLyric(lyric, translation);
        assertEquals(null, lyric.get(0).getTranslateContent());
        assertEquals("B", lyric.get(1).getTranslateContent());
        assertEquals("C", lyric.get(2).getTranslateContent());
    }
}
