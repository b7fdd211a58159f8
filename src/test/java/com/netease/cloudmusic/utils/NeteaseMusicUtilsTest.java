package com.netease.cloudmusic.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.netease.cloudmusic.AppConstants;
import com.netease.cloudmusic.meta.FilePart;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.HashSet;

@RunWith(RobolectricTestRunner.class)
@Config(application = com.netease.cloudmusic.CoreTestApp.class)
public class NeteaseMusicUtilsTest {

    @Test
    public void textRules() {
        assertEquals("1023 B", NeteaseMusicUtils.formatFileSizeText(1023, true, false));
        assertEquals("1.50m", NeteaseMusicUtils.formatFileSizeText(1572864, false, true));
        assertEquals(6, NeteaseMusicUtils.getCharLength("ab中文"));
        assertTrue(NeteaseMusicUtils.isValidCellphoneNumber(" 13800138000 "));
        assertFalse(NeteaseMusicUtils.isValidCellphoneNumber("23800138000"));
        assertEquals("a_b_c", NeteaseMusicUtils.replaceSpecialChars("a/b?c"));
        assertEquals(192000, NeteaseMusicUtils.normalizeBitrate(256000));
        assertEquals(999000, NeteaseMusicUtils.normalizeBitrate(1411000));
    }

    @Test
    public void cacheFileNamesRoundTrip() {
        String name = NeteaseMusicUtils.getMatchedCacheFileName(42L, 320000, "abc");
        Object[] meta = NeteaseMusicUtils.parseCacheFileName(name);
        assertEquals(42L, meta[0]);
        assertEquals(320000, meta[1]);
        assertEquals("abc", meta[2]);
        assertNull(NeteaseMusicUtils.parseCacheFileName("cover.jpg"));
        assertTrue(AppConstants.resolvePath("a.mp3", 5, 128000).endsWith("a_5_128000.mp3"));
        assertTrue(AppConstants.resolvePath("a.mp3", 0, 0).endsWith("Music/a.mp3"));
    }

    @Test
    public void playModesAndListCaps() {
        assertEquals(NeteaseMusicUtils.PLAY_MODE_SINGLE, NeteaseMusicUtils.getNextPlayMode(2, NeteaseMusicUtils.PLAY_MODE_LIST));
        assertEquals(NeteaseMusicUtils.PLAY_MODE_RANDOM, NeteaseMusicUtils.getNextPlayMode(2, NeteaseMusicUtils.PLAY_MODE_SINGLE));
        assertEquals(NeteaseMusicUtils.PLAY_MODE_LIST, NeteaseMusicUtils.getNextPlayMode(1, NeteaseMusicUtils.PLAY_MODE_SINGLE));

        ArrayList<Integer> list = new ArrayList<Integer>();
        for (int i = 0; i < NeteaseMusicUtils.MAX_PLAY_LIST_SIZE + 10; i++) {
            list.add(i);
        }
        assertEquals(NeteaseMusicUtils.MAX_PLAY_LIST_SIZE, NeteaseMusicUtils.limitList(list).size());
        assertEquals(Integer.valueOf(0), NeteaseMusicUtils.limitList(list).get(0));
        ArrayList<Integer> sample = NeteaseMusicUtils.sampleList(list);
        assertEquals(NeteaseMusicUtils.MAX_PLAY_LIST_SIZE, new HashSet<Integer>(sample).size());
    }

    @Test
    public void preloadChunkIsCompleteOnlyFromTheStart() {
        long end = NeteaseMusicUtils.computeChunkSize(128000, 10000000L, 0);
        assertEquals(160000, end);
        assertEquals(1000, NeteaseMusicUtils.computeChunkSize(128000, 1000L, 0));
        FilePart part = new FilePart();
        part.addPart(10, end);
        assertFalse(NeteaseMusicUtils.isPartComplete(part, 128000, 10000000L));
        part.addPart(0, 10);
        assertTrue(NeteaseMusicUtils.isPartComplete(part, 128000, 10000000L));
    }
}
