package com.netease.cloudmusic.utils.cache;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Set;

/**
 * A disc cache of one folder: past its limit the files changed longest ago go first. Files added and removed are told to the listener (with the file name).
 */
public class DiscCache {

    public interface DiscCacheListener {
        void onAdded(String key);

        void onRemoved(String key);
    }

    private final File dir;
    private final DiscCacheKeyGenerator keyGenerator;
    private final DiscCacheListener listener;

    /** Files already in the folder count as added, then it deletes down to maxSize */
    public DiscCache(File dir, DiscCacheKeyGenerator keyGenerator, long maxSize, DiscCacheListener listener) {
        this.dir = dir;
        this.keyGenerator = keyGenerator;
        this.listener = listener;
        dir.mkdirs();
        File[] files = dir.listFiles();
        if (files != null && listener != null) {
            for (File f : files) {
                if (f.isFile()) {
                    listener.onAdded(f.getName());
                }
            }
        }
        trimToSize(maxSize, null);
    }

    /** A cache item's file (it may not exist) */
    public File getFile(String key) {
        return new File(dir, keyGenerator.generate(key));
    }

    /** Deletes one cache file; removeListener hears of it once more */
    public synchronized boolean removeFile(File file, DiscCacheListener removeListener) {
        if (!file.exists() || !file.delete()) {
            return false;
        }
        if (listener != null) {
            listener.onRemoved(file.getName());
        }
        if (removeListener != null) {
            removeListener.onRemoved(file.getName());
        }
        return true;
    }

    /** Deletes down to a total within maxSize; files in keep stay */
    public synchronized void trimToSize(long maxSize, Set<File> keep) {
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        long total = 0;
        List<File> candidates = new ArrayList<File>();
        for (File f : files) {
            if (f.isFile()) {
                total += f.length();
                if (keep == null || !keep.contains(f)) {
                    candidates.add(f);
                }
            }
        }
        Collections.sort(candidates, new Comparator<File>() {
            @Override
            public int compare(File a, File b) {
                return Long.compare(a.lastModified(), b.lastModified());
            }
        });
        for (File f : candidates) {
            if (total <= maxSize) {
                break;
            }
            long length = f.length();
            if (removeFile(f, null)) {
                total -= length;
            }
        }
    }
}
