package com.netease.cloudmusic.meta.virtual;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * A picture of a user's post, in its original size and in the square and rectangle cuts that the
 * feed shows.
 */
public class UserTrackPicInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    private String originUrl;
    private String squareUrl;
    private String rectangleUrl;

    /**
     * Whether the picture is a GIF, judged by the given url (a local file of a post not yet sent)
     * or, when null, by the original's url.
     */
    public boolean isGif(String url) {
        String path = url != null ? url : originUrl;
        if (path == null) {
            return false;
        }
        int query = path.indexOf('?');
        if (query >= 0) {
            path = path.substring(0, query);
        }
        return path.toLowerCase(Locale.US).endsWith(".gif");
    }

    public static ArrayList<String> getOriginUrlsList(List<UserTrackPicInfo> pics) {
        ArrayList<String> urls = new ArrayList<String>();
        for (UserTrackPicInfo pic : pics) {
            urls.add(pic.getOriginUrl());
        }
        return urls;
    }

    /**
     * One flag a picture, true for the GIFs; a post not yet sent is judged by its local files.
     */
    public static boolean[] getGifs(List<UserTrackPicInfo> pics, boolean notPublished) {
        boolean[] gifs = new boolean[pics.size()];
        for (int i = 0; i < gifs.length; i++) {
            UserTrackPicInfo pic = pics.get(i);
            gifs[i] = pic.isGif(notPublished ? pic.getRectangleUrl() : null);
        }
        return gifs;
    }

    public String getOriginUrl() {
        return originUrl;
    }

    public void setOriginUrl(String originUrl) {
        this.originUrl = originUrl;
    }

    public String getSquareUrl() {
        return squareUrl;
    }

    public void setSquareUrl(String squareUrl) {
        this.squareUrl = squareUrl;
    }

    public String getRectangleUrl() {
        return rectangleUrl;
    }

    public void setRectangleUrl(String rectangleUrl) {
        this.rectangleUrl = rectangleUrl;
    }
}
