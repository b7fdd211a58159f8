/*
 * Mutable serializable record of one message: a sender profile, a creation time, an unread flag,
 * an int type, an id and seven payload fields (play list, program, subject, radio, comment, track
 * and notice). Nothing in the class ties type to which payload is filled, so every payload getter
 * can return null until its own setter runs.
 */
package com.netease.cloudmusic.meta;

import java.io.Serializable;

public class Message implements Serializable {
    private static final long serialVersionUID = 1L;

    private Profile from;
    private long createTime;
    /**
     * Written by both setNew and setNewMessage and read by isNew; false until either of them runs.
     */
    private boolean newMessage;
    private int type;
    /**
     * Payload fields start null; serializing the message needs every one that is set to be
     * serializable too, or writing it fails.
     */
    private PlayList playList;
    private Program program;
    private long id;
    private Subject subject;
    private Radio radio;
    private Comment comment;
    private UserTrack track;
    private CommonNotice commonNotice;

    public Profile getFrom() {
        return from;
    }

    public long getCreateTime() {
        return createTime;
    }

    public void setNew(boolean newMessage) {
        this.newMessage = newMessage;
    }

    public boolean isNew() {
        return newMessage;
    }

    public int getType() {
        return type;
    }

    public PlayList getPlayList() {
        return playList;
    }

    public Program getProgram() {
        return program;
    }

    public long getId() {
        return id;
    }

    public Subject getSubject() {
        return subject;
    }

    public Radio getRadio() {
        return radio;
    }

    public Comment getComment() {
        return comment;
    }

    public UserTrack getTrack() {
        return track;
    }

    public CommonNotice getCommonNotice() {
        return commonNotice;
    }

    public void setFrom(Profile from) {
        this.from = from;
    }

    /**
     * Stored as given; the class checks no unit, clock or range.
     */
    public void setCreateTime(long createTime) {
        this.createTime = createTime;
    }

    public void setNewMessage(boolean newMessage) {
        this.newMessage = newMessage;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setPlayList(PlayList playList) {
        this.playList = playList;
    }

    public void setProgram(Program program) {
        this.program = program;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setSubject(Subject subject) {
        this.subject = subject;
    }

    public void setRadio(Radio radio) {
        this.radio = radio;
    }

    public void setComment(Comment comment) {
        this.comment = comment;
    }

    public void setTrack(UserTrack track) {
        this.track = track;
    }

    public void setCommonNotice(CommonNotice commonNotice) {
        this.commonNotice = commonNotice;
    }
}
