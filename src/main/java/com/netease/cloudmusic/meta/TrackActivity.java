/*
 * A serializable data holder for an activity: its id, title, cover, start and end times, meeting
 * times, participant count, text lines, a resource of any type, and display and notification
 * flags. Its constants define topic types, show types and refresh types. setShowTypeByChannel
 * turns a channel string into a show type, and getShowActivityInfo then chooses a localized label
 * from that show type. getCoverUrl builds a URL from coverId once and keeps it.
 */
package com.netease.cloudmusic.meta;

import android.text.TextUtils;

import com.netease.cloudmusic.NeteaseMusicApplication;
import com.netease.cloudmusic.coolpad.R;
import com.netease.cloudmusic.utils.ImageUrlUtils;
import com.netease.cloudmusic.utils.StringUtils;

import java.io.Serializable;
import java.util.List;

public class TrackActivity implements Serializable {

    /**
     * Values for topicType, which defaults to Activity_Type_Common; isStarActivity tests for
     * Activity_Type_Star.
     */
    public static final int Activity_Type_Common = 0;
    public static final int Activity_Type_Star = 1;

    /**
     * Values for showType. The field's default of 0 matches none of them. getShowActivityInfo
     * gives Show_Type_Soaring the same participant-count label as 0.
     */
    public static final int Show_Type_Recent = 1;
    public static final int Show_Type_Rcmd = 2;
    public static final int Show_Type_Soaring = 3;

    /**
     * Values for refreshType, which starts at Refresh_Type_No_New.
     */
    public static final int Refresh_Type_No_New = 0;
    public static final int Refresh_Type_New = 1;
    public static final int Refresh_Type_Artist_New = 2;
    public static final int Refresh_Type_Both_New = 3;

    private long actId;
    private String title;
    private String coverUrl;
    private long startTime;
    private long endTime;
    private long meetingBeginTime;// 见面会开始时间
    private long meetingEndTime;//见面会结束时间
    private int participateCount;
    private List<String> text;
    private int resourceType;
    /**
     * Declared as Object, so callers must cast it; resourceType is stored next to it for that
     * purpose.
     */
    private Object resource;
    private String sharePicUrl;

    private int topicType = Activity_Type_Common;

    private String alg;
    private boolean enableNotifySetting;// 能否通过提前设置开始提醒
    private boolean isDefaultImg;
    private int refreshType = Refresh_Type_No_New;// 是否有更新

    private boolean needBeginNotify;
    private boolean meetingBegin;
    private boolean meetingEnd;
    private int showType;
    private long coverId;
    private String channel;
    private String secondLineText;


    public TrackActivity() {
    }

    public TrackActivity(long actId) {
        this.actId = actId;
    }

    public TrackActivity(String title) {
        this.title = title;
    }

    public long getCoverId() {
        return coverId;
    }

    public void setCoverId(long coverId) {
        this.coverId = coverId;
    }

    public long getActId() {
        return actId;
    }

    public void setActId(long actId) {
        this.actId = actId;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getCoverUrl() {
        // Builds the URL from coverId only when coverUrl is null or empty, then keeps it. A later
        // setCoverId does not change a URL that was already built.
        if (TextUtils.isEmpty(coverUrl)) {
            this.coverUrl = ImageUrlUtils.buildCdnUrl(coverId);
        }

        return coverUrl;
    }

    public void setCoverUrl(String coverUrl) {
        this.coverUrl = coverUrl;
    }

    public long getStartTime() {
        return startTime;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public long getEndTime() {
        return endTime;
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }

    public int getParticipateCount() {
        return participateCount;
    }

    public void setParticipateCount(int participateCount) {
        this.participateCount = participateCount;
    }

    public List<String> getText() {
        return text;
    }

    public void setText(List<String> text) {
        this.text = text;
    }

    public int getResourceType() {
        return resourceType;
    }

    public void setResourceType(int resourceType) {
        this.resourceType = resourceType;
    }

    public Object getResource() {
        return resource;
    }

    public void setResource(Object resource) {
        this.resource = resource;
    }

    public String getSharePicUrl() {
        return sharePicUrl;
    }

    public void setSharePicUrl(String sharePicUrl) {
        this.sharePicUrl = sharePicUrl;
    }

    public int getShowType() {
        return showType;
    }

    public void setShowType(int showType) {
        this.showType = showType;
    }

    public void setShowTypeByChannel(String channel) {
        // The channel is stored even when it is blank. showType changes only for the three known
        // names, compared without case, so "RCMD" sets Show_Type_Rcmd. A blank or unknown channel
        // leaves the previous showType as it was.
        setChannel(channel);
        if (StringUtils.isBlank(channel)) {
            return;
        }
        if ("soaring".equalsIgnoreCase(channel)) {
            setShowType(Show_Type_Soaring);
        } else if ("rcmd".equalsIgnoreCase(channel)) {
            setShowType(Show_Type_Rcmd);
        } else if ("recent".equalsIgnoreCase(channel)) {
            setShowType(Show_Type_Recent);
        }
    }

    public String getShowActivityInfo() {
        String info;
        // Recent and Rcmd get fixed strings. Soaring, 0 and any other value use the trackCount
        // resource filled with participateCount, for example 120.
        switch (showType) {
            case Show_Type_Recent:
                info = NeteaseMusicApplication.getInstance().getString(R.string.activityAttendted);
                break;
            case Show_Type_Rcmd:
                info = NeteaseMusicApplication.getInstance().getString(R.string.activityRcmdForYou);
                break;
            default:
                info = NeteaseMusicApplication.getInstance().getString(R.string.trackCount, getParticipateCount());
                break;
        }
        return info;
    }

    public boolean isStarActivity() {
        return topicType == Activity_Type_Star;
    }

    public long getMeetingBeginTime() {
        return meetingBeginTime;
    }

    public void setMeetingBeginTime(long meetingBeginTime) {
        this.meetingBeginTime = meetingBeginTime;
    }

    public int getTopicType() {
        return topicType;
    }

    public void setTopicType(int topicType) {
        this.topicType = topicType;
    }

    public String getMeetingTime() {
        // Returns only meetingBeginTime as decimal text, with meetingEndTime left out. The default
        // of 0 gives "0".
        return meetingBeginTime + "";
    }

    public long getMeetingEndTime() {
        return meetingEndTime;
    }

    public void setMeetingEndTime(long meetingEndTime) {
        this.meetingEndTime = meetingEndTime;
    }

    public boolean isEnableNotifySetting() {
        return enableNotifySetting;
    }

    public void setEnableNotifySetting(boolean enableNotifySetting) {
        this.enableNotifySetting = enableNotifySetting;
    }

    public String getAlg() {
        return alg;
    }

    public void setAlg(String alg) {
        this.alg = alg;
    }

    public boolean isDefaultImg() {
        return isDefaultImg;
    }

    public void setIsDefaultImg(boolean isDefaultImg) {
        this.isDefaultImg = isDefaultImg;
    }

    public boolean isNeedBeginNotify() {
        return needBeginNotify;
    }

    public boolean isMeetingBegin() {
        return meetingBegin;
    }

    public void setMeetingBegin(boolean meetingBegin) {
        this.meetingBegin = meetingBegin;
    }

    public boolean isMeetingEnd() {
        return meetingEnd;
    }

    public void setMeetingEnd(boolean meetingEnd) {
        this.meetingEnd = meetingEnd;
    }

    public boolean isAlreadySettingNotify() {
        // Reads the same needBeginNotify flag as isNeedBeginNotify.
        return isNeedBeginNotify();
    }

    public void setNeedBeginNotify(boolean needBeginNotify) {
        this.needBeginNotify = needBeginNotify;
    }

    public int getRefreshType() {
        return refreshType;
    }

    public void setRefreshType(int refreshType) {
        this.refreshType = refreshType;
    }

    public String getChannel() {
        return channel;
    }

    public String getChannelForLog() {
        // Maps "recent" in any case to "feature_recent". Every other value, including null, is
        // returned unchanged.
        return "recent".equalsIgnoreCase(getChannel()) ? "feature_recent" : getChannel();
    }

    public void setChannel(String channel) {
        this.channel = channel;
    }

    public String getSecondLineText() {
        return secondLineText;
    }

    /**
     * Returns this, so calls can be chained.
     */
    public TrackActivity setSecondLineText(String secondLineText) {
        this.secondLineText = secondLineText;
        return this;
    }
}
