/*
 * Holds one song's metadata: names, album, artists, aliases and translated names, a SongPrivilege
 * `sp`, URL info `su` and an optional private-cloud record. From these it builds display strings
 * and capability flags. Each name getter tries the song's own fields first, then the private-cloud
 * record, then a localized "unknown" string. Most capability checks read `sp` directly, but local
 * playability goes through getMusicPlayState and getMusicPlayStates. Those merge download-manager
 * states with local-file lookups and the play cache, and they can also write a match id back onto
 * a LocalMusicInfo. Equality and hashing use only `id`, and readObject restores defaults for `sp`
 * and `su` after deserialization.
 */
package com.netease.cloudmusic.meta;

import android.support.v4.util.Pair;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;

import com.alibaba.fastjson.annotation.JSONField;
import com.netease.cloudmusic.NeteaseMusicApplication;
import com.netease.cloudmusic.adapter.MusicListAdapter;
import com.netease.cloudmusic.coolpad.R;
import com.netease.cloudmusic.localmusic.LocalMusicManager;
import com.netease.cloudmusic.meta.virtual.LocalMusicInfo;
import com.netease.cloudmusic.meta.virtual.PlayExtraInfo;
import com.netease.cloudmusic.meta.virtual.SongPrivilege;
import com.netease.cloudmusic.meta.virtual.SongUrlInfo;
import com.netease.cloudmusic.service.PlayService;
import com.netease.cloudmusic.session.UserSession;
import com.netease.cloudmusic.theme.core.ThemeResourceManager;
import com.netease.cloudmusic.utils.JsonUtils;
import com.netease.cloudmusic.utils.NeteaseMusicUtils;
import com.netease.cloudmusic.utils.StringUtils;

import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * clone relies on Object.clone, so the copy shares the album, artist list, alias lists, `sp`, `su`
 * and cloud record with the source; changing one of those objects changes both instances.
 */
public class MusicInfo implements Serializable, Cloneable {
    /**
     * Kept fixed so that instances serialized earlier can still be read by readObject below.
     */
    private static final long serialVersionUID = -4539544018335181703L;
    public static final int NO_LASTRANK = -1;
    /**
     * Default `musicType`, and also the type getCloudSongType reports for any song that is not a
     * private cloud song.
     */
    public static final int Normal = 0;
    private long mvId;   //mv
    protected String musicName;  //音乐名称
    /**
     * Starts as an empty Album and setAlbum ignores null, so most callers can read `album` without
     * a null check.
     */
    protected Album album = new Album();
    protected List<Artist> artists = new ArrayList<Artist>();
    private int duration;// 歌曲时长
    private long id;// 歌曲id， <0 的值则是本地id
    private List<String> alias;// 歌曲别名
    private List<String> transNames;
    private PlayExtraInfo musicSource;
    private int version; //数据版本号
    /**
     * Starts at -1, so a count that was never set can be told apart from a real count of zero.
     */
    private int commentCount= -1;
    private String rtUrl;
    /**
     * Only read through getCloudSongType, which reports it just for private cloud songs; there it
     * holds one of Normal, Yun_User, Yun_User_Pair or Yun_Off.
     */
    private int musicType = Normal;  //当前音乐类型
    private int rtype;

    public static final int R_TYPE_CLOUDMUSIC = 0;
    public static final int R_TYPE_TELCOM = 1;
    /**
     * isMiGuMusic compares `fromType` against this value.
     */
    public static final int R_TYPE_MIGU = 2;
    /**
     * Any positive value makes isOtherPlatformMusic true, whatever `copyFrom` holds.
     */
    private int fromType;

    public int getFromType() {
        return fromType;
    }

    public void setFromType(int fromType) {
        this.fromType = fromType;
    }
    /**
     * Many capability methods dereference `sp` without a null check. setSp ignores null, and
     * readObject restores the default when the stream holds null, so `sp` stays non-null.
     */
    private SongPrivilege sp = SongPrivilege.getDefualtSongPrivilege();
    private SongUrlInfo su = new SongUrlInfo();
    private String rurl;

    private List<RingtoneUrl> rtUrls = new ArrayList<>();

    public List<RingtoneUrl> getRtUrls() {
        return rtUrls;
    }

    public void setRtUrls(List<RingtoneUrl> rtUrls) {
        this.rtUrls = rtUrls;
    }

    public int getRtype() {
        return rtype;
    }

    public void setRtype(int rtype) {
        this.rtype = rtype;
    }

    public String getRurl() {
        return rurl;
    }

    public void setRurl(String rurl) {
        this.rurl = rurl;
    }

    public String getCategoryChar() {
        return categoryChar;
    }

    public void setCategoryChar(String categoryChar) {
        this.categoryChar = categoryChar;
    }
    /**
     * A non-null value makes the song a private cloud song and supplies the fallback song, artist
     * and album names.
     */
    private PrivateCloudSong cloudSong;
    private long currentfilesize;
    /**
     * Kept out of fastjson output, and stored as zero or a negative number (see the setter).
     */
    @JSONField(serialize = false)
    private int targetBitrate;

    private String crbt;

    public static final int Yun_User = 1; //个人云盘
    public static final int Yun_User_Pair = 2; //个人云盘匹配
    public static final int Yun_Off = 3;
    private String currentMd5; // 当前歌曲的md5号
    private int currentBitRate; // 当前歌曲的比特率

    public String getCurrentMd5() {
        return currentMd5;
    }

    public void setCurrentMd5(String currentMd5) {
        this.currentMd5 = currentMd5;
    }

    private String alg;
    private int songBPM;
    private long hearTime;
    private String copyFrom;
    private String categoryChar = "*";
    private int trackNo;
    private String trackCd = "";
    private boolean hasColorRing;

    @JSONField(serialize = false)
    public int getTargetBitrate() {
        // Returns the stored value only when it is negative and 0 otherwise. For example, after
        // setTargetBitrate(320000) this returns -320000, while an instance whose field was never
        // set returns 0.
        return targetBitrate < 0 ? targetBitrate : 0;
    }

    @JSONField(serialize = false)
    public void setTargetBitrate(int targetBitrate) {
        // Always stores the negated magnitude, so both 320000 and -320000 are stored as -320000.
        // Integer.MIN_VALUE has no positive magnitude and stays negative, so it is kept unchanged.
        this.targetBitrate = -Math.abs(targetBitrate);

    }

    public MusicInfo() {
    }

    /**
     * Builds a one-artist song by naming the default Album and adding a single Artist to the
     * default list.
     */
    public MusicInfo(int duration, String musicName, String singerName, String albumName, long id) {
        this.duration = duration;
        this.musicName = musicName;
        album.setName(albumName);
        Artist artist = new Artist();
        artist.setName(singerName);
        artists.add(artist);
        this.id = id;
    }

    /**
     * copyMusicInfo shares references instead of copying: the new instance uses the same album,
     * artist list and privilege objects as `localMusicInfo`.
     */
    public MusicInfo(LocalMusicInfo localMusicInfo) {
        copyMusicInfo(localMusicInfo, this);
        crbt = localMusicInfo.getCrbt();
    }

    @Override
    public MusicInfo clone() {
        MusicInfo musicInfo = null;
        try {
            musicInfo = (MusicInfo) super.clone();
        } catch (CloneNotSupportedException e) {
            // The class implements Cloneable, so this branch is not expected to run; if it does,
            // the method returns null.
            e.printStackTrace();
        }
        return musicInfo;
    }

    public MusicInfo(long musicId) {
        this.id = musicId;
    }

    public boolean isHasMV() {
        // An mvId of 0 or below means there is no MV.
        return mvId > 0;
    }

    /**
     * Copies most fields by reference; currentMd5, alg, hearTime, trackNo, trackCd, categoryChar,
     * hasColorRing, rtype, rtUrl, currentfilesize and targetBitrate are not copied. Several
     * setters filter their input. A null album, artist list or music source leaves the target's
     * value unchanged, and empty alias or translated-name lists become null.
     */
    public static void copyMusicInfo(MusicInfo fromInfo, MusicInfo toInfo) {
        // Must run before setSp below. setSp accepts the privilege only if its id equals the
        // target's id (or the target's current privilege id is 0), so it has to compare against
        // the new id.
        toInfo.setId(fromInfo.getId());
        toInfo.setAlbum(fromInfo.getAlbum());
        toInfo.setArtists(fromInfo.getArtists());
        toInfo.setMusicName(fromInfo.getMusicName());
        toInfo.setCurrentBitRate(fromInfo.getCurrentBitRate());
        toInfo.setMusicSource(fromInfo.getMusicSource());
        toInfo.setDuration(fromInfo.getDuration());
        toInfo.setMvId(fromInfo.getMvId());
        toInfo.setAlias(fromInfo.getAlias());
        toInfo.setTransNames(fromInfo.getTransNames());
        toInfo.setRurl(fromInfo.getRurl());
        toInfo.setFromType(fromInfo.getFromType());
        toInfo.setRtUrls(fromInfo.getRtUrls());
        toInfo.setCrbt(fromInfo.getCrbt());
        toInfo.setCommentCount(fromInfo.getCommentCount());
        toInfo.setCopyFrom(fromInfo.getCopyFrom());
        toInfo.setCloudSong(fromInfo.getCloudSong());
        toInfo.setMusicType(fromInfo.getMusicType());
        toInfo.setVersion(fromInfo.getVersion());
        toInfo.setSp(fromInfo.getSp());
        toInfo.setSu(fromInfo.getSu());
        toInfo.setSongBPM(fromInfo.getSongBPM());
    }


    public int getMusicType() {
        return musicType;
    }

    public void setMusicType(int musicType) {
        this.musicType = musicType;
    }

    public PlayExtraInfo getMusicSource() {
        return musicSource;
    }

    public void setMusicSource(PlayExtraInfo musicSource) {
        // A null argument is ignored, so an existing source cannot be cleared through this setter.
        if (musicSource != null)
            this.musicSource = musicSource;
    }

    /**
     * Returns null when there are no aliases or the first alias is empty. Otherwise it returns the
     * first alias that contains `transName` ignoring case, or the first alias if none does. For
     * example, aliases ["A","Bcd"] with transName "bc" give "Bcd".
     */
    public String getRealAlias(String transName) {
        String realAlias = null;
        if (alias != null && alias.size() != 0 && !StringUtils.isEmpty(alias.get(0))) {
            realAlias = alias.get(0);
            if (!StringUtils.isEmpty(transName)) {
                for (String alias : alias) {
                    if (alias.toLowerCase().contains(transName.toLowerCase())) {
                        realAlias = alias;
                        break;
                    }
                }
            }
        }
        return realAlias;
    }

    public CharSequence getMusicNameAndTransNames(String realAlias) {
        return getMusicNameAndTransNames(realAlias, null);
    }

    /**
     * Passes showTrans = false, so no colored span is built and the plain "name (translation)"
     * text is joined with the singer names.
     */
    public String getMusicAndSingerName() {
        return getMusicNameAndTransNames(null, false) + NeteaseMusicApplication.getInstance().getString(R.string.joinChar) + getSingerName();
    }

    public CharSequence getMusicNameAndTransNames(String realTransName, Boolean showTrans) {
        return getMusicNameAndTransNames(realTransName, showTrans, true);
    }

    /**
     * Candidates are the translated names followed by the aliases, but aliases are included only
     * when needCheckTransName is set. The first candidate is used unless a later one contains
     * realTransName ignoring case. When there are no candidates, or the first is empty, only the
     * song name is returned.
     */
    public CharSequence getMusicNameAndTransNames(String realTransName, Boolean showTrans, boolean needCheckTransName) {
        List<String> tmpList = new ArrayList<>();
        if (transNames != null) {
            tmpList.addAll(transNames);
        }
        if (needCheckTransName && alias != null) {
            tmpList.addAll(alias);
        }
        String content;
        if (tmpList == null || tmpList.size() == 0 || StringUtils.isEmpty(tmpList.get(0))) {
            content = getMusicName();
        } else {
            // A null showTrans means the app-wide setting decides, which also makes the unboxing
            // below safe.
            if (showTrans == null) {
                showTrans = NeteaseMusicUtils.isShowTransName();
            }
            String realTransNames = tmpList.get(0);
            if (StringUtils.isNotEmpty(realTransName)) {
                for (String transName : tmpList) {
                    if (transName.toLowerCase().contains(realTransName.toLowerCase())) {
                        realTransNames = transName;
                        break;
                    }
                }
            }
            content = getMusicName() + " (" + realTransNames + ")";
            // Coloring only happens for playable songs; unplayable songs get plain text.
            if (showTrans && canPlayMusic()) {
                Spannable sb = new SpannableString(content);
                ThemeResourceManager theme = NeteaseMusicApplication.getInstance().getThemeManager();
                // The span starts at the "(" and runs to the end. For example, "Hi (Yo)" has
                // length 7 and the start is 7 - 2 - 2 = 3, so "(Yo)" is colored and the space
                // before it is not.
                sb.setSpan(new ForegroundColorSpan(theme.getColor(R.color.musicTransName)), content.length() - realTransNames.length() - 2,
                        content.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                return sb;
            }
        }
        return content;
    }

    public void setMusicName(String musicName) {
        this.musicName = musicName;
    }


    public int getDuration() {
        return duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getCurrentfilesize() {
        return currentfilesize;
    }

    public void setCurrentfilesize(long currentfilesize) {
        this.currentfilesize = currentfilesize;
    }

    public int getCurrentBitRate() {
        return currentBitRate;
    }

    public void setCurrentBitRate(int currentBitRate) {
        this.currentBitRate = currentBitRate;
    }

    /**
     * Returns the live list, not a copy, and the read is not synchronized.
     */
    public List<Artist> getArtists() {
        return artists;
    }

    /**
     * Synchronized together with addArtist and getSingerName(boolean). A null list is ignored, so
     * `artists` stays non-null when set through this method.
     */
    public synchronized void setArtists(List<Artist> artists) {
        if (artists != null)
            this.artists = artists;
    }

    public synchronized void addArtist(Artist artist) {
        // Adds to whatever list was last set, which copyMusicInfo may have shared with another
        // instance.
        this.artists.add(artist);
    }


    public Album getAlbum() {
        return album;
    }

    public void setAlbum(Album album) {
        if (album != null) {
            this.album = album;
        }
    }

    private static boolean isStarredInner(long musicId) {
        return Profile.isMyStarMusic(musicId);
    }

    public static boolean isStarred(long musicId) {
        return isStarredInner(musicId);
    }

    public boolean isStarred() {
        return isStarredInner(id);
    }

    public long getHearTime() {
        return hearTime;
    }

    public void setHearTime(long hearTime) {
        this.hearTime = hearTime;
    }

    public boolean isPrivateCloudNotMatchMusic() {
        // True only for private cloud songs whose musicType is Yun_User.
        return getCloudSongType() == MusicInfo.Yun_User;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        return prime + (int) (id ^ (id >>> 32));
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        // Compares exact classes, so a MusicInfo and a LocalMusicInfo with the same id are not
        // equal.
        if (getClass() != obj.getClass())
            return false;
        MusicInfo other = (MusicInfo) obj;
        if (id != other.id)
            return false;
        return true;
    }

    public long getMvId() {
        return mvId;
    }

    public void setMvId(long mvId) {
        this.mvId = mvId;
    }

    public String getAlg() {
        return alg;
    }

    public void setAlg(String alg) {
        this.alg = alg;
    }

    public void setSongBPM(int songBPM) {
        this.songBPM = songBPM;
    }

    public int getSongBPM() {
        return this.songBPM;
    }

    public SongUrlInfo getSu() {
        return su;
    }

    public void setSu(SongUrlInfo su) {
        this.su = su;
    }

    public SongPrivilege getSp() {
        return sp;
    }

    public void setSp(SongPrivilege sp) {
        // The privilege must have a positive id, and either match this song's id or replace a
        // privilege whose id is 0. For a song with id 100 whose current privilege id is 0, an sp
        // with id 200 is accepted. After that, an sp with id 300 is rejected, while one with id
        // 100 is still accepted.
        if (sp != null && sp.getId() > 0 && (sp.getId() == getId() || this.sp.getId() == 0)) {
            this.sp = sp;
        }
    }

    public String getCopyFrom() {
        return copyFrom;
    }

    public void setCopyFrom(String copyFrom) {
        this.copyFrom = copyFrom;
    }

    public List<String> getTransNames() {
        return transNames;
    }

    public void setTransNames(List<String> transNames) {
        // An empty list is stored as null, so readers such as getMusicNameAndTransNames only need
        // a null check.
        if (transNames != null && transNames.size() != 0) {
            this.transNames = transNames;
        } else {
            this.transNames = null;
        }
    }

    public boolean hasAlias() {
        return alias != null && alias.size() > 0;
    }

    public List<String> getAlias() {
        return alias;
    }

    public void setAlias(List<String> alias) {
        // Same normalization as setTransNames: an empty list becomes null, which hasAlias and
        // getRealAlias rely on.
        if (alias != null && alias.size() != 0) {
            this.alias = alias;
        } else {
            this.alias = null;
        }
    }


    public long getMatchedMusicId() {
        long musicId;
        // Only a LocalMusicInfo with a negative (local) id has a separate match id; every other
        // song reports its own id.
        if (this instanceof LocalMusicInfo && this.getId() < 0) {
            musicId = ((LocalMusicInfo) this).getMatchId();
        } else {
            musicId = this.getId();
        }
        return musicId;
    }

    public boolean setMatchedMusicId(long id) {
        // Returns whether the id was stored, which happens only for a LocalMusicInfo.
        if (this instanceof LocalMusicInfo) {
            ((LocalMusicInfo) this).setMatchId(id);
            return true;
        }
        return false;
    }

    public long getFilterMusicId() {
        // Uses the match id when it is positive and falls back to the own id otherwise. For
        // example, a local song with id -5 gives -5 while unmatched and 123 once matched to 123.
        // This is the key used for play-state lookups.
        return getMatchedMusicId() <= 0 ? getId() : getMatchedMusicId();
    }

    public int getVersion() {
        return version;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    public String getRtUrl() {
        return rtUrl;
    }

    public void setRtUrl(String rtUrl) {
        this.rtUrl = rtUrl;
    }

    public String getCrbt() {
        return crbt;
    }

    public void setCrbt(String crbt) {
        this.crbt = crbt;
    }

    public void updateCurMusicInfo(MusicInfo musicInfo) {
        // Refreshes only the display-related fields; a null album or artist list from musicInfo
        // leaves the current one in place.
        setAlbum(musicInfo.getAlbum());
        setArtists(musicInfo.getArtists());
        setCopyFrom(musicInfo.getCopyFrom());
        setDuration(musicInfo.getDuration());
        setMusicName(musicInfo.getMusicName());
        setMvId(musicInfo.getMvId());
        setCurrentBitRate(musicInfo.getCurrentBitRate());
    }

    /**
     * Uses getLong, getString, getInt and getJSONArray for required keys, so a missing or mistyped
     * key throws. Any exception, including one from a setter, makes the method return null. Only
     * "alias" and "transNames" are optional.
     */
    public static MusicInfo buildMusicInfoByJsonMeta(JSONObject json) {
        MusicInfo musicInfo = new MusicInfo();
        try {
            musicInfo.setId(json.getLong("musicId"));
            musicInfo.setMvId(json.getLong("mvId"));
            musicInfo.setMusicName(json.getString("musicName"));
            musicInfo.setCurrentBitRate(json.getInt("bitrate"));
            Album album = new Album();
            album.setId(json.getLong("albumId"));
            album.setName(json.getString("album"));
            album.setImageDocId(json.getLong("albumPicDocId"));
            album.setImage(json.getString("albumPic"));
            musicInfo.setAlbum(album);
            musicInfo.setDuration(json.getInt("duration"));
            musicInfo.setAlias(JsonUtils.toStringList(json.optJSONArray("alias")));
            musicInfo.setTransNames(JsonUtils.toStringList(json.optJSONArray("transNames")));
            // Each element is a two-item array of name then id; for example [["X", 7]] gives one
            // artist named "X" with id 7.
            JSONArray jsonArray = json.getJSONArray("artist");//查询歌曲的歌手信息
            List<Artist> artists = new ArrayList<Artist>();
            for (int j = 0; j < jsonArray.length(); j++){
                Artist artist = new Artist();
                artist.setName(jsonArray.getJSONArray(j).getString(0));
                artist.setId(jsonArray.getJSONArray(j).getLong(1));
                artists.add(artist);
            }
            musicInfo.setArtists(artists);
        } catch (Exception e) {
            musicInfo = null;
            e.printStackTrace();
        }
        return musicInfo;
    }

    /**
     * Case 1 gives the song name, 2 the album name and 3 the singer names; any other value falls
     * back to the song name. Each comes from the fallback getters, so it may be the localized
     * "unknown" text.
     */
    public String getPinyinBySortedType(int sortedType) {
        switch (sortedType) {
            case 1:
                return getMusicName();
            case 2:
                return getAlbumName();
            case 3:
                return getSingerName();
            default:
                return getMusicName();
        }
    }

    /**
     * Every non-empty keyword must match some field; an empty array, or one holding only empty
     * keywords, returns true. Keywords are not lowercased here, so only lowercase keywords can
     * match the lowercased fields. The name getters fall back to the "unknown" text, so a keyword
     * can match that text too.
     */
    public boolean isSearchMatched(String[] ketwords) {
        for (String keyword : ketwords) {
            boolean hasMatched = false;
            if (StringUtils.isEmpty(keyword))
                continue;
            // Each continue means this keyword has matched, so the method moves on to the next
            // one; reaching the end of the checks without a match returns false.
            if (this.getMusicName().toLowerCase().contains(keyword))
                continue;
            if (this.getAlbumName().toLowerCase().contains(keyword))
                continue;
            if (this.getSingerName().toLowerCase().contains(keyword))
                continue;
            if (this.getAlias() != null) {
                for (String alias : this.getAlias()) {
                    if (alias.toLowerCase().contains(keyword)) {
                        hasMatched = true;
                        break;
                    }
                }
            }
            if (!hasMatched && this.getTransNames() != null) {
                for (String transName : this.getTransNames()) {
                    if (transName.toLowerCase().contains(keyword)) {
                        hasMatched = true;
                        break;
                    }
                }
            }
            if (!hasMatched) {
                return false;
            }
        }
        return true;
    }


    public boolean isFeeSong() {
        // Reads `sp` directly and depends on `sp` being non-null.
        return this.sp.getFee() > 0;
    }

    public boolean isUnPayedFeeSong() {
        return this.isFeeSong() && !this.isPayedMusic();
    }

    public int getCommentCount() {
        return commentCount;
    }

    public void setCommentCount(int commentCount) {
        this.commentCount = commentCount;
    }

    public boolean canOtherUserShare() {
        // A song that is not a private cloud song reports Normal and passes; a cloud song passes
        // only as Normal or Yun_User_Pair.
        return getCloudSongType() == MusicInfo.Normal || getCloudSongType() == MusicInfo.Yun_User_Pair;
    }

    public boolean canAnonimousSubscribe() {
        return canOtherUserShare();
    }

    public int getCloudSongType() {
        // Hides `musicType` for songs that are not private cloud songs, so only cloud songs report
        // a cloud type.
        return isPrivateCloudSong() ? musicType : MusicInfo.Normal;
    }

    public String getSingerName() {
        return getSingerName(true);
    }

    public String getSingerNameAliasIfExist(int whichone) {
        // Only whichone == 1 looks at the first artist's first alias, and only when it is
        // non-empty; every other case falls back to the joined singer names.
        if (whichone == 1 && artists != null && artists.size() > 0 && artists.get(0).getAlias() != null
                && artists.get(0).getAlias().size() > 0 && StringUtils.isNotEmpty(artists.get(0).getAlias().get(0))) {
            return artists.get(0).getAlias().get(0);
        } else {
            return getSingerName();
        }
    }

    /**
     * Joins the non-null artists' names with "/", so ["A","B"] gives "A/B". An empty result falls
     * back to the cloud record's artist, then to "unknown" if needUnknown is set. Any exception
     * returns "unknown" even when needUnknown is false.
     */
    public synchronized String getSingerName(boolean needUnknown) {
        try {
            List<String> singerNames = new ArrayList<String>();
            if (artists != null && artists.size() > 0) {
                for (int i = 0; i < artists.size(); i++) {
                    Artist artist = artists.get(i);
                    if (artist != null) {
                        singerNames.add(artist.getName());
                    }
                }
            }
            String singerName = StringUtils.join(singerNames, "/");
            if (StringUtils.isEmpty(singerName)) {
                singerName = getCloudSongArtistName(needUnknown);
            }
            return singerName;
        } catch (Exception e) {
            e.printStackTrace();
            return NeteaseMusicApplication.getInstance().getString(R.string.unknown);
        }
    }

    private String getCloudSongArtistName() {
        return getCloudSongArtistName(true);
    }

    /**
     * Returns null when there is no cloud artist and needUnknown is false.
     */
    private String getCloudSongArtistName(boolean needUnknown) {
        String artistName = null;
        if (cloudSong != null) {
            artistName = cloudSong.getArtist();
        }
        if (StringUtils.isEmpty(artistName) && needUnknown) {
            artistName = NeteaseMusicApplication.getInstance().getResources().getString(R.string.unknown);
        }
        return artistName;
    }

    /**
     * With no artists it uses the cloud artist name (or "unknown"), and with an empty transName it
     * returns the plain joined names. Otherwise each artist's name gets " (x)", where x is the
     * first translated name or alias that contains transName ignoring case. The results are joined
     * with "/". For example, artists "A" (alias "Ay") and "B" with transName "ay" give "A (Ay)/B".
     */
    public String getSingerNameWithTransNames(String transName) {
        String artistName;
        List<Artist> artists = getArtists();
        if (artists == null || artists.size() == 0) {
            artistName = getCloudSongArtistName();
        } else if (!StringUtils.isNotEmpty(transName)) {
            artistName = getSingerName();
        } else {
            List<String> singerNames = new ArrayList<String>();
            int current = 0;
            artistName = "";
            for (Artist artist : this.artists) {
                artistName += artist.getName();
                singerNames.clear();
                if (artist.getTransNamesNew() != null) {
                    singerNames.addAll(artist.getTransNamesNew());
                }
                if (artist.getAlias() != null) {
                    singerNames.addAll(artist.getAlias());
                }
                if (singerNames.size() != 0) {
                    for (int i = 0; i < singerNames.size(); ++i) {
                        String singerName = singerNames.get(i);
                        if (singerName.toLowerCase().contains(transName.toLowerCase())) {
                            artistName += " (" + singerName + ")";
                            break;
                        }
                    }
                }
                current++;
                // Compares with the list size so that no "/" follows the last artist.
                if (current != artists.size()) {
                    artistName += "/";
                }
            }
            if (StringUtils.isEmpty(artistName)) {
                artistName = getSingerName();
            }
        }
        return artistName;
    }

    /**
     * Appends " (x)" for the first album translated name or alias that contains transName ignoring
     * case. For example, album "Blue" with alias "Azul" and transName "zu" gives "Blue (Azul)".
     * Without a transName or any candidates, it returns the plain album name with its fallbacks.
     */
    public String getAlbumNameWithTransNames(String transName) {
        String albumName = getAlbumName();
        if (!StringUtils.isNotEmpty(transName))
            return albumName;
        final Album album = getAlbum();
        if (album == null)
            return albumName;
        List<String> albumNames = new ArrayList<String>();
        if (album.getTransNames() != null) {
            albumNames.addAll(album.getTransNames());
        }
        if (album.getAlias() != null) {
            albumNames.addAll(album.getAlias());
        }
        if (albumNames.size() == 0)
            return albumName;
        for (String alias : albumNames) {
            if (alias.toLowerCase().contains(transName.toLowerCase())) {
                albumName += " (" + alias + ")";
                break;
            }
        }
        return albumName;
    }

    public String getAlbumName() {
        return getAlbumName(true);
    }

    public String getAlbumName(boolean needUnknown) {
        // A missing album or a null album name counts as empty, which sends the lookup to the
        // cloud record's album. If that is also empty, it returns "unknown" when needUnknown is
        // set.
        String albumName = album == null ? "" : album.getName() == null ? "" : album.getName();
        if (StringUtils.isEmpty(albumName)) {
            if (cloudSong != null) {
                albumName = cloudSong.getAlbum();
            }
            if (StringUtils.isEmpty(albumName) && needUnknown) {
                albumName = NeteaseMusicApplication.getInstance().getResources().getString(R.string.unknown);
            }
        }
        return albumName;
    }

    public String getMusicName() {
        return getMusicName(true);
    }

    /**
     * When `musicName` is empty, a name taken from the cloud record is written back into the
     * field, so later calls and toString see it. The "unknown" text is never stored.
     */
    public String getMusicName(boolean needUnknown) {
        String songName;
        if (!StringUtils.isEmpty(musicName)) {
            songName = musicName;
        } else {
            if (cloudSong != null) {
                if (!StringUtils.isEmpty(cloudSong.getSongName())) {
                    musicName = cloudSong.getSongName();
                } else {
                    if (!StringUtils.isEmpty(cloudSong.getFileName())) {
                        // use the file name without its extension
                        int firstIndex = cloudSong.getFileName().lastIndexOf(".");
                        if (firstIndex != -1) {
                            // Cuts at the last dot, so "track.01.mp3" becomes "track.01", while a
                            // name without a dot is kept whole.
                            musicName = cloudSong.getFileName().substring(0, firstIndex);
                        } else {
                            musicName = cloudSong.getFileName();
                        }
                    }
                }
            }
            songName = StringUtils.isEmpty(musicName) && needUnknown
                    ? NeteaseMusicApplication.getInstance().getResources().getString(R.string.unknown) : musicName;
        }
        return songName;
    }

    public PrivateCloudSong getCloudSong() {
        return cloudSong;
    }

    public void setCloudSong(PrivateCloudSong cloudSong) {
        this.cloudSong = cloudSong;
    }

    public int getTrackNo() {
        return trackNo;
    }

    public void setTrackNo(int trackNo) {
        this.trackNo = trackNo;
    }


    public boolean isSQ() {
        return sp != null ? sp.isSQ() : false;
    }

    public boolean isQQMusic() {
        return sp != null ? sp.isFee(8) : false;
    }

    public String getTrackCd() {
        return trackCd;
    }

    public void setTrackCd(String trackCd) {
        // Empty input is ignored, so `trackCd` keeps its previous value (initially "").
        if (StringUtils.isEmpty(trackCd))
            return;
        this.trackCd = trackCd;
    }

    public void setHasColorRing(boolean hasColorRing) {
        this.hasColorRing = hasColorRing;
    }

    public boolean hasColorRing() {
        return hasColorRing;
    }


    /**
     * When a song is a cloud song through `sp` only, with no cloud record, getCloudSongUserId
     * returns the current user's id and the first branch is taken. That is why the third branch
     * can read getCloudSong() without a null check.
     */
    public String getAppendCopyRight() {
        // The viewer's own private cloud songs take precedence over other-platform songs.
        return isPrivateCloudSong() && getCloudSongUserId() == UserSession.getInstance().getUserId() ? NeteaseMusicApplication.getInstance().getString(R.string.musicFromxxxYunPan, NeteaseMusicApplication.getInstance().getString(R.string.me)) :
                (isOtherPlatformMusic()) ? NeteaseMusicApplication.getInstance().getString(R.string.musicFromOtherPlatform) :
                  isPrivateCloudSong() ? StringUtils.isEmpty(getCloudSong().getNickName()) ?
                          NeteaseMusicApplication.getInstance().getString(R.string.musicFromYunPan) :
                          NeteaseMusicApplication.getInstance().getString(R.string.musicFromxxxYunPan, getCloudSong().getNickName()) : "";
    }

    public boolean needShowCloudIcon() {
        return sp.isCloudSong();
    }

    public boolean isPrivateCloudSong() {
        // Either the privilege flag or an attached cloud record is enough.
        return sp.isCloudSong() || cloudSong != null;
    }

    public long getCloudSongUserId() {
        // Returns 0 for songs that are not private cloud songs. For a cloud song without a cloud
        // record, the current user is taken as the owner.
        return isPrivateCloudSong() ? (cloudSong != null ? cloudSong.getUserId() : UserSession.getInstance().getUserId()) : 0;
    }

    public long getPrivateCloudSongId() {
        return isPrivateCloudSong() && cloudSong != null ? cloudSong.getSongId() : 0;
    }

    public boolean canPlayMusic() {
        // The online check only reads `sp`, so it runs first; the local check goes through the
        // download manager and the file system.
        return canPlayMusicOnline() || canPlayMusicLocal();
    }

    public boolean canPlayMusicLocal() {
        return canPlayState(getMusicPlayState(this));
    }

    public boolean canPlayMusicOnline() {
        return sp.getPlayMaxLevel() > 0;
    }

    public boolean canRealDownloadMusic() {
        return sp.getDownMaxLevel() > 0;
    }

    public boolean canPayDownalodMusic() {
        return sp.getFee() > 0;
    }

    public boolean canDownloadMusic() {
        return canRealDownloadMusic() || canPayDownalodMusic();
    }

    public boolean canCmt() {
        return sp.canCmt();
    }

    public boolean canSub() {
        return sp.canSub() || canSubLocal();
    }

    public boolean canShare() {
        return sp.canShare();
    }


    public boolean canHighLightMusic(MusicListAdapter localAdapter, boolean needCmt) {
        return needCmt ? hasCopyRight() || canPlayLocalCheck(localAdapter) : canPlayLocalCheck(localAdapter);
    }

    public boolean hasCopyRight() {
        return sp.getOfflinestatus() >= 0;
    }

    public boolean shouldGetToast() {
        return sp.isToast();
    }

    private boolean canPlayLocalCheck(MusicListAdapter localAdapter) {
        // The adapter is asked first, and the full play-state lookup runs only when the adapter
        // says no.
        return localAdapter != null ? localAdapter.canPlayLocally(this) || canPlayMusicLocal() : canPlayMusicLocal();
    }

    private boolean canSubLocal() {
        // `&&` binds tighter than `||`: a negative id is enough on its own, while any other id
        // needs a LocalMusicInfo whose file exists.
        return id < 0 || (this instanceof LocalMusicInfo) && ((LocalMusicInfo) this).getFilePath() != null && new File(((LocalMusicInfo) this).getFilePath()).exists();
    }

    public boolean isPayedMusic() {
        return sp.getPayed() > 0;
    }

    public boolean isFreePlayMusic() {
        return sp.getFreeLevel() > 0;
    }

    public boolean canPlayCanNotDownloadMusic() {
        // True when the song can be played online but its download level is 0 or below.
        return sp.getPlayMaxLevel() > 0 && sp.getDownMaxLevel() <= 0;
    }

    public boolean canDownloadCanNotPlayMusic() {
        return sp.isFee(16);
    }

    public boolean isOtherPlatformMusic() {
        // Either a non-empty source string or a positive `fromType` makes the song other-platform.
        return StringUtils.isNotEmpty(copyFrom) || fromType > 0;
    }

    public boolean showOtherPlatformMusicIcon() {
        // Private cloud songs never show the other-platform icon, even when their source fields
        // are set.
        return isOtherPlatformMusic() && !isPrivateCloudSong();
    }

    public boolean isMiGuMusic() {
        return fromType == R_TYPE_MIGU;
    }

    public boolean isShowMiGuIcon() {
        return isMiGuMusic();
    }

    private void readObject(ObjectInputStream objectInputStream) throws IOException, ClassNotFoundException {
        // Restores the serialized fields first. Then `sp` and `su` are replaced with defaults when
        // the stream held null or lacked them, because methods such as isFeeSong dereference `sp`
        // directly.
        objectInputStream.defaultReadObject();
        if (sp == null) {
            sp = SongPrivilege.getDefualtSongPrivilege();
        }
        if (su == null) {
            su = new SongUrlInfo();
        }
    }

    public boolean canBuySingleSong() {
        return sp.canBuySingleSong();
    }


    public boolean canReward() {
        return sp.songCanReward();
    }

    public boolean isPayAndNotVip() {
        return isPayedMusic() && !UserSession.getInstance().isAnyVip();
    }

    public boolean needSelectTargetBitrate() {
        // Only users without any VIP are asked to choose, and only for SQ songs whose download
        // level is at least 400000.
        return !UserSession.getInstance().isAnyVip() && sp.getDownMaxLevel() >= 400000 && sp.isSQ();
    }


    private static boolean isMusicFileExist(MusicInfo musicInfo) {
        // True only for a LocalMusicInfo whose file path is set and exists on disk.
        return musicInfo != null && musicInfo instanceof LocalMusicInfo && ((LocalMusicInfo) musicInfo).getFilePath() != null &&
                new File(((LocalMusicInfo) musicInfo).getFilePath()).exists();
    }

    public static boolean isMusicFileStrictExist(MusicInfo musicInfo) {
        // Falls back to play states 2, 7 or 8, so a download-manager file or a matched local file
        // also counts.
        return isMusicFileExist(musicInfo) || musicFileExistState(getMusicPlayState(musicInfo));
    }

    /**
     * Returns -1 for null. Java evaluates the getMusicPlayStates call before the argument of get,
     * so the filter id is read again after any matching. For example, a local song with id -7
     * matched to 123 is stored under 123 and is found under 123.
     */
    public static int getMusicPlayState(MusicInfo musicInfo) {
        if (musicInfo != null) {
            HashMap<Long, MusicInfo> musicInfos = new HashMap<Long, MusicInfo>(1);
            musicInfos.put(musicInfo.getFilterMusicId(), musicInfo);
            return getMusicPlayStates(musicInfos, true).get(musicInfo.getFilterMusicId());
        } else {
            return -1;
        }
    }

    /**
     * Starts from the download manager's states for the given ids. Ids in state -1 or 6 are then
     * checked against local files and the play cache, and a file that exists sets 7 or 8. When
     * needMatch is set, a matched local song is moved to its match id with state 8, and that match
     * id is recorded on its LocalMusicInfo. The returned map can therefore use different keys from
     * the input.
     */
    public static Map<Long, Integer> getMusicPlayStates(Map<Long, MusicInfo> musicInfos, boolean needMatch) {
        if (musicInfos == null || musicInfos.size() == 0) {
            return new HashMap<Long, Integer>();
        } else {
            Map<Long, Integer> playStates = NeteaseMusicApplication.getInstance().getDownloadManager().getPlayStates(musicInfos.keySet());

            Set<Long> unknowMusicIdList = new HashSet<Long>();
            Iterator<Map.Entry<Long, Integer>> playStateIterator = playStates.entrySet().iterator();
            Map.Entry<Long, Integer> playEntry;
            while (playStateIterator.hasNext()) {
                playEntry = playStateIterator.next();
                if (playEntry.getValue() == -1 || playEntry.getValue() == 6) {
                    unknowMusicIdList.add(playEntry.getKey());
                }
            }
            //本地匹配修改id
            Map<Long, Pair<Long[], String>> localMusicFileInfo = LocalMusicManager.getInstance().getMusicFileInfoMap(unknowMusicIdList);
            for (Map.Entry<Long, Pair<Long[], String>> entry : localMusicFileInfo.entrySet()) {
                if (entry == null || entry.getValue() == null)
                    continue;
                long musicId = entry.getKey();
                long matchid = 0;
                long albumId = 0;
                // Index 0 holds the match id and index 1 the album id; both are read only when the
                // array has more than one element, and otherwise they stay 0.
                if (entry.getValue().first != null && entry.getValue().first.length > 1) {
                    matchid = entry.getValue().first[0];
                }
                if (entry.getValue().first != null && entry.getValue().first.length > 1) {
                    albumId = entry.getValue().first[1];
                }

                String filePath = entry.getValue().second;
                if (StringUtils.isNotEmpty(filePath) && new File(filePath).exists()) {
                    // Re-keying needs every condition: a negative local id, a positive match id,
                    // an entry in both maps, and a LocalMusicInfo to receive the match id.
                    if (needMatch && musicId < 0 && matchid > 0 && playStates.containsKey(musicId) && musicInfos.containsKey(musicId)
                            && musicInfos.get(musicId) instanceof LocalMusicInfo) {
                        playStates.remove(musicId);
                        playStates.put(matchid, 8);
                        ((LocalMusicInfo) musicInfos.get(musicId)).setMatchId(matchid);
                    } else {
                        // When the id equals the album id, the result is 8 if there is a positive
                        // match id and 7 otherwise. For any other id, a positive id or a positive
                        // match id gives 8, and the rest get 7.
                        if (musicId == albumId) {
                            playStates.put(musicId, matchid > 0 ? 8 : 7);
                        } else {
                            if (musicId > 0 || matchid > 0) {
                                playStates.put(musicId, 8);
                            } else {
                                playStates.put(musicId, 7);
                            }

                        }
                    }
                    // Removing the id keeps the final play-cache loop from overwriting the state
                    // just set.
                    unknowMusicIdList.remove(musicId);
                } else {
                    // When the file is missing, only a song with audio in the play cache is given
                    // state 9, and only if it had no state or -1. Any other song keeps its download
                    // manager state.
                    long playkey = entry.getKey();
                    if (PlayService.hasCachedMusic(playkey) && (playStates.get(playkey) == -1
                            || playStates.get(playkey) == null)) {
                        playStates.put(playkey, 9);
                        unknowMusicIdList.remove(playkey);
                    }
                }
            }

            // Unknown ids that had no local file entry get the same play-cache rule as above.
            for (Long key : unknowMusicIdList) {
                if (PlayService.hasCachedMusic(key) && (playStates.get(key) == -1 || playStates.get(key) == null)) {
                    playStates.put(key, 9);
                }
            }
            return playStates;
        }
    }


    public static boolean canPlayState(int status) {
        // Besides the file states 2, 7 and 8, state 9 (audio found in the play cache) also counts
        // as playable.
        return musicFileExistState(status) || status == 9;
    }

    public static boolean musicFileExistState(int status) {
        return status == 2 || status == 7 || status == 8;
    }

    public String getAlbumCoverUrl() {
        return album != null ? album.getImage() : null;
    }

    public String getCoverUrl() {
        // Prefers the online album image, then the image embedded in a LocalMusicInfo, and
        // otherwise returns "".
        return StringUtils.isEmpty(getAlbumCoverUrl()) ? getLocalAlbumCoverUrl() : getAlbumCoverUrl();
    }

    public String getLocalAlbumCoverUrl() {
        return this instanceof LocalMusicInfo ? ((LocalMusicInfo) this).getInnerAlbumImage() : "";
    }

    public CharSequence getThirdTitle(boolean notShowYunSign) {
        // Returns the bracketed other-platform label only when the icon applies and notShowYunSign
        // is false; otherwise it returns null.
        if (showOtherPlatformMusicIcon() && !notShowYunSign) {
            return NeteaseMusicApplication.getInstance().getString(R.string.bracketsFormat, NeteaseMusicApplication.getInstance().getString(R.string.musicFromOtherPlatform));
        }
        return null;
    }

    @Override
    public String toString() {
        // Prints the raw fields, so musicName appears as stored and not as the fallback name that
        // getMusicName would return.
        return "MusicInfo{" +
                "mvId=" + mvId +
                ", musicName='" + musicName + '\'' +
                ", id=" + id +
                ", duration=" + duration +
                ", album=" + album +
                ", artists=" + artists +
                ", alias=" + alias +
                ", transNames=" + transNames +
                ", musicSource=" + musicSource +
                ", version=" + version +
                ", commentCount=" + commentCount +
                ", rtUrl='" + rtUrl + '\'' +
                ", musicType=" + musicType +
                ", rtype=" + rtype +
                ", fromType=" + fromType +
                ", sp=" + sp +
                ", su=" + su +
                ", rurl='" + rurl + '\'' +
                ", cloudSong=" + cloudSong +
                ", currentfilesize=" + currentfilesize +
                ", crbt='" + crbt + '\'' +
                ", currentMd5='" + currentMd5 + '\'' +
                ", currentBitRate=" + currentBitRate +
                ", alg='" + alg + '\'' +
                ", songBPM=" + songBPM +
                ", hearTime=" + hearTime +
                ", copyFrom='" + copyFrom + '\'' +
                ", categoryChar='" + categoryChar + '\'' +
                ", trackNo=" + trackNo +
                ", trackCd='" + trackCd + '\'' +
                ", hasColorRing=" + hasColorRing +
                ", targetBitrate=" + targetBitrate +
                ", rtUrls=" + rtUrls +
                '}';
    }
}
