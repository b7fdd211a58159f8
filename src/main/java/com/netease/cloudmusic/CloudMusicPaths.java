package com.netease.cloudmusic;

import java.io.File;

/**
 * Where downloads are kept: songs and programs in the download folder, MVs in its MV subfolder.
 */
public class CloudMusicPaths {

    /**
     * A downloaded song is kept under its recorded file name in the download folder; older downloads without a file name are still in the cache folder (see DownloadManager.migrateFileNames).
     */
    public static String getTrackFilePath(String fileName, long id, int bitrate) {
        return fileName == null || fileName.length() == 0 ? AppConstants.getCachePath(id, bitrate)
                : AppConstants.MUSIC_DIR + File.separator + fileName;
    }

    public static String getProgramFilePath(String fileName) {
        return AppConstants.MUSIC_DIR + File.separator + fileName;
    }

    public static String getMvDir() {
        return AppConstants.MUSIC_DIR + File.separator + "MV";
    }

    public static String getMvFilePath(String fileName) {
        return getMvDir() + File.separator + fileName;
    }

    /** MVs being downloaded */
    public static String getMvTempFilePath(long id, int bitrate) {
        return AppConstants.TEMP_DIR + File.separator + "mv_" + id + "_" + bitrate + ".tmp";
    }
}
