package com.netease.cloudmusic.service.download;

import android.content.Context;

import com.netease.cloudmusic.AppConstants;
import com.netease.cloudmusic.localmusic.LocalMusicManager;
import com.netease.cloudmusic.meta.MusicInfo;
import com.netease.cloudmusic.meta.virtual.LocalMusicInfo;
import com.netease.cloudmusic.module.player.playback.BasePlayer;

import java.io.File;

/**
 * A song download task (type 1): the file goes into the download folder, named "artist - title.extension".
 */
public class MusicDownloadTask extends DownloadJob {

    private MusicInfo music;
    private String trackFileName;

    public MusicDownloadTask(MusicInfo music, Context context) {
        super(music.getId(), 1, context);
        this.music = music;
        if (music instanceof LocalMusicInfo) {
            trackFileName = ((LocalMusicInfo) music).getFileName();
        }
    }

    public MusicInfo getMusic() {
        return music;
    }

    /**
     * The file name of a download to delete (for the delete task)
     */
    public void completeFile(String fileName) {
        trackFileName = fileName;
    }

    public String getTrackPath() {
        if (getPath() != null && getPath().length() > 0) {
            return getPath();
        }
        return trackFileName == null ? "" : new File(AppConstants.MUSIC_DOWNLOAD_DIR, trackFileName).getAbsolutePath();
    }

    @Override
    public String getJobName() {
        return music.getMusicName();
    }

    @Override
    public String getCacheKey() {
        return music.getId() + " " + music.getCurrentBitRate();
    }

    @Override
    protected String getFilePath(String fileType) {
        String name = toFileName(music.getSingerName() + " - " + music.getMusicName()) + "." + fileType;
        new File(AppConstants.MUSIC_DOWNLOAD_DIR).mkdirs();
        return new File(AppConstants.MUSIC_DOWNLOAD_DIR, name).getAbsolutePath();
    }

    @Override
    protected String getTempPath() {
        return getDownloadTempFilePath(music.getCurrentMd5(), music.isPrivateCloudSong(), music.getId());
    }

    @Override
    protected void onFileMoved(String musicPath) {
        setPath(musicPath);
        writeId3Tag(music, musicPath);
    }

    @Override
    protected void onMusicCached(String musicPath) {
        addDownloadedMusic(music, musicPath, false);
    }

    /**
     * Characters that a file name can't hold become spaces
     */
    static String toFileName(String name) {
        return name.replaceAll("[\\\\/:*?\"<>|\\r\\n]", " ").trim();
    }

    public static String getDownloadTempFilePath(String md5, boolean privateCloud, long id) {
        new File(AppConstants.TEMP_DIR).mkdirs();
        return new File(AppConstants.TEMP_DIR, "download_" + (privateCloud ? "p" : "") + id + "_" + md5 + ".tmp")
                .getAbsolutePath();
    }

    /**
     * A finished download is recorded in local music, and playback uses that file
     */
    public static void addDownloadedMusic(MusicInfo music, String path, boolean replace) {
        LocalMusicInfo info = new LocalMusicInfo(music, path);
        // As the scan saves a download: matched to its own song, not deleted, stored by file name.
        info.setMatchId(music.getId());
        info.setRealMatchId(music.getId());
        LocalMusicManager.getInstance().saveLocalMusic(info, false, true);
        if (replace || !BasePlayer.downloadedMusics.containsKey(music.getId())) {
            BasePlayer.downloadedMusics.put(music.getId(), new Object[]{path, music.getCurrentBitRate()});
        }
    }

    /**
     * Writes an ID3v2 tag (title, artist, song id) into an mp3 file; not when it has a tag already or isn't an mp3.
     */
    public static boolean writeId3Tag(MusicInfo music, String path) {
        return Id3Writer.write(path, music.getMusicName(), music.getSingerName(), music.getId());
    }
}
