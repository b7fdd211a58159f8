/*
 * A feed post model. It holds the author, counters, message text, pictures and recommendation
 * info, plus one untyped resource slot whose meaning is chosen by the integer type. Resource
 * setters store any object without touching type. The typed getters hand it back only when type
 * matches, and most also need an instanceof match; otherwise they return null. Callers must
 * therefore set type, directly or through setTypeByResourceType, to agree with the resource they
 * store. trackState follows the send lifecycle, and the predicates near the end combine message,
 * pictures, resource type and the forwarded post to classify how a post is laid out.
 */
package com.netease.cloudmusic.meta;

import com.netease.cloudmusic.meta.virtual.ConcertInfo;
import com.netease.cloudmusic.meta.virtual.UserTrackPicInfo;
import com.netease.cloudmusic.meta.virtual.UserTrackRcmdInfo;
import com.netease.cloudmusic.session.SessionManager;
import com.netease.cloudmusic.utils.NeteaseMusicUtils;
import com.netease.cloudmusic.utils.StringUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class UserTrack implements Serializable, Cloneable {
    /**
     * Send state read by the three isPost methods: 1 or 2 means sending, 3 means sent and 4 means
     * failed. It starts at 3, so a post built from server data counts as sent unless changed.
     */
    public int trackState = 3;
    private static final long serialVersionUID = 7477655921427730494L;
    private long id;
    private String uuid;
    private int commentCount, forwardCount, likedCount;
    private List<UserTrackPicInfo> pics;
    private UserTrackRcmdInfo rcmdInfo;
    private String commentThreadId;
    private String msg;
    private Profile user;
    private int type;// type 动态类型
    private int tmplId;
    private long actId;
    private long eventTime; //事件发生时间
    private String actName;
    private long expireTime;
    private String target;
    /**
     * Shared slot for the attached object; its class depends on type, such as a PlayList for
     * SHARE_SONGLIST, a UserTrack for FORWARD_EVENT or an ArrayList for the batch recommendation
     * types.
     */
    protected Object resource;
    private String trackName;
    private boolean doILiked;
    private List<Profile> latestLikedUsers;
    private boolean starTrack = false;
    /**
     * Starts at 0, which matches none of the ACTIVITY_TRACK_TYPE constants until set.
     */
    private int activityTrackType = 0;
    private long showTime;//展示时间

    public UserTrack(String trackName, int activityTrackType) {
        this.trackName = trackName;
        this.activityTrackType = activityTrackType;
    }

    public UserTrack() {
    }

    /**
     * True for the plain share types and TYPE_NO_RESOURCE; forwards, MVs, comments, subjects and
     * batch recommendations return false.
     */
    public static boolean isCommonType(int trackType) {
        return trackType == TYPE.SHARE_SONGLIST || trackType == TYPE.SHARE_DJ_PROGRAM
                || trackType == TYPE.SHARE_MUSIC || trackType == TYPE.SHARE_ALBUM
                || trackType == TYPE.SHARE_RADIO || trackType == TYPE.SHARE_CONCERT
                || trackType == TYPE.SHARE_ARTIST || trackType == TYPE.SHARE_YUN_MUSIC
                || trackType == TYPE.TYPE_NO_RESOURCE;
    }

    /**
     * Numeric post types kept in type; they decide which resource getter returns a non-null value.
     */
    public interface TYPE {
        int USER_TRACK_UNKNOW = -1;
        @Deprecated
        int CREATE_SONGLIST = 12;//创建歌单 弃用
        int SHARE_SONGLIST = 13;
        @Deprecated
        int SUBSCRIBE_SONGLIST = 14;
        @Deprecated
        int CREATE_DJ_PROGRAM = 16;
        int SHARE_DJ_PROGRAM = 17;
        int SHARE_MUSIC = 18;
        int SHARE_ALBUM = 19;
        int FORWARD_EVENT = 22;
        int SUBSCRIBE_DJ_PROGRAM = 23;
        int SHARE_SUBJECT = 24;
        @Deprecated
        int EVENT_TRACK = 25;
        @Deprecated
        int SHARE_ACTIVITY = 26;
        @Deprecated
        int SUBSCRIBE_RADIO = 27;
        int SHARE_RADIO = 28;
        @Deprecated
        int CREATE_RADIO = 29;//创建电台 弃用
        int SHARE_YUN_MUSIC = 30;
        int SHARE_MV = 21;//分享MV
        int TYPE_SHARE_COMMENT = 31;//分享评论

        /**
         * 批量推荐 歌手，resource 为 Artist 列表
         */
        int TYPE_RCMD_ARTISTS = 34;
        int SHARE_CONCERT = 38;


        /**
         * 批量推荐 活动，resource 为 TrackActivity 列表
         */
        int TYPE_RCMD_ACTIVITY_BATCH = 37;


        /**
         * 无资源 动态
         */
        int TYPE_NO_RESOURCE = 35;

        int TYPE_RCMD_ACTIVITY = 33;
        int TYPE_RCMD_COMMENT = 32;

        /**
         * 歌手
         */
        int SHARE_ARTIST = 36;
    }

    public interface ACTIVITY_TRACK_TYPE {
        int ACTIVITY_TRACK_TYPE_HOT_TRACK_TITLE = 1;
        int ACTIVITY_TRACK_TYPE_NEW_TRACK_TITLE = 2;
        int ACTIVITY_TRACK_TYPE_COMMON = 3;
        int ACTIVITY_TRACK_TYPE_STAR_COMMON = 4;
        int ACTIVITY_TRACK_TYPE_STAR_ANSWER = 5;
    }

    public List<Artist> getArtists() {
        // Checks only type, with no instanceof test, and casts the resource to ArrayList; any
        // other type gives null.
        return type == TYPE.TYPE_RCMD_ARTISTS ? (ArrayList<Artist>) resource : null;
    }

    public List<TrackActivity> getActivities() {
        return type == TYPE.TYPE_RCMD_ACTIVITY_BATCH ? (ArrayList<TrackActivity>) resource : null;
    }

    /**
     * Stores the list but leaves type as it is, so getArtists returns it only once type is
     * TYPE_RCMD_ARTISTS.
     */
    public void setArtists(List<Artist> artists) {
        this.resource = artists;
    }

    public Object getResource() {
        return resource;
    }

    public void setResource(Object resource) {
        this.resource = resource;
    }

    public UserTrackRcmdInfo getRcmdInfo() {
        return rcmdInfo;
    }

    public void setRcmdInfo(UserTrackRcmdInfo rcmdInfo) {
        this.rcmdInfo = rcmdInfo;
    }

    public String getRcmdReason() {
        // Gives an empty string instead of null when no recommendation info exists, while
        // getRcmdAlg gives null in the same case.
        return rcmdInfo != null ? rcmdInfo.getRcmdReason() : "";
    }

    public String getRcmdAlg() {
        return rcmdInfo != null ? rcmdInfo.getRcmdAlg() : null;
    }

    /**
     * Reuses the existing info object when there is one, so any holder of that object sees the new
     * reason and algorithm.
     */
    public void setRcmdReasonAndAlg(String reason, String alg) {
        if (rcmdInfo == null) {
            rcmdInfo = new UserTrackRcmdInfo(reason, alg);
        } else {
            rcmdInfo.setRcmdReason(reason);
            rcmdInfo.setRcmdAlg(alg);
        }
    }

    public List<UserTrackPicInfo> getPics() {
        return pics;
    }

    public void setPics(List<UserTrackPicInfo> pics) {
        this.pics = pics;
    }

    public long getActId() {
        // A TrackActivity stored as resource wins over the actId field, whatever the type;
        // getActivityActId below returns the same value.
        return (getTrackActivity() != null) ? getTrackActivity().getActId() : actId;
    }

    public long getActivityActId() {
        return (getTrackActivity() != null) ? getTrackActivity().getActId() : actId;
    }

    public String getActivityActName() {
        return (getTrackActivity() != null) ? getTrackActivity().getTitle() : actName;
    }

    public void setActId(long actId) {
        this.actId = actId;
    }

    public String getActName() {
        return actName;
    }

    public void setActName(String actName) {
        this.actName = actName;
    }

    public String getMsg() {
        // Null message is read as an empty string, so callers never see null here.
        return (msg == null ? "" : msg);
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public int getForwardCount() {
        return forwardCount;
    }

    public void setForwardCount(int forwardCount) {
        this.forwardCount = forwardCount;
    }

    public int getLikedCount() {
        return likedCount;
    }

    public void setLikedCount(int likedCount) {
        this.likedCount = likedCount;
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

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public Profile getUser() {
        // Creates and keeps an empty Profile on first call, so this never returns null. After that
        // call, getUserId and the other checks that read the user field directly also see a
        // non-null user.
        if (user == null) {
            user = new Profile();
        }
        return user;
    }

    public int getTrackState() {
        return trackState;
    }

    // 动态正在发送
    public boolean isPostingTrack() {
        // States 1 and 2 both count as sending; neither is tied to a name here.
        return trackState == 1 || trackState == 2;
    }

    // 动态发送失败
    public boolean isPostFailedTrack() {
        return trackState == 4;
    }

    // 动态发送成功
    public boolean isPostSuccessTrack() {
        return trackState == 3;
    }

    public void setTrackState(int state) {
        trackState = state;
    }

    public void setUser(Profile user) {
        this.user = user;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getTmplId() {
        return tmplId;
    }

    public void setTmplId(int tmplId) {
        this.tmplId = tmplId;
    }

    public long getEventTime() {
        // Falls back to showTime when eventTime is 0; for example eventTime 0 and showTime 5000
        // give 5000.
        return eventTime != 0 ? eventTime : getShowTime();
    }

    public void setEventTime(long eventTime) {
        this.eventTime = eventTime;
    }

    public String getTarget() {
        return target;
    }

    public void setTarget(String target) {
        this.target = target;
    }

    public long getExpireTime() {
        return expireTime;
    }

    public void setExpireTime(long expireTime) {
        this.expireTime = expireTime;
    }

    public String getTrackName() {
        // A blank stored name gives the name derived from type, so clearing the name restores the
        // type-based default.
        return StringUtils.isBlank(trackName) ? NeteaseMusicUtils.getTrackNameByType(type) : trackName;
    }

    public void setTrackName(String trackName) {
        this.trackName = trackName;
    }

    public boolean isDoILiked() {
        return doILiked;
    }

    public void setDoILiked(boolean doILiked) {
        this.doILiked = doILiked;
    }

    public List<Profile> getLatestLikedUsers() {
        // Returns a new empty list each time the field is null without storing it, so items added
        // to that list are lost.
        if (latestLikedUsers == null) {
            return new ArrayList<>();
        }
        return latestLikedUsers;
    }

    public void setLatestLikedUsers(List<Profile> latestLikedUsers) {
        this.latestLikedUsers = latestLikedUsers;
    }


    public long getShowTime() {
        return showTime;
    }

    public void setShowTime(long showTime) {
        this.showTime = showTime;
    }

    /**
     * Maps a resource kind code to a post type. For example, code 4 sets SHARE_MUSIC (18), and an
     * unmapped code such as 2 sets TYPE_NO_RESOURCE. Only type changes; resource must be set on
     * its own.
     */
    public void setTypeByResourceType(int commentType) {
        switch (commentType) {
            case 0:
                this.type = TYPE.SHARE_SONGLIST;
                break;
            case 1:
                this.type = TYPE.SHARE_DJ_PROGRAM;
                break;
            case 3:
                this.type = TYPE.SHARE_ALBUM;
                break;
            case 4:
                this.type = TYPE.SHARE_MUSIC;
                break;
            case 14:
                this.type = TYPE.SHARE_RADIO;
                break;
            case 22:
                this.type = TYPE.SHARE_CONCERT;
                break;
            case 60:
                this.type = TYPE.SHARE_ARTIST;
                break;
            default:
                this.type = TYPE.TYPE_NO_RESOURCE;
                break;
        }
    }

    public void setMusicInfo(MusicInfo musicInfo) {
        // Like every resource setter here, this replaces the previous resource whatever its class,
        // and getMusicInfo still needs type SHARE_MUSIC or SHARE_YUN_MUSIC.
        this.resource = musicInfo;
    }

    /**
     * 设置资源为歌单对象
     *
     * @param playlist
     */
    public void setPlayList(PlayList playlist) {
        this.resource = playlist;
    }


    /**
     * 设置资源为DJ Program
     *
     * @param program
     */
    public void setProgram(Program program) {
        this.resource = program;
    }

    /**
     * 设置资源为专辑对象
     *
     * @param album
     */
    public void setAlbum(Album album) {
        this.resource = album;
    }

    public void setConcert(ConcertInfo concertInfo) {
        this.resource = concertInfo;
    }

    /**
     * 设置资源为艺人对象
     *
     * @param artist
     */
    public void setArtist(Artist artist) {
        this.resource = artist;
    }

    /**
     * 设置资源为WebMV对象
     *
     * @param webMV
     */
    public void setMv(MV webMV) {
        this.resource = webMV;
    }


    /**
     * 设置资源为Radio
     *
     * @param radio
     */
    public void setRadio(Radio radio) {
        this.resource = radio;
    }

    /**
     * 设置资源为评论
     *
     * @param comment
     */
    public void setComment(Comment comment) {
        this.resource = comment;
    }

    /**
     * 设置资源为Subject
     *
     * @param subject
     */
    public void setSubject(Subject subject) {
        this.resource = subject;
    }

    /**
     * 设置资源为转发原动态(Type为 22)
     *
     * @param track
     */
    public void setForwardTrack(UserTrack track) {
        this.resource = track;
    }

    /**
     * 获取动态内的DJ电台信息
     *
     * @return
     */
    public Program getProgram() {
        // Needs both the type and the runtime class to match, so a Program stored under another
        // type reads as null.
        return (type == TYPE.SHARE_DJ_PROGRAM && resource instanceof Program) ? (Program) resource : null;
    }

    /**
     * 获取歌单信息
     *
     * @return
     */
    public PlayList getPlayList() {
        return (type == TYPE.SHARE_SONGLIST && resource instanceof PlayList) ? (PlayList) resource : null;
    }

    /**
     * 获取专辑信息
     *
     * @return
     */
    public Album getAlbum() {
        return (type == TYPE.SHARE_ALBUM && resource instanceof Album) ? (Album) resource : null;
    }

    /**
     * 获取live信息
     *
     * @return
     */
    public ConcertInfo getConcert() {
        return (type == TYPE.SHARE_CONCERT && resource instanceof ConcertInfo) ? (ConcertInfo) resource : null;
    }

    /**
     * 获取艺人信息
     *
     * @return
     */
    public Artist getArtist() {
        return (type == TYPE.SHARE_ARTIST && resource instanceof Artist) ? (Artist) resource : null;
    }

    /**
     * 获取WebMV信息
     *
     * @return
     */
    public MV getMv() {
        return (type == TYPE.SHARE_MV && resource instanceof MV) ? (MV) resource : null;
    }

    /**
     * 获取Radio信息
     *
     * @return
     */
    public Radio getRadio() {
        return (type == TYPE.SHARE_RADIO && resource instanceof Radio) ? (Radio) resource : null;
    }

    /**
     * 获取评论对象
     *
     * @return
     */
    public Comment getComment() {
        // Accepts either comment type, a shared comment or a recommended one.
        return ((type == TYPE.TYPE_SHARE_COMMENT || type == TYPE.TYPE_RCMD_COMMENT) && resource instanceof Comment) ? (Comment) resource : null;
    }

    /**
     * 获取分享的音乐信息
     *
     * @return
     */
    public MusicInfo getMusicInfo() {
        // For SHARE_MUSIC the resource is cast without an instanceof test. For SHARE_YUN_MUSIC it
        // must be a MusicInfo. Any other type gives null.
        return ((type == TYPE.SHARE_MUSIC)
                || (type == TYPE.SHARE_YUN_MUSIC && (resource instanceof MusicInfo))) ? (MusicInfo) resource : null;
    }

    /**
     * 获取转发的原动态
     *
     * @return
     */
    public UserTrack getForwardTrack() {
        return (type == TYPE.FORWARD_EVENT && resource instanceof UserTrack) ? (UserTrack) resource : null;
    }

    /**
     * 创建一个活动的用户动态的实例
     */
    public static UserTrack newActivityTrackInstance(String name, int trackType) {
        // Sets only the name and the activity track type; type stays 0 and trackState stays 3.
        return new UserTrack(name, trackType);
    }

    /**
     * 获取分享的专题信息
     *
     * @return
     */
    public Subject getSubject() {
        return (type == TYPE.SHARE_SUBJECT && resource instanceof Subject) ? (Subject) resource : null;
    }

    /**
     * 获取活动动态的信息
     *
     * @return
     */
    public TrackActivity getTrackActivity() {
        // Ignores type and returns any TrackActivity held as the resource.
        return (resource instanceof TrackActivity) ? (TrackActivity) resource : null;
    }

    /******************************************** Model层的公共逻辑 ***************************************/


    /**
     * 本人发布的动态且不是资源推荐动态
     *
     * @return
     */
    public boolean isMyTrackAndNotRcmdTrack() {
        // Reads the user field directly, so a post with no author is never counted as mine. It
        // compares the author's id with the session's current user id and excludes recommended
        // posts.
        return user != null && user.getUserId() == SessionManager.getInstance().getUserId() && !isRcmdTrack();
    }

    /*
     * 是否是分享音乐的动态
     * */
    public boolean isShareMusicInofTrack() {
        // Follows the forward chain as deep as it goes. For example, a FORWARD_EVENT holding a
        // FORWARD_EVENT that holds a SHARE_MUSIC post returns true.
        return type == TYPE.SHARE_MUSIC || (type == TYPE.FORWARD_EVENT && getForwardTrack() != null && getForwardTrack().isShareMusicInofTrack());
    }

    /*
     * 获得分享音乐的动态
     * */
    public MusicInfo getShareMusicInfo() {
        // Looks down only one level. For a forward of a forward, isShareMusicInofTrack can be true
        // while the inner getMusicInfo returns null because that post's type is FORWARD_EVENT.
        return (isShareMusicInofTrack()) ? (type == TYPE.SHARE_MUSIC ? getMusicInfo() : getForwardTrack().getMusicInfo()) : null;
    }

    /*
     * 是否是资源推荐动态
     * */
    public boolean isRcmdTrack() {
        // Any non-null rcmdInfo marks the post as recommended, even one whose reason and algorithm
        // are null.
        return rcmdInfo != null;
    }

    public boolean canDisLiskRcmdTrack() {
        // Goes through getUser, so a post with no author gets an empty Profile stored before the
        // following check.
        return rcmdInfo != null && !getUser().isFollowing();
    }

    public boolean isNotRcmdTrack() {
        return rcmdInfo == null;
    }

    public long getUserId() {
        // Returns 0 while the user field is still null, but after getUser has run it returns the
        // empty profile's id.
        return user != null ? user.getUserId() : 0L;
    }

    public String getUserNickName() {
        return user != null ? user.getNickname() : "";
    }

    public boolean isNeedUrlAnalyzeInMsg() {
        // URL parsing in the message is allowed when the author either has it switched on or holds
        // the parse permission.
        return user != null && (user.isUrlAnalyze() || user.hasUrlParsePermission());
    }

    public boolean isNeedUrlAnalyzeInRepostMsg() {
        // getUser on the forwarded post never returns null, so the null test always passes once a
        // forwarded post exists.
        return getForwardTrack() != null && getForwardTrack().getUser() != null && (getForwardTrack().getUser().isUrlAnalyze() || getForwardTrack().getUser().hasUrlParsePermission());
    }

    public boolean isActivityOutOfDate() {
        // Compares with System.currentTimeMillis(), so the activity end time is read as epoch
        // milliseconds.
        return getTrackActivity() != null
                && System.currentTimeMillis() > getTrackActivity().getEndTime();
    }

    public boolean isOnlyPic() {
        // Requires no forwarded post, so hasPic here only sees this post's own pictures. A post
        // with pictures and neither message nor activity name qualifies.
        return getForwardTrack() == null && StringUtils.isBlank(msg) && StringUtils.isBlank(actName)
                && isNoResource()
                && hasPic();
    }

    public boolean isOnlyMsg() {
        // Either a message or an activity name is enough, but pictures, a resource or a forwarded
        // post rule it out.
        return getForwardTrack() == null && (StringUtils.isNotBlank(msg) || StringUtils.isNotBlank(actName))
                && isNoResource()
                && !hasPic();
    }

    public boolean isOnlyRepostMsg() {
        // Checks the forwarded post's message but this post's own activity name. The !hasPic test
        // also looks at the forwarded post's pictures.
        return getForwardTrack() != null && (StringUtils.isNotBlank(getForwardTrack().getMsg()) || StringUtils.isNotBlank(actName))
                && getForwardTrack().getType() == TYPE.TYPE_NO_RESOURCE
                && !hasPic();
    }

    public boolean isNoResource() {
        return type == TYPE.TYPE_NO_RESOURCE;
    }

    public boolean hasPic() {
        // Counts pictures on this post or on the forwarded one; an empty list counts as none.
        return (pics != null && pics.size() > 0) || (getForwardTrack() != null && getForwardTrack().getPics() != null && getForwardTrack().getPics().size() > 0);
    }

    public boolean isRepostTrack() {
        return getType() == TYPE.FORWARD_EVENT;
    }

    public int getActivityTrackType() {
        return activityTrackType;
    }

    public void setActivityTrackType(int activityTrackType) {
        this.activityTrackType = activityTrackType;
    }

    @Override
    public UserTrack clone() {
        UserTrack clone = null;
        try {
            clone = (UserTrack) super.clone();
        } catch (CloneNotSupportedException e) {
        }
        // note 浅复制,对象字段需要这里设置
        return clone;
    }

    public boolean canNotReport() {
        // Only posts marked ACTIVITY_TRACK_TYPE_STAR_COMMON (4) block reporting.
        return getActivityTrackType() == ACTIVITY_TRACK_TYPE.ACTIVITY_TRACK_TYPE_STAR_COMMON;
    }
}
