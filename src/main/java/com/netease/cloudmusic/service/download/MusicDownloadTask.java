package com.netease.cloudmusic.service.download;

import android.content.Context;

import com.netease.cloudmusic.AppConstants;
import com.netease.cloudmusic.localmusic.LocalMusicManager;
import com.netease.cloudmusic.meta.MusicInfo;
import com.netease.cloudmusic.meta.virtual.LocalMusicInfo;
import com.netease.cloudmusic.module.player.playback.BasePlayer;

import java.io.File;

/**
 * 歌曲下载任务(类型 1)：文件存到下载目录，名为 "歌手 - 歌名.扩展名"。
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
     * 要删除的下载文件名(删除任务用)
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
     * 文件名里不能有的字符换成空格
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
     * 下载完成的文件记入本地音乐，播放时直接用这个文件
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
     * 给 mp3 文件写上 ID3v2 标签(歌名、歌手、歌曲 id)。已有标签或不是 mp3 时不写。
     */
    public static boolean writeId3Tag(MusicInfo music, String path) {
        return Id3Writer.write(path, music.getMusicName(), music.getSingerName(), music.getId());
    }
}
