package com.netease.cloudmusic.dao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.netease.cloudmusic.CoreTestApp;
import com.netease.cloudmusic.meta.Profile;
import com.netease.cloudmusic.meta.virtual.MyMusicEntry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;

@RunWith(RobolectricTestRunner.class)
@Config(application = CoreTestApp.class)
public class PlayListUserDaoTest {

    private static MyMusicEntry entry(long id, int type, int count) {
        MyMusicEntry e = new MyMusicEntry(type);
        e.setId(id);
        e.setName("list" + id);
        e.setMusicCount(count);
        Profile creator = new Profile();
        creator.setUserId(7);
        creator.setNickname("creator");
        e.setCreateUser(creator);
        return e;
    }

    @Test
    public void entriesMergeByIdKeepOrderAndCountsChangeByType() {
        PlayListUserDao dao = PlayListUserDao.getInstance();
        long user = 1001;
        dao.saveMyMusicEntries(user, Arrays.asList(entry(11, 1, 3), entry(-5, 5, 2), entry(12, 1, 4)));
        dao.saveMyMusicEntries(user, Arrays.asList(entry(11, 1, 9), entry(13, 1, 1)));

        LinkedHashMap<Long, MyMusicEntry> read = dao.getMyMusicEntries(user);
        assertEquals(Arrays.asList(11L, -5L, 12L, 13L), new ArrayList<Long>(read.keySet()));
        assertEquals(9, read.get(11L).getMusicCount());
        assertEquals("creator", read.get(11L).getCreateUser().getNickname());

        dao.removeMyMusicEntries(user, Arrays.asList(entry(12, 1, 0)));
        dao.updateMyMusicEntry(user, 5, 6);
        dao.adjustMyMusicEntryCount(user, 5, -10);
        read = dao.getMyMusicEntries(user);
        assertFalse(read.containsKey(12L));
        assertEquals(0, read.get(-5L).getMusicCount());
        assertTrue(dao.getMyMusicEntries(user + 1).isEmpty());
    }

    @Test
    public void userPlaylistsAreAddedOnceAndSurviveEntryWrites() {
        PlayListUserDao dao = PlayListUserDao.getInstance();
        long user = 2002;
        assertTrue(dao.addUserPlaylist(user, 500));
        assertFalse(dao.addUserPlaylist(user, 500));
        dao.saveMyMusicEntries(user, Arrays.asList(entry(1, 1, 1)));
        assertTrue(dao.addUserPlaylist(user, 501));
        assertEquals(1, dao.getMyMusicEntries(user).size());
    }
}
