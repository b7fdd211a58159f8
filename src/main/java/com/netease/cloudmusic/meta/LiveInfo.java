/*
 * Holds the state of one live show: voting counts and switches, the online user count, status
 * codes, the artists taking part, the camera screens and their streams, and share and end-of-show
 * texts and pictures. It is a plain holder: each field has a getter and a setter that store and
 * return values unchanged, with no checks. The lists and the streams array are handed out and
 * taken in as the same references, so a change made through a returned list shows in this object.
 */
package com.netease.cloudmusic.meta;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class LiveInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Numeric fields start at 0 and object fields at null, because no constructor is declared. A
     * reader should expect null for artists, screens and streams until they are set.
     */
    private long id;
    /**
     * The vote fields (voteLeftCount, voteEnabled, voteStatus, whiteVotes, redVotes) are set one
     * at a time. A reader between setter calls can therefore see a mix of old and new values.
     */
    private int voteLeftCount;
    private boolean voteEnabled;
    private int barragePoint;
    private int onlineUsers;
    private int liveStatus;
    private int voteStatus;
    private int whiteVotes;
    private int redVotes;
    private List<ArtistLive> artists;
    /**
     * screens and streams are set separately, and nothing here checks that their lengths agree.
     */
    private ArrayList<String> screens;
    // streams[screen] lists the qualities of that camera, each a {name, url} pair.
    private ArrayList<String[]>[] streams;
    /**
     * supArtistId, mvId and voteValid are longs stored as given; nothing here ties supArtistId to
     * an entry of artists.
     */
    private long supArtistId;
    private int mobileCycle;
    private String title;
    private String shareText;
    private String sharePicUrl;
    private String liveOverPic;
    private long mvId;
    private long voteValid;
    private String liveDesc;

    public long getId() {
        return id;
    }

    public int getVoteLeftCount() {
        return voteLeftCount;
    }

    public void setVoteLeftCount(int voteLeftCount) {
        this.voteLeftCount = voteLeftCount;
    }

    public boolean isVoteEnabled() {
        return voteEnabled;
    }

    public int getBarragePoint() {
        return barragePoint;
    }

    public int getOnlineUsers() {
        return onlineUsers;
    }

    public int getLiveStatus() {
        return liveStatus;
    }

    public int getVoteStatus() {
        return voteStatus;
    }

    public int getWhiteVotes() {
        return whiteVotes;
    }

    public int getRedVotes() {
        return redVotes;
    }

    public List<ArtistLive> getArtists() {
        return artists;
    }

    public ArrayList<String> getScreens() {
        return screens;
    }

    /**
     * Returns the array itself, so writing to one of its lists changes the streams this object
     * holds.
     */
    public ArrayList<String[]>[] getStreams() {
        return streams;
    }

    public long getSupArtistId() {
        return supArtistId;
    }

    public int getMobileCycle() {
        return mobileCycle;
    }

    public String getTitle() {
        return title;
    }

    public String getShareText() {
        return shareText;
    }

    public String getSharePicUrl() {
        return sharePicUrl;
    }

    public String getLiveOverPic() {
        return liveOverPic;
    }

    public long getMvId() {
        return mvId;
    }

    public long getVoteValid() {
        return voteValid;
    }

    public String getLiveDesc() {
        return liveDesc;
    }

    public void setOnlineUsers(int onlineUsers) {
        this.onlineUsers = onlineUsers;
    }

    public void setLiveStatus(int liveStatus) {
        this.liveStatus = liveStatus;
    }

    public void setVoteStatus(int voteStatus) {
        this.voteStatus = voteStatus;
    }

    public void setWhiteVotes(int whiteVotes) {
        this.whiteVotes = whiteVotes;
    }

    public void setRedVotes(int redVotes) {
        this.redVotes = redVotes;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setVoteEnabled(boolean voteEnabled) {
        this.voteEnabled = voteEnabled;
    }

    public void setBarragePoint(int barragePoint) {
        this.barragePoint = barragePoint;
    }

    public void setArtists(List<ArtistLive> artists) {
        this.artists = artists;
    }

    public void setScreens(ArrayList<String> screens) {
        this.screens = screens;
    }

    public void setStreams(ArrayList<String[]>[] streams) {
        this.streams = streams;
    }

    public void setSupArtistId(long supArtistId) {
        this.supArtistId = supArtistId;
    }

    public void setMobileCycle(int mobileCycle) {
        this.mobileCycle = mobileCycle;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setShareText(String shareText) {
        this.shareText = shareText;
    }

    public void setSharePicUrl(String sharePicUrl) {
        this.sharePicUrl = sharePicUrl;
    }

    public void setLiveOverPic(String liveOverPic) {
        this.liveOverPic = liveOverPic;
    }

    public void setMvId(long mvId) {
        this.mvId = mvId;
    }

    public void setVoteValid(long voteValid) {
        this.voteValid = voteValid;
    }

    public void setLiveDesc(String liveDesc) {
        this.liveDesc = liveDesc;
    }
}
