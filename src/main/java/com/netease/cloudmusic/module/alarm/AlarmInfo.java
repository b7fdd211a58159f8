/*
 * Describes one alarm ring, either the built-in official ring or an online ring, and works out
 * where its file lives, whether it is downloaded and whether the alarm settings currently select
 * it. Whether a ring is in use comes from AlarmManagerHelper's settings, while the download state
 * comes from checking the file on disk. Two rings are the same when their ids match.
 */
package com.netease.cloudmusic.module.alarm;

import com.netease.cloudmusic.NeteaseMusicApplication;

import java.io.File;
import java.io.Serializable;

/**
 * Alarm rings: the official ring (id -10000) or an online ring to download. Downloaded files are under files/alarm/&lt;id&gt;.
 */
public class AlarmInfo implements Serializable {

    private static final long serialVersionUID = -3342520358231766428L;

    /**
     * Every other id counts as an online ring in isRemote.
     */
    public static final int OFFICIAL_ID = -10000;

    private int id;
    private String title;
    private String bigCover;
    private String smallCover;
    private String audioUrl;
    private String localPath;
    private int fileSize;
    private int trackIndex;
    private boolean vip;
    private boolean isNew;
    /**
     * Transient, so a serialized copy comes back with progress 0.
     */
    private transient int progress;

    public AlarmInfo(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * Alias of getTitle; setName, getSongName and getBellName use the same title field.
     */
    public String getName() {
        return title;
    }

    public void setName(String name) {
        this.title = name;
    }

    public String getSongName() {
        return title;
    }

    public String getBigCover() {
        return bigCover;
    }

    public void setBigCover(String bigCover) {
        this.bigCover = bigCover;
    }

    public String getSmallCover() {
        return smallCover;
    }

    public void setSmallCover(String smallCover) {
        this.smallCover = smallCover;
    }

    /**
     * Prefers the small cover and falls back to the big one when the small cover is null.
     */
    public String getImageUrl() {
        return smallCover != null ? smallCover : bigCover;
    }

    public String getCoverUrl() {
        return bigCover;
    }

    public String getBellName() {
        return title;
    }

    public int getBellId() {
        return id;
    }

    public String getAudioUrl() {
        return audioUrl;
    }

    public void setAudioUrl(String audioUrl) {
        this.audioUrl = audioUrl;
    }

    public int getFileSize() {
        return fileSize;
    }

    public void setFileSize(int fileSize) {
        this.fileSize = fileSize;
    }

    public int getTrackIndex() {
        return trackIndex;
    }

    public void setTrackIndex(int trackIndex) {
        this.trackIndex = trackIndex;
    }

    public boolean isVip() {
        return vip;
    }

    public void setVip(boolean vip) {
        this.vip = vip;
    }

    public boolean isNew() {
        return isNew;
    }

    public void setNew(boolean isNew) {
        this.isNew = isNew;
    }

    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

    public static File getAlarmDir() {
        return new File(NeteaseMusicApplication.getInstance().getFilesDir(), "alarm");
    }

    public String getLocalPath() {
        if (localPath != null) {
            return localPath;
        }
        // Without an explicit path, id 42 maps to <files dir>/alarm/42, the same path
        // AlarmDownloadTask writes to.
        return new File(getAlarmDir(), String.valueOf(id)).getAbsolutePath();
    }

    public void setLocalPath(String localPath) {
        this.localPath = localPath;
    }

    public String getFilePath() {
        return getLocalPath();
    }

    /**
     * An online ring: not the official one
     */
    public boolean isRemote() {
        return id != OFFICIAL_ID;
    }

    public boolean isDownloaded() {
        // The official ring needs no file here, so it always counts as downloaded.
        if (!isRemote()) {
            return true;
        }
        File file = new File(getLocalPath());
        // An empty file left behind does not count as downloaded.
        return file.isFile() && file.length() > 0;
    }

    /**
     * The ring in use: for the official ring the setting's official flag, for an online ring its id
     */
    public boolean isInUse() {
        if (!isRemote()) {
            return AlarmManagerHelper.isOfficialBell();
        }
        // An online ring needs both the official and random flags off and the stored bell id equal
        // to this id; with random on, no online ring counts as in use.
        return !AlarmManagerHelper.isOfficialBell() && !AlarmManagerHelper.isRandomBell()
                && AlarmManagerHelper.getBellId() == id;
    }

    public boolean deleteLocalFile() {
        // Short-circuits for the official ring, so nothing is deleted and false is returned;
        // otherwise returns whether File.delete succeeded.
        return isRemote() && new File(getLocalPath()).delete();
    }

    @Override
    public boolean equals(Object o) {
        // Identity is the id alone, so two instances with id 5 but different titles are equal, and
        // hashCode returns the id to match.
        return o instanceof AlarmInfo && ((AlarmInfo) o).id == id;
    }

    @Override
    public int hashCode() {
        return id;
    }
}
