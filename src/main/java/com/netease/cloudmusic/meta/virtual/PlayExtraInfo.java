package com.netease.cloudmusic.meta.virtual;

import com.netease.cloudmusic.dao.PlaylistDao;

import java.io.Serializable;

/**
 * Where a song or video was started from: the kind of source (1 play list, 2 radio, 3 chart,
 * 4 friend, 5 private message, 9 album, 10 artist, 19 wraps another source in obj, ...), its id
 * and the name shown for it. obj carries what the source needs beyond that (a profile, the
 * wrapped source, a flag); logName tells the statistics where the play began.
 */
public class PlayExtraInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    private long sourceId;
    private String sourceName;
    private int sourceType;
    private Object obj;
    private String logName;

    public PlayExtraInfo() {
    }

    public PlayExtraInfo(long sourceId, String sourceName, int sourceType) {
        this(sourceId, sourceName, sourceType, null, null);
    }

    public PlayExtraInfo(long sourceId, String sourceName, int sourceType, Object obj) {
        this(sourceId, sourceName, sourceType, obj, null);
    }

    public PlayExtraInfo(long sourceId, String sourceName, int sourceType, Object obj, String logName) {
        this.sourceId = sourceId;
        this.sourceName = sourceName;
        this.sourceType = sourceType;
        this.obj = obj;
        this.logName = logName;
    }

    /**
     * Songs played from the user's own liked-songs list are already collected.
     */
    public static boolean isPlaysourceFromMyPlaylist(PlayExtraInfo info) {
        return info != null && info.sourceType == 1 && PlaylistDao.getInstance().isCurrentUserSpecialPlaylist(info.sourceId);
    }

    public long getSourceId() {
        return sourceId;
    }

    public void setSourceId(long sourceId) {
        this.sourceId = sourceId;
    }

    public String getSourceName() {
        return sourceName;
    }

    public void setSourceName(String sourceName) {
        this.sourceName = sourceName;
    }

    public int getSourceType() {
        return sourceType;
    }

    public void setSourceType(int sourceType) {
        this.sourceType = sourceType;
    }

    public Object getObj() {
        return obj;
    }

    public void setObj(Object obj) {
        this.obj = obj;
    }

    public String getLogName() {
        return logName;
    }

    public void setLogName(String logName) {
        this.logName = logName;
    }
}
