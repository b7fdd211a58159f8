/*
 * Stores downloaded ad files on external storage when it is available, otherwise in the app files
 * directory, in a folder named after the app key hash. saveStream writes into a shared temp folder
 * and moves the file into the cache only when its length matches the expected size, while
 * saveBytes writes in place. Reading through openCachedStream resets a file's modified time, and
 * evictOldest deletes the oldest fifth by that time, so recently read files survive eviction. The
 * static cachedFileCount decides when a save first triggers eviction.
 */
package com.netease.ad.cache;

import android.os.Environment;

import com.netease.ad.AdCore;
import com.netease.ad.util.AdLogger;
import com.netease.ad.util.DeviceInfo;
import com.netease.ad.util.StringUtil2;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Comparator;

public class AdFileCache {

    /**
     * Type codes for getCacheDir, getFileSuffix and the other type-taking methods; only these two
     * values get a named subfolder.
     */
    public static interface Constants {

        public static final int ADS = 0;
        public static final int APK = 2;
    }
	/**
	 * Counted once when the class loads and recounted after each successful write.
	 */
	private static int cachedFileCount = countCachedFiles();

    /**
     * Counts every entry in the ads folder; if anything throws, the count is 0.
     */
    private static int countCachedFiles() {
        int count = 0;
        try {
            final String dir = getCacheDir(0);
            final File folder = new File(dir);
            if (folder.exists()) {
                final File[] files = folder.listFiles();
                if (files != null) {
                    count = files.length;
                }
            }
        } catch (Exception e) {
        }
        return count;
    }
    
    /**
     * Returns null when the file is not cached.
     */
    public static InputStream openCachedStream(String name) {
        return openFile(0, name);
    }
	
	private static void evictIfNeeded() {
        evictOldest(0);
	}

    public static boolean saveBytes(byte[] data, String name) {
        // Eviction starts only once more than 20 files are counted, that is at 21 or more.
        if (cachedFileCount > 20){
            evictIfNeeded();
        }
        return writeBytes(data, 0, name);
    }

    // Writes into the temp dir first and moves the file into the cache only when its length matches dataLen.
    public static boolean saveStream(InputStream is, String name, long dataLen) {
        boolean saved = false;
        if (cachedFileCount > 20) {
            evictIfNeeded();
        }
        // Needs room for the expected size (skipped when dataLen is 0 or less) and at least
        // 10,485,760 bytes (10 MiB) free in any case.
        if ((dataLen <= 0L || getFreeSpace2() >= dataLen) && getFreeSpace2() >= 10485760L) {
            final String tempDir = getTempDir();
            final File dir = new File(tempDir);
            if (!dir.exists()) {
                dir.mkdir();
            }
            final File tempFile = new File(tempDir + File.separator + name);
            AdLogger.info("AdImgCache temp path is: " + tempFile.getAbsolutePath());
            // Removes a leftover temp file of the same name so stale bytes are not appended.
            if (tempFile.exists()) {
                tempFile.delete();
            }
            byte[] buf = new byte[1024];
            FileOutputStream fos = null;
            try {
                fos = new FileOutputStream(tempFile);
                int readLen;
                // Copies in 1 KB chunks until read returns 0 or less; the caller's stream is left
                // open.
                while ((readLen = is.read(buf)) > 0) {
                    fos.write(buf, 0, readLen);
                }
            } catch (IOException e) {
                tempFile.delete();
                AdLogger.info("AdImgCache saveImage error: " + e);
                e.printStackTrace();
                return saved;
            } finally {
                if (fos != null) {
                    try {
                        fos.flush();
                        fos.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                        return saved;
                    }
                }
            }
            AdLogger.info("AdImgCache file len is: " + tempFile.length() + ", dataLen is " + dataLen);
            // With dataLen 5,000 and a 4,999-byte temp file nothing is moved, and the temp file
            // stays until a later save of that name deletes it; a dataLen of 0 matches only an
            // empty stream.
            if (tempFile.length() == dataLen) {
                String destPath = getCacheDir(0);
                final String postfix = getFileSuffix(0);
                destPath += File.separator + name + postfix;
                AdLogger.info("AdImgCache saved path is: " + destPath);
                saved = tempFile.renameTo(new File(destPath));
                // Deletes the temp file in case the rename failed and left it behind.
                tempFile.delete();
                cachedFileCount = countCachedFiles();
            }
            return saved;
        }
        // Not enough space: evicts old files and reports failure without reading the stream.
        evictIfNeeded();
        return saved;
    }

    /**
     * Uses external storage when available, else the app files dir; Errors such as
     * NoSuchMethodError are swallowed and leave the 16,777,216-byte (16 MiB) default.
     */
    public static long getFreeSpace2() {
        long freeSpace = 16777216L;
        try {
            if (DeviceInfo.isExternalStorageAvailable()) {
                freeSpace = Environment.getExternalStorageDirectory().getFreeSpace();
            }
            else {
                freeSpace = AdCore.getInstance().getContext().getFilesDir().getFreeSpace();
            }
        }
        catch (NoSuchMethodError ex) {}
        catch (Error ex2) {}
        return freeSpace;
    }

    /**
     * The type folder and hash are joined with no separator, e.g. hash "ab12" gives
     * ".../adcache/adsab12"; any other type gives a path of the hash alone.
     */
    public static String getCacheDir(int type) {
        String base;
        if (DeviceInfo.isExternalStorageAvailable()) {
            base = Environment.getExternalStorageDirectory().getPath() + File.separator + "netease" + File.separator + "adcache" + File.separator;
        }
        else {
            base = AdCore.getInstance().getContext().getFilesDir().getPath() + File.separator + "adcache" + File.separator;
        }
        switch (type) {
            case Constants.APK: {
                base = base + "apk";
                break;
            }
            case Constants.ADS: {
                base = base + "ads";
                break;
            }
            default: {
                base = "";
                break;
            }
        }
        base += AdConfig.getAppKeyHash();
        final File folder = new File(base);
        if (!folder.exists()) {
            // Every call creates the folder when it is missing, so callers can write to it at
            // once.
            folder.mkdirs();
        }
        return base;
    }

    /**
     * The temp folder has no app key hash, so all keys share it.
     */
    public static String getTempDir() {
        String base;
        if (DeviceInfo.isExternalStorageAvailable()) {
            base = Environment.getExternalStorageDirectory().getPath() + File.separator + "netease" + File.separator + "adcache" + File.separator + "temp";
        }
        else {
            base = AdCore.getInstance().getContext().getFilesDir().getPath() + File.separator + "adcache" + File.separator + "temp";
        }
        final File folder = new File(base);
        if (!folder.exists()) {
            folder.mkdirs();
        }
        return base;
    }

    public static long getFileSize(int type, String name) {
        final String path = getCacheDir(type) + File.separator + name + getFileSuffix(type);
        final File file = new File(path);
        if (!file.exists()) {
            // -1 tells a missing file apart from an existing empty file.
            return -1L;
        }
        return file.length();
    }
        
    public static boolean isCached(int type, String name) {
        final String path = getCacheDir(type) + File.separator + name + getFileSuffix(type);
        final File file = new File(path);
        return file.exists();
    }

    public static String getCachePath(String name) {
        // Only this path runs the name through StringUtil2.toFileName; the other methods use the
        // name unchanged.
        return getCacheDir(0) + File.separator + StringUtil2.toFileName(name) + getFileSuffix(0);
    }

    private static InputStream openFile(int type, String name) {
        FileInputStream in = null;
        try {
            final String path = getCacheDir(type) + File.separator + name + getFileSuffix(type);
            final File file = new File(path);
            if (file.exists()) {
                // Resets the modified time first so a read file counts as recent and evictOldest
                // removes it last.
                touchFile(path);
                in = new FileInputStream(path);
            }
        } catch (IOException e2) {}
        return in;
    }
    
    private static void touchFile(String path) {
        final File file = new File(path);
        file.setLastModified(System.currentTimeMillis());
    }
    
    private static void evictOldest(int type) {
        switch (type) {
            case Constants.ADS: {
                String dir = getCacheDir(0);
                File folder = new File(dir);
                File[] files = folder.listFiles();
                if (files != null) {
                    Arrays.sort(files, new LastModifiedComparator());
                    // Rounds 20% to the nearest whole file: 21 files give (int)(4.2 + 0.5) = 4
                    // deletions, and 2 files give 0.
                    int count = (int)(0.2f * files.length + 0.5);
                    // The array is sorted oldest first, so the first count entries are the least
                    // recently used.
                    for (int i = 0; i < count; ++i) {
                        files[i].delete();
                    }
                    break;
                }
                break;
            }
        }
    }

    private static String getFileSuffix(int type) {
        switch (type) {
            case Constants.APK: {
                return ".apk";
            }
            case Constants.ADS: {
                return "";
            }
            default: {
                return "";
            }
        }
    }

    /**
     * When free space is below the data length it evicts and returns false without writing;
     * otherwise it overwrites any existing file.
     */
    private static boolean writeBytes(byte[] data, int type, String name) {
        boolean ret = false;
        if (getFreeSpace2() < data.length) {
            evictOldest(0);
        }
        else {
            final String dir = getCacheDir(type);
            final String postfix = getFileSuffix(type);
            if (postfix != null) {
                final String path = dir + File.separator + name + postfix;
                final File file = new File(path);
                try {
                    file.createNewFile();
                } catch (IOException e) {
                    e.printStackTrace();
                    return ret;
                }
                FileOutputStream out;
                try {
                    out = new FileOutputStream(file);
                } catch (FileNotFoundException e1) {
                    e1.printStackTrace();
                    return ret;
                }
                try {
                    out.write(data);
                    out.flush();
                    out.close();
                } catch (IOException e2) {
                    e2.printStackTrace();
                    try { out.close(); } catch (IOException e3) {}
                    // Deletes the partly written file so a broken file is not left in the cache.
                    file.delete();
                    return ret;
                }
                cachedFileCount = countCachedFiles();
                ret = true;
            }
        }
        return ret;
    }



    /**
     * Orders files by ascending modified time, so older files come first.
     */
    private static class LastModifiedComparator implements Comparator {

        public int compareByModified(File lhs, File rhs) {
            return (lhs.lastModified() > rhs.lastModified()) ? 1 : ((lhs.lastModified() == rhs.lastModified()) ? 0 : -1);
        }

        @Override
        public int compare(Object object, Object object1) {
            return compareByModified((File) object, (File) object1);
        }
    }
}
