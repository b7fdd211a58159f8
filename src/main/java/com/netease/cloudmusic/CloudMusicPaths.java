package com.netease.cloudmusic;

import java.io.File;

/**
 * 下载文件的位置: 歌曲与节目在下载目录, MV 在它的 MV 子目录.
 */
public class CloudMusicPaths {

    /**
     * 下载的歌曲以记下的文件名存在下载目录; 没有文件名的旧下载还在缓存目录 (见 DownloadManager.migrateFileNames).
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

    /** 下载中的 MV */
    public static String getMvTempFilePath(long id, int bitrate) {
        return AppConstants.TEMP_DIR + File.separator + "mv_" + id + "_" + bitrate + ".tmp";
    }
}
