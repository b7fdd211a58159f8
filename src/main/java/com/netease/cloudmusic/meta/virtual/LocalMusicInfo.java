package com.netease.cloudmusic.meta.virtual;

import com.netease.cloudmusic.meta.MusicInfo;

import java.io.File;
import java.util.Locale;

/**
 * A song as a file on this device: one downloaded by the app, or one found by the scan (those
 * have negative ids; matchId is the server song the file was matched to, realMatchId the match
 * kept through later edits). state and failReason follow the download of the file, bitrate is the
 * file's own rate in bit/s.
 */
public class LocalMusicInfo extends MusicInfo {
    private static final long serialVersionUID = 1L;

    private String filePath;
    private String fileName;
    private int state;
    private int failReason;
    private long time;
    private long lastModifyTime;
    private long matchId;
    private long realMatchId;
    private long fMusicId;
    private int bitrate;
    private String pinyin;
    private String innerAlbumImage;
    private boolean downloaded;
    private boolean isRestoredByUser;

    public LocalMusicInfo() {
    }

    /**
     * The given song, lying at filePath.
     */
    public LocalMusicInfo(MusicInfo musicInfo, String filePath) {
        copyMusicInfo(musicInfo, this);
        setFilePath(filePath);
    }

    /**
     * Names the song after its file, without the extension.
     */
    public void setMusicNameWithFileName() {
        String name = fileName;
        if (name == null && filePath != null) {
            name = new File(filePath).getName();
        }
        if (name != null) {
            int dot = name.lastIndexOf('.');
            setMusicName(dot > 0 ? name.substring(0, dot) : name);
        }
    }

    public boolean isHQ() {
        return bitrate >= 320000;
    }

    /**
     * The file itself is lossless, whatever its match offers.
     */
    public boolean isRealSQ() {
        if (filePath == null) {
            return false;
        }
        String path = filePath.toLowerCase(Locale.US);
        return path.endsWith(".flac") || path.endsWith(".ape") || path.endsWith(".wav");
    }

    public String getFilePath() {
        return filePath;
    }

    /**
     * Also takes the file name from the path when none is set.
     */
    public void setFilePath(String filePath) {
        this.filePath = filePath;
        if (fileName == null && filePath != null && filePath.length() > 0) {
            fileName = new File(filePath).getName();
        }
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    public int getFailReason() {
        return failReason;
    }

    public void setFailReason(int failReason) {
        this.failReason = failReason;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public long getLastModifyTime() {
        return lastModifyTime;
    }

    public void setLastModifyTime(long lastModifyTime) {
        this.lastModifyTime = lastModifyTime;
    }

    public long getMatchId() {
        return matchId;
    }

    public void setMatchId(long matchId) {
        this.matchId = matchId;
    }

    public long getRealMatchId() {
        return realMatchId;
    }

    public void setRealMatchId(long realMatchId) {
        this.realMatchId = realMatchId;
    }

    public long getfMusicId() {
        return fMusicId;
    }

    public void setfMusicId(long fMusicId) {
        this.fMusicId = fMusicId;
    }

    public int getBitrate() {
        return bitrate;
    }

    public void setBitrate(int bitrate) {
        this.bitrate = bitrate;
    }

    public String getPinyin() {
        return pinyin;
    }

    public void setPinyin(String pinyin) {
        this.pinyin = pinyin;
    }

    public String getInnerAlbumImage() {
        return innerAlbumImage;
    }

    public void setInnerAlbumImage(String innerAlbumImage) {
        this.innerAlbumImage = innerAlbumImage;
    }

    public boolean isDownloaded() {
        return downloaded;
    }

    public void setDownloaded(boolean downloaded) {
        this.downloaded = downloaded;
    }

    public boolean isRestoredByUser() {
        return isRestoredByUser;
    }

    public void setIsRestoredByUser(boolean isRestoredByUser) {
        this.isRestoredByUser = isRestoredByUser;
    }
}
