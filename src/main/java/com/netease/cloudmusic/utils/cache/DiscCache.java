package com.netease.cloudmusic.utils.cache;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Set;

/**
 * 一个目录的磁盘缓存: 超过上限时先删最久未改动的文件. 文件的加入与删除告诉 listener (参数为文件名).
 */
public class DiscCache {

    public interface DiscCacheListener {
        void onAdded(String key);

        void onRemoved(String key);
    }

    private final File dir;
    private final DiscCacheKeyGenerator keyGenerator;
    private final DiscCacheListener listener;

    /** 已在目录中的文件都算作加入, 然后删到不超过 maxSize */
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

    /** 缓存项的文件 (不一定存在) */
    public File getFile(String key) {
        return new File(dir, keyGenerator.generate(key));
    }

    /** 删除一个缓存文件; removeListener 另外收到一次通知 */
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

    /** 删到总大小不超过 maxSize; keep 中的文件不删 */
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
