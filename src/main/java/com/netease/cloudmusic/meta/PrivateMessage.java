/*
 * Describes one conversation in the private message list: the two users, the last message's type,
 * text, time and parsed object, the unread count and the send state. There is one field for each
 * kind of shared item (song, program, playlist, album, MV, artist, event, subject, user, radio,
 * comment, promotion link, concert, common message), so the last message can carry whatever it
 * refers to. The class only stores these fields. Nothing here ties lastMsgType to which item field
 * is set, and every accessor is a plain get or set with no checks.
 */
package com.netease.cloudmusic.meta;

import com.netease.cloudmusic.meta.virtual.ConcertInfo;
import java.io.Serializable;

public class PrivateMessage implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * fromUser and toUser are kept exactly as given. Which of them is the local user is not
     * decided here.
     */
    private Profile fromUser;
    private boolean statusSending;
    private boolean sendFailed;
    private Profile toUser;
    /**
     * Stored as whatever int is set. This class gives no meaning to its values.
     */
    private int lastMsgType;
    private String lastMsgContent;
    /**
     * A long time value read back by getLastMsgTime. Its unit and origin come from whoever sets
     * it.
     */
    private long lastMsgTime;
    private MusicInfo musicInfo;
    private Program program;
    private PlayList playlist;
    private Album album;
    private MV mv;
    private Artist artist;
    private Event event;
    private Subject subject;
    private Profile shareUser;
    private Radio radio;
    private Comment comment;
    private PromotionUrl promotionUrl;
    private ConcertInfo msgConcert;
    private CommonMessage commonMessage;
    /**
     * Typed Object so that any item type can be held. It has a setter but no getter, so readers of
     * this class must take the item from its typed field instead. Because it is serialized with
     * the message, the object it holds must itself be Serializable, or writing fails with
     * NotSerializableException.
     */
    private Object lastMsgObject;
    /**
     * A plain int with no bounds. setNewMsgCount accepts any value, negatives included.
     */
    private int newMsgCount;
    /**
     * The send state uses three separate flags: isSending reads sending, isSendFailed reads
     * sendFailed, and statusSending can only be written. Setting one flag never changes the
     * others.
     */
    private boolean sending;

    public Profile getFromUser() {
        return fromUser;
    }

    public void setStatusSending(boolean statusSending) {
        this.statusSending = statusSending;
    }

    public void setSendFailed(boolean sendFailed) {
        this.sendFailed = sendFailed;
    }

    public Profile getToUser() {
        return toUser;
    }

    public void setLastMsgType(int lastMsgType) {
        this.lastMsgType = lastMsgType;
    }

    public void setLastMsgContent(String lastMsgContent) {
        this.lastMsgContent = lastMsgContent;
    }

    public void setLastMsgTime(long lastMsgTime) {
        this.lastMsgTime = lastMsgTime;
    }

    public void setMusicInfo(MusicInfo musicInfo) {
        this.musicInfo = musicInfo;
    }

    public void setProgram(Program program) {
        this.program = program;
    }

    public void setPlaylist(PlayList playlist) {
        this.playlist = playlist;
    }

    public void setAlbum(Album album) {
        this.album = album;
    }

    public void setMv(MV mv) {
        this.mv = mv;
    }

    public void setArtist(Artist artist) {
        this.artist = artist;
    }

    public void setEvent(Event event) {
        this.event = event;
    }

    public void setSubject(Subject subject) {
        this.subject = subject;
    }

    public void setShareUser(Profile shareUser) {
        this.shareUser = shareUser;
    }

    public void setRadio(Radio radio) {
        this.radio = radio;
    }

    public void setComment(Comment comment) {
        this.comment = comment;
    }

    public void setPromotionUrl(PromotionUrl promotionUrl) {
        this.promotionUrl = promotionUrl;
    }

    public PromotionUrl getPromotionUrl() {
        return promotionUrl;
    }

    public void setMsgConcert(ConcertInfo msgConcert) {
        this.msgConcert = msgConcert;
    }

    public void setCommonMessage(CommonMessage commonMessage) {
        this.commonMessage = commonMessage;
    }

    public long getLastMsgTime() {
        return lastMsgTime;
    }

    public void setLastMsgObject(Object lastMsgObject) {
        this.lastMsgObject = lastMsgObject;
    }

    public int getNewMsgCount() {
        return newMsgCount;
    }

    public void setNewMsgCount(int newMsgCount) {
        this.newMsgCount = newMsgCount;
    }

    public boolean isSendFailed() {
        return sendFailed;
    }

    public boolean isSending() {
        return sending;
    }

    public String getLastMsgContent() {
        return lastMsgContent;
    }

    public int getLastMsgType() {
        return lastMsgType;
    }

    public MusicInfo getMusicInfo() {
        return musicInfo;
    }

    public Album getAlbum() {
        return album;
    }

    public Artist getArtist() {
        return artist;
    }

    public PlayList getPlaylist() {
        return playlist;
    }

    public Program getProgram() {
        return program;
    }

    public Subject getSubject() {
        return subject;
    }

    public Profile getShareUser() {
        return shareUser;
    }

    public Event getEvent() {
        return event;
    }

    public MV getMv() {
        return mv;
    }

    public Radio getRadio() {
        return radio;
    }

    public CommonMessage getCommonMessage() {
        return commonMessage;
    }

    public ConcertInfo getMsgConcert() {
        return msgConcert;
    }

    public void setFromUser(Profile fromUser) {
        this.fromUser = fromUser;
    }

    public void setToUser(Profile toUser) {
        this.toUser = toUser;
    }

    public void setSending(boolean sending) {
        this.sending = sending;
    }
}
