/*
 * A serializable, cloneable data holder for one program: its id, name, introduction, creator
 * profile, main song and song list, counters, ranking values and the Radio it belongs to. Several
 * getters derive and cache values, so calling them can change fields. getCoverUrl builds coverUrl
 * from coverDocId, getCoverDocId parses the id back out of coverUrl, and getBlurCoverUrl builds a
 * blur URL from that id when none is stored. Getters that read the radio return 0, "" or null when
 * no radio is attached. getDjId and getBrand use the program's own value first and fall back to
 * the radio's.
 */
package com.netease.cloudmusic.meta;

import android.text.TextUtils;

import com.netease.cloudmusic.NeteaseMusicApplication;
import com.netease.cloudmusic.coolpad.R;
import com.netease.cloudmusic.api.ApiRequest;
import com.netease.cloudmusic.meta.virtual.PlayExtraInfo;
import com.netease.cloudmusic.utils.StringUtils;
import com.netease.cloudmusic.utils.ImageUrlUtils;

import im.yixin.sdk.util.StringUtil;

import java.io.Serializable;
import java.util.List;
import java.util.Locale;

public class Program implements Serializable, Cloneable {
    private static final long serialVersionUID = -5094071834322153867L;
    private long id;
    private String name;
    private String introduction;
    private long createTime;
    private Profile dj;
    private int listenerCount;
    private MusicInfo mainSong;
    private List<MusicInfo> musics;
    private String coverUrl;
    private String blurCoverUrl;
    private long coverDocId;
    private int serial;
    private int likedCount;    // 心动数量
    private int trackCount;
    private int commentCount;
    private int shareCount;
    private String threadId;
    /**
     * Starts as "", so getBrand returns the radio's name until a non-blank brand is set.
     */
    private String brand = "";

    private int lastRank;
    private int rank;
    private int score;
    private boolean liked;

    private List<String> channels;

    private Radio radio;
    private long duration = 0;
    private String reason;

    public boolean isReward() {
        return reward;
    }

    private boolean reward;

    public void setReward(boolean reward) {
        this.reward = reward;
    }

    public String getReason() {
        return reason;
    }

    public void setReason(String reason) {
        this.reason = reason;
    }

    private String alg;
    public String getAlg() {
        // Never returns null: a missing alg becomes "", so callers can concatenate or compare it
        // without a null check.
        return alg != null ? alg : "";
    }

    public void setAlg(String alg) {
        this.alg = alg;
    }

    public int getRank() {
        return rank;
    }

    public void setRank(int rank) {
        this.rank = rank;
    }

    public int getScore() {
        return score;
    }

    public void setScore(int score) {
        this.score = score;
    }

    public int getLastRank() {
        return lastRank;
    }

    public void setLastRank(int lastRank) {
        this.lastRank = lastRank;
    }

    public Radio getRadio() {
        return radio;
    }

    public void setRadio(Radio radio) {
        this.radio = radio;
    }

    public int getLikedCount() {
        return likedCount;
    }

    public void setLikedCount(int likedCount) {
        this.likedCount = likedCount;
    }

    public List<String> getChannels() {
        return channels;
    }

    public void setChannels(List<String> channels) {
        this.channels = channels;
    }

    public Program() {
    }

    public Program(long id, String name, String introduction, String coverUrl) {
        super();
        this.id = id;
        this.name = name;
        this.introduction = introduction;
        this.coverUrl = coverUrl;
    }

    @Override
    public Program clone() {
        // Object.clone makes a shallow copy, so dj, mainSong, musics, channels and radio are
        // shared with the original; adding to the clone's musics list changes the original's list
        // too. The catch branch would leave null, but Object.clone throws that exception only for
        // classes that do not declare Cloneable, and this one does.
        Program o = null;
        try {
            o = (Program) super.clone();
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
        }
        return o;
    }

    /**
     * The subscriber count is stored on the radio, not on the program; the result is 0 when no
     * radio is attached.
     */
    public int getRadioSubCount() {
        return radio != null ? radio.getSubCount() : 0;
    }

    /**
     * Ignored when no radio is attached, so a later getRadioSubCount still returns 0.
     */
    public void setRadioSubCount(int count) {
        if (radio != null) {
            radio.setSubCount(count);
        }
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getIntroduction() {
        return introduction;
    }

    public void setIntroduction(String introduction) {
        this.introduction = introduction;
    }

    public long getCreateTime() {
        return createTime;
    }

    public void setCreateTime(long createTime) {
        this.createTime = createTime;
    }

    public Profile getDj() {
        return dj;
    }

    public void setDj(Profile dj) {
        this.dj = dj;
    }

    /**
     * Uses the program's own dj when its user id is non-zero, otherwise the radio's DJ id, which
     * is itself 0 when the radio has no dj, otherwise 0. Example: a dj with id 0 and a radio whose
     * dj id is 77 gives 77.
     */
    public long getDjId() {
        long djId = 0;
        if (dj != null && dj.getUserId() != 0) {
            djId = dj.getUserId();
        } else if (radio != null) {
            djId = radio.getDJId();
        }
        return djId;
    }

    public long getRadioId() {
        return radio != null ? radio.getRadioId() : 0;
    }

    public String getRadioName() {
        return radio != null ? radio.getName() : "";
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public List<MusicInfo> getMusics() {
        return musics;
    }

    public void setMusics(List<MusicInfo> musics) {
        this.musics = musics;
    }

    public MusicInfo getMainSong() {
        return mainSong;
    }

    public void setMainSong(MusicInfo mainSong) {
        this.mainSong = mainSong;
    }

    public String getCoverUrl() {
        // Fills coverUrl from coverDocId only when coverUrl is null or empty, then keeps that
        // value. A later setCoverDocId therefore does not change a URL that was already built.
        if (TextUtils.isEmpty(coverUrl)) {
            coverUrl = ImageUrlUtils.buildCdnUrl(coverDocId);
        }

        return coverUrl;
    }

    public void setCoverUrl(String coverUrl) {
        this.coverUrl = coverUrl;
    }

    public long getCoverDocId() {
        // Works the other way from getCoverUrl: when coverDocId is 0 and a URL exists, it parses
        // the text between the last '/' and the last '.' and keeps the result. Example:
        // ".../4521.jpg" gives 4521. That text must be decimal digits, or Long.parseLong throws
        // NumberFormatException. A URL with no '.' throws StringIndexOutOfBoundsException from
        // substring.
        if (coverDocId == 0 && !TextUtils.isEmpty(coverUrl)) {
            coverDocId = Long
                    .parseLong(coverUrl.substring(coverUrl.lastIndexOf("/") + 1, coverUrl.lastIndexOf('.')));
        }
        return coverDocId;
    }

    public void setCoverDocId(long coverDocId) {
        this.coverDocId = coverDocId;
    }

    public int getSerial() {
        return serial;
    }

    public void setSerial(int serial) {
        this.serial = serial;
    }

    public int getListenerCount() {
        return listenerCount;
    }

    public void setListenerCount(int listenerCount) {
        this.listenerCount = listenerCount;
    }

    public long getDuration() {
        return duration;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public int getShareCount() {
        return shareCount;
    }

    public void setShareCount(int shareCount) {
        this.shareCount = shareCount;
    }

    public String getThreadId() {
        return threadId;
    }

    public void setThreadId(String threadId) {
        this.threadId = threadId;
    }

    public int getCommentCount() {
        return commentCount;
    }

    public void setCommentCount(int commentCount) {
        this.commentCount = commentCount;
    }

    public String getBlurCoverUrl() {
        // Returns the stored blur URL when it is non-empty. Otherwise it builds one from
        // getCoverDocId(), which may first parse coverUrl. The built URL is not stored.
        return TextUtils.isEmpty(blurCoverUrl) ? createBlruImageByDocId(getCoverDocId()) : blurCoverUrl;
    }

    public void setBlurCoverUrl(String blurCoverUrl) {
        this.blurCoverUrl = blurCoverUrl;
    }

    public String getBrand() {
        // A blank brand falls back to the radio's name. With no radio, the stored brand is
        // returned as it is, blank or null.
        if (StringUtil.isBlank(brand)) {
            if (radio != null) {
                return radio.getName();
            }
        }
        return brand;
    }

    public void setBrand(String brand) {
        this.brand = brand;
    }

    /**
     * Example: doc id 4521 gives apiBase + "dj/img/blur/4521".
     */
    public static String createBlruImageByDocId(long coverDocId) {
        // Locale.US keeps the %d digits ASCII whatever the device locale is.
        return ApiRequest.apiBase + String.format(Locale.US, "dj/img/blur/%d", coverDocId);
    }

    public int getTrackCount() {
        return trackCount;
    }

    public void setTrackCount(int trackCount) {
        this.trackCount = trackCount;
    }

    public boolean isLiked() {
        return liked;
    }

    public void setLiked(boolean liked) {
        this.liked = liked;
    }

    public String getDJNickName() {
        // Returns "" when no dj is set.
        return getDj() != null ? getDj().getNickname() : "";
    }

    /**
     * Returns a non-blank alias if there is one, otherwise the nickname, which may itself be null.
     * The result is "" only when there is no dj.
     */
    public String getDJAliasNone() {
        Profile dj = getDj();
        if (dj != null) {
            if (StringUtils.isNotBlank(dj.getAlias())) {
                return dj.getAlias();
            } else {
                return dj.getNickname();
            }
        }
        return "";
    }

    public String getTagName() {
        // Returns the radio's category text, or "" when no radio is attached.
        return getRadio() != null ? getRadio().getCategory() : "";
    }

    @Override
    public String toString() {
        // Prints the radio by its name only, or "null" when none is attached. reason, alg and
        // reward are not included.
        return "Program [id=" + id + ", name=" + name + ", introduction=" + introduction + ", createTime="
                + createTime + ", duration=" + duration + ", dj=" + dj + ", mainSong=" + mainSong + ", listenerCount="
                + listenerCount + ", musics=" + musics + ", coverUrl=" + coverUrl + ", blurCoverUrl=" + blurCoverUrl
                + ", coverDocId=" + coverDocId + ", serial=" + serial + ", likedCount=" + likedCount + ", trackCount="
                + trackCount + ", radio=" + (radio != null ? radio.getName() : "null") + ", commentCount="
                + commentCount + ", shareCount=" + shareCount + ", threadId=" + threadId + ", brand=" + brand
                + ", channels=" + channels + ", lastRank=" + lastRank + ", rank=" + rank + ", score=" + score
                + ", liked=" + liked + "]";
    }

    public PlayExtraInfo getPlayExtraInfo() {
        // The play source comes from the main song; the result is null when there is none.
        return mainSong != null ? mainSong.getMusicSource() : null;
    }

    public PlayExtraInfo getRadioPlayExtraInfo() {
        // Uses the attached radio with no alg.
        return getRadioPlayExtraInfo(radio, null);
    }

    public static PlayExtraInfo getRadioPlayExtraInfo(Radio radio, String alg){
        // The source id is the radio id. The label is the playSourceProgramRadio resource filled
        // with the radio name, and the type code is fixed at 2. The result is null for a null
        // radio. The application instance must exist, because the label is read from its
        // resources.
        return radio != null ? new PlayExtraInfo(radio.getRadioId(),
                NeteaseMusicApplication.getInstance().getString(R.string.playSourceProgramRadio, radio.getName()),
                2, null, alg) : null;
    }
}
