package com.netease.cloudmusic.utils.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class DiscCacheTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private File file(File dir, String name, int size, long modified) throws Exception {
        File f = new File(dir, name);
        FileOutputStream out = new FileOutputStream(f);
        out.write(new byte[size]);
        out.close();
        f.setLastModified(modified);
        return f;
    }

    @Test
    public void trimDropsOldestFilesButKeepsThePlayingOne() throws Exception {
        File dir = folder.newFolder("cache");
        File oldest = file(dir, "1-128000-a", 100, 1000000L);
        File playing = file(dir, "2-128000-b", 100, 2000000L);
        File newest = file(dir, "3-128000-c", 100, 3000000L);
        final List<String> removed = new ArrayList<String>();
        DiscCache cache = new DiscCache(dir, new DiscCacheKeyGenerator() {
            @Override
            public String generate(String key) {
                return key.replace(' ', '-');
            }
        }, 1000, new DiscCache.DiscCacheListener() {
            @Override
            public void onAdded(String key) {
            }

            @Override
            public void onRemoved(String key) {
                removed.add(key);
            }
        });
        assertTrue(removed.isEmpty());
        assertEquals(newest, cache.getFile("3 128000 c"));

        cache.trimToSize(150, Collections.singleton(playing));
        assertFalse(oldest.exists());
        assertTrue(playing.exists());
        assertFalse(newest.exists());
        assertEquals(2, removed.size());
    }
}
