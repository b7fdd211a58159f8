/*
 * Holds a play list's server fields, the tracks loaded so far and an ordered map from track id to
 * per-track extra info. Ownership checks compare the creator's user id with the session's current
 * user id on every call, and the liked-songs and chart checks test specialType against the two
 * constants. getCoverUrl fills coverUrl from coverDocId the first time it is blank, and setSongIds
 * rebuilds the track map, numbering entries in insertion order; the id, rank and unmatched-track
 * queries all read that map.
 */
package com.netease.cloudmusic.meta;

import com.netease.cloudmusic.meta.virtual.MusicExtraInfo;
import com.netease.cloudmusic.session.SessionManager;
import com.netease.cloudmusic.utils.ImageUrlUtils;
import com.netease.cloudmusic.utils.StringUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A play list. specialType 5 is a user's liked-songs list, 10 a chart (billboardType holds the
 * chart's tag, see Billboard). trackInfoMaps keeps every track id in list order with what the list
 * knows of it; musics holds the tracks loaded so far.
 */
public class PlayList implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Compared with specialType by isMyStarPL, isMyCreateAndDeletePl and isBillboard, and through
     * isBillboard by both chart-kind checks.
     */
    public static final int SPECIAL_TYPE_STAR = 5;
    public static final int SPECIAL_TYPE_BILLBOARD = 10;

    private long id;
    private String name;
    private ArrayList<String> tags;
    private long coverDocId;
    private String coverUrl;
    private String description;
    private long threadId;
    private int commentCount;
    private int shareCount;
    private int playCount;
    private int bookedCount;
    private int musicCount;
    private Profile createUser;
    private List<Profile> subscribers = new ArrayList<Profile>();
    private boolean subscribed;
    private int privacy;
    private boolean anonimous;
    private boolean highQuality;
    private boolean adPlaylist;
    private int specialType;
    private String billboardType;
    private String alg;
    private long updateTime;
    private long trackUpdateTime;
    private long trackNumberUpdateTime;
    private int sortType;
    /**
     * Like subscribers, these start empty, so a new object returns empty collections rather than
     * null; their setters can still store null.
     */
    private List<MusicInfo> musics = new ArrayList<MusicInfo>();
    private LinkedHashMap<Long, MusicExtraInfo> trackInfoMaps = new LinkedHashMap<Long, MusicExtraInfo>();

    /**
     * The name offered for a new play list made from one song.
     */
    public static String getDefaultName(MusicInfo musicInfo) {
        // No null check: a null argument throws NullPointerException, and the album overload
        // behaves the same.
        return musicInfo.getMusicName();
    }

    /**
     * The name offered for a new play list made from an album.
     */
    public static String getDefaultName(Album album) {
        return album.getName();
    }

    /**
     * The list without its tracks, small enough to hand to other screens.
     */
    public static PlayList buildBasicInfoPlayList(PlayList playList) {
        // The new object keeps its own empty subscribers, musics and trackInfoMaps from the field
        // initializers, so no track or subscriber data is copied.
        PlayList basic = new PlayList();
        basic.id = playList.id;
        basic.name = playList.name;
        // tags and createUser are shared by reference, so changing the tag list through either
        // object changes it for both.
        basic.tags = playList.tags;
        basic.coverDocId = playList.coverDocId;
        // The raw field is copied, not getCoverUrl(); a blank url still gets built later from the
        // copied coverDocId.
        basic.coverUrl = playList.coverUrl;
        basic.description = playList.description;
        basic.threadId = playList.threadId;
        basic.commentCount = playList.commentCount;
        basic.shareCount = playList.shareCount;
        basic.playCount = playList.playCount;
        basic.bookedCount = playList.bookedCount;
        basic.musicCount = playList.musicCount;
        basic.createUser = playList.createUser;
        basic.subscribed = playList.subscribed;
        basic.privacy = playList.privacy;
        basic.anonimous = playList.anonimous;
        basic.highQuality = playList.highQuality;
        basic.adPlaylist = playList.adPlaylist;
        basic.specialType = playList.specialType;
        basic.billboardType = playList.billboardType;
        basic.alg = playList.alg;
        basic.updateTime = playList.updateTime;
        basic.trackUpdateTime = playList.trackUpdateTime;
        basic.trackNumberUpdateTime = playList.trackNumberUpdateTime;
        basic.sortType = playList.sortType;
        return basic;
    }

    public boolean isMyPL() {
        // False when createUser is null; otherwise compares ids with the session user on every
        // call, so the answer follows whoever is logged in at that moment.
        return createUser != null && createUser.getUserId() == SessionManager.getInstance().getUserId();
    }

    public boolean isMyStarPL() {
        return isMyPL() && specialType == SPECIAL_TYPE_STAR;
    }

    /**
     * Same result as isMyPL, so the user's liked-songs list counts too.
     */
    public boolean isMyCreatePl() {
        return isMyPL();
    }

    /**
     * The user's own lists except the liked-songs list, which can't be deleted.
     */
    public boolean isMyCreateAndDeletePl() {
        // For example, an own list with specialType 5 gives false, one with specialType 0 gives
        // true, and another user's list gives false either way.
        return isMyPL() && specialType != SPECIAL_TYPE_STAR;
    }

    public boolean isMySubPl() {
        // subscribed is ignored for the user's own lists: an own list marked subscribed still
        // gives false.
        return !isMyPL() && subscribed;
    }

    public boolean isMyHighQualityPlaylist() {
        return isMyPL() && highQuality;
    }

    public boolean isBillboard() {
        return specialType == SPECIAL_TYPE_BILLBOARD;
    }

    /**
     * One of the app's own charts, which carry a tag.
     */
    public boolean isCloudMusicBillboard() {
        // A chart whose billboardType StringUtils counts as blank gives false.
        return isBillboard() && StringUtils.isNotBlank(billboardType);
    }

    /**
     * The chart of the fastest-rising songs: its ranks are percentages.
     */
    public boolean isSoaringBillboard() {
        // The literal is on the left of equals, so a null billboardType gives false instead of
        // throwing.
        return isBillboard() && "S".equals(billboardType);
    }

    public boolean isPrivacyPlaylist() {
        // Any non-zero value counts as private, negative values included.
        return privacy != 0;
    }

    /**
     * A local file in the list that matches no song of the server.
     */
    public boolean isUnmatchMusic(long trackId) {
        MusicExtraInfo info = trackInfoMaps.get(trackId);
        // An id missing from the map gives false, as does a present entry whose isLocal is false.
        return info != null && info.isLocal;
    }

    /**
     * The local tracks that match no song of the server, in list order.
     */
    public LinkedHashMap<Long, MusicExtraInfo> getUnMatchMusicInfo() {
        LinkedHashMap<Long, MusicExtraInfo> unmatched = new LinkedHashMap<Long, MusicExtraInfo>();
        // Walks the map in insertion order, so the result keeps list order; each value must be
        // non-null, as setSongIds makes them, or reading isLocal throws.
        for (Map.Entry<Long, MusicExtraInfo> entry : trackInfoMaps.entrySet()) {
            if (entry.getValue().isLocal) {
                unmatched.put(entry.getKey(), entry.getValue());
            }
        }
        return unmatched;
    }

    /**
     * Every track id in list order, in a new list the caller may change.
     */
    public List<Long> getAllIds() {
        // A copy of the keys: adding to or removing from it leaves trackInfoMaps unchanged.
        return new ArrayList<Long>(trackInfoMaps.keySet());
    }

    /**
     * Every track id in list order, each with whether it is an unmatched local track.
     */
    public LinkedHashMap<Long, Boolean> getAllIdsInfo() {
        LinkedHashMap<Long, Boolean> ids = new LinkedHashMap<Long, Boolean>();
        for (Map.Entry<Long, MusicExtraInfo> entry : trackInfoMaps.entrySet()) {
            // Same precondition as getUnMatchMusicInfo: a null value in the map would throw here.
            ids.put(entry.getKey(), entry.getValue().isLocal);
        }
        return ids;
    }

    /**
     * The track's rank on the previous chart, -1 when it was not on it.
     */
    public int getLastRankById(long trackId) {
        MusicExtraInfo info = trackInfoMaps.get(trackId);
        // Returns the stored lastRank as it is; -1 comes only from an id that is not in the map.
        return info != null ? info.lastRank : -1;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public ArrayList<String> getTags() {
        return tags;
    }

    public void setTags(ArrayList<String> tags) {
        this.tags = tags;
    }

    public long getCoverDocId() {
        return coverDocId;
    }

    public void setCoverDocId(long coverDocId) {
        this.coverDocId = coverDocId;
    }

    /**
     * Built from coverDocId when no url is set.
     */
    public String getCoverUrl() {
        // The built url is stored in coverUrl, so later calls return it even if coverDocId
        // changes. With coverUrl null and coverDocId 0 the getter returns null.
        if (StringUtils.isBlank(coverUrl) && coverDocId != 0) {
            coverUrl = ImageUrlUtils.buildCdnUrl(coverDocId);
        }
        return coverUrl;
    }

    public void setCoverUrl(String coverUrl) {
        this.coverUrl = coverUrl;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public long getThreadId() {
        return threadId;
    }

    public void setThreadId(long threadId) {
        this.threadId = threadId;
    }

    public int getCommentCount() {
        return commentCount;
    }

    /**
     * Takes a long but keeps an int: the cast keeps the low 32 bits, so 2147483648 is stored as
     * -2147483648.
     */
    public void setCommentCount(long commentCount) {
        this.commentCount = (int) commentCount;
    }

    public int getShareCount() {
        return shareCount;
    }

    public void setShareCount(int shareCount) {
        this.shareCount = shareCount;
    }

    public int getPlayCount() {
        return playCount;
    }

    public void setPlayCount(int playCount) {
        this.playCount = playCount;
    }

    public int getBookedCount() {
        return bookedCount;
    }

    public void setBookedCount(int bookedCount) {
        this.bookedCount = bookedCount;
    }

    public int getMusicCount() {
        return musicCount;
    }

    public void setMusicCount(int musicCount) {
        this.musicCount = musicCount;
    }

    public Profile getCreateUser() {
        return createUser;
    }

    public void setCreateUser(Profile createUser) {
        this.createUser = createUser;
    }

    public List<Profile> getSubscribers() {
        return subscribers;
    }

    public void setSubscribers(List<Profile> subscribers) {
        this.subscribers = subscribers;
    }

    public boolean isSubscribed() {
        return subscribed;
    }

    public void setSubscribed(boolean subscribed) {
        this.subscribed = subscribed;
    }

    public int getPrivacy() {
        return privacy;
    }

    public void setPrivacy(int privacy) {
        this.privacy = privacy;
    }

    public boolean isAnonimous() {
        return anonimous;
    }

    public void setAnonimous(boolean anonimous) {
        this.anonimous = anonimous;
    }

    public boolean isHighQuality() {
        return highQuality;
    }

    public void setHighQuality(boolean highQuality) {
        this.highQuality = highQuality;
    }

    public boolean isAdPlaylist() {
        return adPlaylist;
    }

    public void setAdPlaylist(boolean adPlaylist) {
        this.adPlaylist = adPlaylist;
    }

    public int getSpecialType() {
        return specialType;
    }

    public void setSpecialType(int specialType) {
        this.specialType = specialType;
    }

    public String getBillboardType() {
        return billboardType;
    }

    public void setBillboardType(String billboardType) {
        this.billboardType = billboardType;
    }

    public String getAlg() {
        return alg;
    }

    public void setAlg(String alg) {
        this.alg = alg;
    }

    public long getUpdateTime() {
        return updateTime;
    }

    public void setUpdateTime(long updateTime) {
        this.updateTime = updateTime;
    }

    public long getTrackUpdateTime() {
        return trackUpdateTime;
    }

    public void setTrackUpdateTime(long trackUpdateTime) {
        this.trackUpdateTime = trackUpdateTime;
    }

    public long getTrackNumberUpdateTime() {
        return trackNumberUpdateTime;
    }

    public void setTrackNumberUpdateTime(long trackNumberUpdateTime) {
        this.trackNumberUpdateTime = trackNumberUpdateTime;
    }

    public int getSortType() {
        return sortType;
    }

    public void setSortType(int sortType) {
        this.sortType = sortType;
    }

    public List<MusicInfo> getMusics() {
        return musics;
    }

    public void setMusics(List<MusicInfo> musics) {
        // These setters store the given collection itself, not a copy, so the caller and this
        // object share any later change.
        this.musics = musics;
    }

    public LinkedHashMap<Long, MusicExtraInfo> getTrackInfoMaps() {
        return trackInfoMaps;
    }

    public void setTrackInfoMaps(LinkedHashMap<Long, MusicExtraInfo> trackInfoMaps) {
        this.trackInfoMaps = trackInfoMaps;
    }

    /**
     * The ids of all the play list's songs, in list order, as the server's detail gives them; paging,
     * sorting and deleting go by these.
     */
    public void setSongIds(List<Long> songIds) {
        // A new map replaces the old one instead of clearing it, so a map taken earlier from
        // getTrackInfoMaps keeps its old entries.
        trackInfoMaps = new LinkedHashMap<Long, MusicExtraInfo>();
        // A null songIds throws NullPointerException here, after the field already holds the new
        // empty map.
        for (Long id : songIds) {
            MusicExtraInfo info = new MusicExtraInfo();
            // index is the map size before the put: ids [7, 8] get 0 and 1. A repeated id replaces
            // its entry but keeps its first position, so [7, 8, 7] leaves 7 first with index 2 and
            // 8 with index 1, in a map of two entries.
            info.index = trackInfoMaps.size();
            trackInfoMaps.put(id, info);
        }
    }
}
