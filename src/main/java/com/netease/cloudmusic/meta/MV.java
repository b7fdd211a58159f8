/*
 * Holds one music video as the server describes it, plus local fields: a header title for list
 * areas, and the bitrate and file size chosen for download. Playback and download rights come from
 * mvPrivilege, while per-resolution point costs come from downloadVideos. updateVideoInfo edits
 * that list in place, and getDownloadVideosJsonStr and parseDownloadVideosFromJson write it to
 * JSON text and read it back. copy takes over the server fields of another MV, and getCover fills
 * cover from coverId on first use.
 */
package com.netease.cloudmusic.meta;

import com.netease.cloudmusic.meta.virtual.SongPrivilege;
import com.netease.cloudmusic.meta.virtual.VideoInfo;
import com.netease.cloudmusic.utils.ImageUrlUtils;
import com.netease.cloudmusic.utils.StringUtils;

import org.json.JSONArray;
import org.json.JSONException;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A music video. downloadVideos lists the resolutions (br 240, 480, 720, 1080) it is offered in,
 * each with its size and the points its download costs.
 */
public class MV implements Serializable {
    private static final long serialVersionUID = 1L;

    private long id;
    private String name;
    private List<String> alias;
    private List<String> transNames;
    private long coverId;
    private String cover;
    private long artistId;
    private String artistName;
    /**
     * Starts as an empty list, but setArtists and copy can make it null, which getArtistsName
     * allows for.
     */
    private List<Artist> artists = new ArrayList<Artist>();
    private String publishTime;
    private String desc;
    private String briefDesc;
    private int duration;
    private int playCount;
    private int subCount;
    private int commentCount;
    private String commentThreadId;
    private boolean subscribed;
    private int type;
    private int lastRank = -1;
    private String areaTitle;
    /**
     * The resolution chosen for download. The point checks look for the video whose br equals it.
     * When no br is equal, as with the default 0 unless a video has br 0, those checks treat the
     * download as free.
     */
    private int currentBitrate;
    private long currentFileSize;
    private List<VideoInfo> downloadVideos = new ArrayList<VideoInfo>();
    /**
     * Starts as a new privilege object, so the privilege checks never meet null unless
     * setMvPrivilege or copy puts one in.
     */
    private MvPrivilege mvPrivilege = new MvPrivilege();

    public MV() {
    }

    /**
     * A header row standing for an area in the MV lists.
     */
    public MV(String areaTitle) {
        // All other fields keep their defaults: id 0, lastRank -1, and empty artist and video
        // lists.
        this.areaTitle = areaTitle;
    }

    /**
     * Takes over what the server said of this MV; a subclass keeps its own local fields.
     */
    public void copy(MV mv) {
        // Fields are assigned, not deep-copied. After this call both MVs share the same alias,
        // artists and downloadVideos lists and the same privilege object, so a change through one
        // shows in the other. areaTitle, currentBitrate and currentFileSize are left as they were.
        id = mv.id;
        name = mv.name;
        alias = mv.alias;
        transNames = mv.transNames;
        coverId = mv.coverId;
        cover = mv.cover;
        artistId = mv.artistId;
        artistName = mv.artistName;
        artists = mv.artists;
        publishTime = mv.publishTime;
        desc = mv.desc;
        briefDesc = mv.briefDesc;
        duration = mv.duration;
        playCount = mv.playCount;
        subCount = mv.subCount;
        commentCount = mv.commentCount;
        commentThreadId = mv.commentThreadId;
        subscribed = mv.subscribed;
        type = mv.type;
        lastRank = mv.lastRank;
        downloadVideos = mv.downloadVideos;
        mvPrivilege = mv.mvPrivilege;
    }

    /**
     * The video of the given resolution, else the best one below it; null when every video is
     * above it or there is none.
     */
    public static VideoInfo getPlayViedoInfoFromMvs(List<VideoInfo> videos, int br) {
        VideoInfo best = null;
        if (videos != null) {
            for (VideoInfo video : videos) {
                // Skips null entries and any video above the asked br. Example: with videos of br
                // 240, 480 and 1080, br 720 gives the 480 one and br 200 gives null.
                if (video == null || video.getBr() > br) {
                    continue;
                }
                // The test is strictly greater, so of two videos with the same br the first in the
                // list wins.
                if (best == null || video.getBr() > best.getBr()) {
                    best = video;
                }
            }
        }
        return best;
    }

    /**
     * Puts a freshly fetched video in place of the one of the same resolution.
     */
    public void updateVideoInfo(VideoInfo videoInfo) {
        // Needs a non-null downloadVideos list. Only the first video with the same br is replaced,
        // and a br not yet listed is added at the end, so the list never grows when the br already
        // exists.
        for (int i = 0; i < downloadVideos.size(); i++) {
            if (downloadVideos.get(i).getBr() == videoInfo.getBr()) {
                downloadVideos.set(i, videoInfo);
                return;
            }
        }
        downloadVideos.add(videoInfo);
    }

    public String getDownloadVideosJsonStr() {
        JSONArray array = new JSONArray();
        // Each entry is written with VideoInfo.toJson in list order, so
        // parseDownloadVideosFromJson gives the videos back in the same order.
        for (VideoInfo video : downloadVideos) {
            array.put(video.toJson());
        }
        return array.toString();
    }

    /**
     * Reads what getDownloadVideosJsonStr wrote; a blank or broken text gives an empty list.
     */
    public static List<VideoInfo> parseDownloadVideosFromJson(String json) {
        List<VideoInfo> videos = new ArrayList<VideoInfo>();
        if (StringUtils.isBlank(json)) {
            return videos;
        }
        // On a parse error the loop stops and the videos read before it are kept. A text broken
        // halfway therefore gives a partial list, not an empty one.
        try {
            JSONArray array = new JSONArray(json);
            for (int i = 0; i < array.length(); i++) {
                videos.add(VideoInfo.parse(array.getJSONObject(i)));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return videos;
    }

    private VideoInfo getCurrentVideo() {
        for (VideoInfo video : downloadVideos) {
            // Exact match only: no nearest resolution is looked for, unlike
            // getPlayViedoInfoFromMvs.
            if (video.getBr() == currentBitrate) {
                return video;
            }
        }
        return null;
    }

    public boolean isFeeMv() {
        return mvPrivilege.getFee() > 0;
    }

    public boolean isMemberFeeMv() {
        return mvPrivilege.isVipFee();
    }

    /**
     * The chosen resolution costs no points to download.
     */
    public boolean isFreePointCurBitMvDownload() {
        VideoInfo video = getCurrentVideo();
        // A null result means no video has the chosen br, and that counts as free.
        return video == null || video.getPoint() <= 0;
    }

    /**
     * Points were (or will be) spent on the download of the chosen resolution, which deleting it
     * loses.
     */
    public boolean isDownloadNeedPoint() {
        // A fee MV never needs points here, whatever its video costs. Example: fee 0 with the
        // chosen video costing 5 points gives true; fee 2 gives false.
        return !isFeeMv() && !isFreePointCurBitMvDownload();
    }

    /**
     * A privilege the server has not sent yet allows everything.
     */
    public boolean canPlayMv() {
        return !mvPrivilege.isValid() || mvPrivilege.getPlayMaxLevel() > 0;
    }

    public boolean canDownloadMv() {
        // A fee MV counts as downloadable even when the privilege's download level is 0.
        return !mvPrivilege.isValid() || mvPrivilege.getDownMaxLevel() > 0 || isFeeMv();
    }

    public boolean canCmt() {
        return mvPrivilege.canCmt();
    }

    public CharSequence getNameWithTransName(String keyword, boolean colorEnable) {
        String suffix = null;
        List<String> names = new ArrayList<String>();
        if (transNames != null) {
            names.addAll(transNames);
        }
        if (alias != null) {
            names.addAll(alias);
        }
        // Translated names come before aliases, and the first of them is the default suffix. With
        // a keyword, the first name that contains it, case ignored, is taken instead. For example,
        // names ["Live", "Remix"] with the keyword "rem" pick "Remix"; with no match the first
        // name stays.
        if (names.size() > 0) {
            suffix = names.get(0);
            if (StringUtils.isNotBlank(keyword)) {
                for (String n : names) {
                    if (n.toLowerCase().contains(keyword.toLowerCase())) {
                        suffix = n;
                        break;
                    }
                }
            }
        }
        return Artist.geneNameAndSuffixWithColor(name, suffix, colorEnable);
    }

    /**
     * The names of all artists joined with "/", or artistName when there are fewer than two.
     */
    public String getArtistsName() {
        // With one artist or none, the artistName field is returned, not the name in the list.
        // With more, null artists are skipped: A, null, B gives "A/B".
        if (artists == null || artists.size() <= 1) {
            return artistName;
        }
        List<String> names = new ArrayList<String>();
        for (Artist artist : artists) {
            if (artist != null) {
                names.add(artist.getName());
            }
        }
        return StringUtils.join(names, "/");
    }

    public String getCover() {
        // Built once from coverId when cover is blank and coverId is not 0, then cached in cover.
        // A later setCoverId therefore does not change it.
        if (StringUtils.isBlank(cover) && coverId != 0) {
            cover = ImageUrlUtils.buildCdnUrl(coverId);
        }
        return cover;
    }

    public void setCover(String cover) {
        this.cover = cover;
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

    public List<String> getAlias() {
        return alias;
    }

    public void setAlias(List<String> alias) {
        this.alias = alias;
    }

    public List<String> getTransNames() {
        return transNames;
    }

    public void setTransNames(List<String> transNames) {
        this.transNames = transNames;
    }

    public long getCoverId() {
        return coverId;
    }

    public void setCoverId(long coverId) {
        this.coverId = coverId;
    }

    public long getArtistId() {
        return artistId;
    }

    public void setArtistId(long artistId) {
        this.artistId = artistId;
    }

    public String getArtistName() {
        return artistName;
    }

    public void setArtistName(String artistName) {
        this.artistName = artistName;
    }

    public List<Artist> getArtists() {
        return artists;
    }

    public void setArtists(List<Artist> artists) {
        this.artists = artists;
    }

    public String getPublishTime() {
        return publishTime;
    }

    public void setPublishTime(String publishTime) {
        this.publishTime = publishTime;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public String getBriefDesc() {
        return briefDesc;
    }

    public void setBriefDesc(String briefDesc) {
        this.briefDesc = briefDesc;
    }

    public int getDuration() {
        return duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public int getPlayCount() {
        return playCount;
    }

    public void setPlayCount(int playCount) {
        this.playCount = playCount;
    }

    public int getSubCount() {
        return subCount;
    }

    public void setSubCount(int subCount) {
        this.subCount = subCount;
    }

    public int getCommentCount() {
        return commentCount;
    }

    public void setCommentCount(int commentCount) {
        this.commentCount = commentCount;
    }

    public String getCommentThreadId() {
        return commentThreadId;
    }

    public void setCommentThreadId(String commentThreadId) {
        this.commentThreadId = commentThreadId;
    }

    public boolean isSubscribed() {
        return subscribed;
    }

    public void setSubscribed(boolean subscribed) {
        this.subscribed = subscribed;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    /**
     * -1 when the MV was not on the previous chart.
     */
    public int getLastRank() {
        return lastRank;
    }

    public void setLastRank(int lastRank) {
        this.lastRank = lastRank;
    }

    public String getAreaTitle() {
        return areaTitle;
    }

    public int getCurrentBitrate() {
        return currentBitrate;
    }

    public void setCurrentBitrate(int currentBitrate) {
        this.currentBitrate = currentBitrate;
    }

    public long getCurrentFileSize() {
        return currentFileSize;
    }

    public void setCurrentFileSize(long currentFileSize) {
        this.currentFileSize = currentFileSize;
    }

    public List<VideoInfo> getDownloadVideos() {
        return downloadVideos;
    }

    public void setDownloadVideos(List<VideoInfo> downloadVideos) {
        this.downloadVideos = downloadVideos;
    }

    public MvPrivilege getMvPrivilege() {
        return mvPrivilege;
    }

    public void setMvPrivilege(MvPrivilege mvPrivilege) {
        this.mvPrivilege = mvPrivilege;
    }

    /**
     * An MV's privilege; sid is the song that the MV is sold with.
     */
    public static class MvPrivilege extends SongPrivilege {
        /**
         * Adds only the song id to what the song privilege holds. The fee, level and comment
         * checks above call the inherited methods.
         */
        private static final long serialVersionUID = 1L;

        private long sid;

        public long getSid() {
            return sid;
        }

        public void setSid(long sid) {
            this.sid = sid;
        }
    }

    /**
     * Used with the header-row constructor; copy leaves areaTitle untouched.
     */
    public void setAreaTitle(String areaTitle) {
        this.areaTitle = areaTitle;
    }
}
