/*
 * Describes one playable address of a song on top of UrlInfo: the url with its type, bit rate,
 * size and md5, the expiry time, a payed value, whether it may be extended, and a chosen domain.
 * Every field except priorityDomain is kept when the object is serialized.
 */
package com.netease.cloudmusic.meta.virtual;

import com.netease.cloudmusic.utils.DomainSelector.PriorityDomain;

public class SongUrlInfo extends UrlInfo {
    private static final long serialVersionUID = 1L;

    private String type;
    private int br;
    private long size;
    private String md5;
    private String url;
    private boolean canExtend;
    // Not serializable; a copy that crossed a process picks a domain again.
    private transient PriorityDomain priorityDomain;
    private long expi;
    private int payed;

    public String getType() {
        return type;
    }

    public int getBr() {
        return br;
    }

    public long getSize() {
        return size;
    }

    public String getMd5() {
        return md5;
    }

    public String getUrl() {
        return url;
    }

    /**
     * This is null until setPriorityDomain is called, and null again on any deserialized copy, so
     * a caller must allow for null here.
     */
    public PriorityDomain getPriorityDomain() {
        return priorityDomain;
    }

    public long getExpi() {
        return expi;
    }

    public int getPayed() {
        return payed;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setPriorityDomain(PriorityDomain priorityDomain) {
        this.priorityDomain = priorityDomain;
    }


    /**
     * canExtend is only stored here; nothing in this class reads expi to set it.
     */
    public boolean isCanExtend() {
        return canExtend;
    }

    public void setCanExtend(boolean canExtend) {
        this.canExtend = canExtend;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setBr(int br) {
        this.br = br;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public void setMd5(String md5) {
        this.md5 = md5;
    }

    /**
     * The time, in ms since the epoch, after which the url no longer works.
     */
    public void setExpi(long expi) {
        this.expi = expi;
    }

    public void setPayed(int payed) {
        this.payed = payed;
    }
}
