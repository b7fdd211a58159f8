/*
 * A serializable data holder for one radio channel: its DJ profile, category, counters, ranking
 * values, list of Program items, sort direction and an optional LockableProgram. The DJ getters
 * read through the dj Profile and return "" or 0 when it is null. radioInfo formats a localized
 * summary line from the program count, the DJ alias or nickname, and the subscriber count. Program
 * keeps a reference to a Radio and reads its name, id, DJ id, category and subCount through it.
 */
package com.netease.cloudmusic.meta;

import com.netease.cloudmusic.NeteaseMusicApplication;
import com.netease.cloudmusic.coolpad.R;
import com.netease.cloudmusic.utils.NeteaseMusicUtils;
import com.netease.cloudmusic.utils.StringUtils;

import java.io.Serializable;
import java.util.List;

public class Radio implements Serializable {
    private static final long serialVersionUID = -6942033235682215492L;
    private Profile dj;
    private String category;
    private long categoryId;
    private long createTime;
    private String desc;
    private int subCount;
    private int programCount;
    private String name;
    private String picUrl;
    private List<Program> programs;
    private boolean isSubscribed;
    private int newProgramCount;
    private String rcmdText;
    /**
     * Sort direction flag; reverseAsc flips it in place.
     */
    private boolean asc;
    private String copyWriter;
    private int score;
    private int lastRank;
    private int rank;
    private String creatorName;
    private long radioId;
    private LockableProgram lockableProgram;

    public String getLastProgramName() {
        return lastProgramName;
    }

    public void setLastProgramName(String lastProgramName) {
        this.lastProgramName = lastProgramName;
    }

    private String lastProgramName;

    public Radio() {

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

    public int getRank() {
        return rank;
    }

    public void setRank(int rank) {
        this.rank = rank;
    }

    public String getCreatorName() {
        return creatorName;
    }

    public void setCreatorName(String creatorName) {
        this.creatorName = creatorName;
    }

    public String getCopyWriter() {
        return copyWriter;
    }

    public void setCopyWriter(String copyWriter) {
        this.copyWriter = copyWriter;
    }

    public boolean isAsc() {
        return asc;
    }

    /**
     * Flips the flag, so two calls restore the starting direction.
     */
    public void reverseAsc() {
        asc = !asc;
    }

    public void setAsc(boolean asc) {
        this.asc = asc;
    }

    public String getRcmdText() {
        return rcmdText;
    }

    public void setRcmdText(String rcmdText) {
        this.rcmdText = rcmdText;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Profile getDj() {
        return dj;
    }

    public String getDJNickName() {
        return dj != null ? dj.getNickname() : "";
    }

    /**
     * Returns a non-blank alias if there is one, otherwise the nickname. The result is "" only
     * when there is no dj.
     */
    public String getDJAliasNone() {
        if (dj != null) {
            if (StringUtils.isNotBlank(dj.getAlias())) {
                return dj.getAlias();
            } else {
                return dj.getNickname();
            }
        }
        return "";
    }

    public long getDJId() {
        // Returns 0 when no dj is set. Program.getDjId falls back to this value when its own dj id
        // is 0.
        return dj != null ? dj.getUserId() : 0;
    }

    public void setDj(Profile dj) {
        this.dj = dj;
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public long getRadioId() {
        return radioId;
    }

    public void setRadioId(long radioId) {
        this.radioId = radioId;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public long getCreateTime() {
        return createTime;
    }

    public void setCreateTime(long createTime) {
        this.createTime = createTime;
    }

    public int getSubCount() {
        return subCount;
    }

    public void setSubCount(int subCount) {
        this.subCount = subCount;
    }

    public int getProgramCount() {
        return programCount;
    }

    public void setProgramCount(int programCount) {
        this.programCount = programCount;
    }

    public String getPicUrl() {
        return picUrl;
    }

    public void setPicUrl(String picUrl) {
        this.picUrl = picUrl;
    }

    public List<Program> getPrograms() {
        return programs;
    }

    public void setPrograms(List<Program> programs) {
        this.programs = programs;
    }

    public int getNewProgramCount() {
        return newProgramCount;
    }

    public void setNewProgramCount(int newProgramCount) {
        this.newProgramCount = newProgramCount;
    }

    public boolean isSubscribed() {
        return isSubscribed;
    }

    public void setSubscribed(boolean isSubscribed) {
        this.isSubscribed = isSubscribed;
    }

    public LockableProgram getLockableProgram() {
        return lockableProgram;
    }

    public void setLockableProgram(LockableProgram lockableProgram) {
        this.lockableProgram = lockableProgram;
    }

    public String radioInfo() {
        String djAlias;
        // Requires dj to be set, because getDj() is dereferenced here directly with no null check;
        // a null dj throws NullPointerException. The alias is used when it is non-blank, otherwise
        // the nickname.
        if (StringUtils.isNotBlank(getDj().getAlias())) {
            djAlias = getDj().getAlias();
        } else {
            djAlias = getDj().getNickname();
        }
        // Fills the radioCategoryInfo resource with programCount, the chosen name and getSubCount
        // formatted by NeteaseMusicUtils.formatCount. The application instance must already exist.
        return NeteaseMusicApplication.getInstance().getResources().getString(R.string.radioCategoryInfo, programCount,
                djAlias, NeteaseMusicUtils.formatCount(getSubCount()));
    }

    /**
     * Sets only radioId; all other fields keep the default null, 0 or false.
     */
    public Radio(long radioId) {
        super();
        this.radioId = radioId;
    }

    public long getCategoryId() {
        return categoryId;
    }

    public void setCategoryId(long categoryId) {
        this.categoryId = categoryId;
    }

    @Override
    public String toString() {
        // programs, lastProgramName and lockableProgram are not printed; dj is printed through its
        // own toString.
        return "Radio{" +
                "dj=" + dj +
                ", category='" + category + '\'' +
                ", categoryId=" + categoryId +
                ", radioId=" + radioId +
                ", desc='" + desc + '\'' +
                ", createTime=" + createTime +
                ", subCount=" + subCount +
                ", programCount=" + programCount +
                ", name='" + name + '\'' +
                ", newProgramCount=" + newProgramCount +
                ", isSubscribed=" + isSubscribed +
                ", rcmdText='" + rcmdText + '\'' +
                ", asc=" + asc +
                ", copyWriter='" + copyWriter + '\'' +
                ", score=" + score +
                ", lastRank=" + lastRank +
                ", rank=" + rank +
                ", creatorName='" + creatorName + '\'' +
                ", picUrl='" + picUrl + '\'' +
                '}';
    }
}
