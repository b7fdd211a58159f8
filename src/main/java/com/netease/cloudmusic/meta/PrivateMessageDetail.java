/*
 * Holds one message inside a private conversation: sender, receiver, type code, time, text, id, a
 * parsed payload object, a title and a gift id. It can be filled field by field after the empty
 * constructor, or in one step with the seven-argument constructor.
 */
package com.netease.cloudmusic.meta;

import java.io.Serializable;

public class PrivateMessageDetail implements Serializable {
    private static final long serialVersionUID = 1L;

    private Profile fromUser;
    private Profile toUser;
    private int type;
    private long time;
    private String msgContent;
    private long id;
    /**
     * Typed Object, so a reader must check or cast it to the class that fits type before using it.
     * A wrong cast fails only at runtime with ClassCastException.
     */
    private Object msgObject;
    private String title;
    private long giftId;

    /**
     * Leaves every field at its default (null or 0) for setters or a parser to fill in.
     */
    public PrivateMessageDetail() {
    }

    /**
     * Sets the seven core fields, while title and giftId stay null and 0 until their setters run.
     * In the argument order, msgObject comes before type and msgContent, which differs from the
     * field order.
     */
    public PrivateMessageDetail(long id, Profile fromUser, Profile toUser, Object msgObject, int type, String msgContent,
                                long time) {
        this.id = id;
        this.fromUser = fromUser;
        this.toUser = toUser;
        this.msgObject = msgObject;
        this.type = type;
        this.msgContent = msgContent;
        this.time = time;
    }

    public Profile getFromUser() {
        return fromUser;
    }

    public Profile getToUser() {
        return toUser;
    }

    public int getType() {
        return type;
    }

    public long getTime() {
        return time;
    }

    public String getMsgContent() {
        return msgContent;
    }

    public void setFromUser(Profile fromUser) {
        this.fromUser = fromUser;
    }

    public void setToUser(Profile toUser) {
        this.toUser = toUser;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public void setMsgContent(String msgContent) {
        this.msgContent = msgContent;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setMsgObject(Object msgObject) {
        this.msgObject = msgObject;
    }

    public Object getMsgObject() {
        return msgObject;
    }

    public long getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public long getGiftId() {
        return giftId;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setGiftId(long giftId) {
        this.giftId = giftId;
    }
}
