package com.xiaomi.mipush.sdk;

import java.io.Serializable;

/** Stand-in for the Xiaomi push SDK's pushed message: its content and notification id. */
public class MiPushMessage implements Serializable {
    private String content;
    private int notifyId;

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public int getNotifyId() {
        return notifyId;
    }

    public void setNotifyId(int notifyId) {
        this.notifyId = notifyId;
    }
}
