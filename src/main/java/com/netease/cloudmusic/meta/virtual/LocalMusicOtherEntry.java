package com.netease.cloudmusic.meta.virtual;

import java.io.Serializable;
import java.util.List;

/**
 * A group of the local songs: by artist (type 1), album (2, name2 is its artist) or folder (3,
 * name1 the folder's name, name2 the path above it), with the songs it holds.
 */
public class LocalMusicOtherEntry implements Serializable {
    private static final long serialVersionUID = 1L;

    private String name1;
    private String name2;
    private int count;
    private int type;
    private long id;
    private String categoryChar;
    private String imageUri;
    private List<LocalMusicInfo> musics;

    public LocalMusicOtherEntry(String name1, String name2, int count, int type, long id) {
        this.name1 = name1;
        this.name2 = name2;
        this.count = count;
        this.type = type;
        this.id = id;
    }

    /**
     * Whether one of the group's songs is the one with the given id (its own or the id it was
     * matched to).
     */
    public boolean ifContainMusicId(long musicId) {
        if (musics != null) {
            for (LocalMusicInfo music : musics) {
                if (music.getId() == musicId || music.getMatchedMusicId() == musicId) {
                    return true;
                }
            }
        }
        return false;
    }

    public String getName1() {
        return name1;
    }

    public String getName2() {
        return name2;
    }

    public int getCount() {
        return count;
    }

    public int getType() {
        return type;
    }

    public long getId() {
        return id;
    }

    public String getCategoryChar() {
        return categoryChar;
    }

    public void setCategoryChar(String categoryChar) {
        this.categoryChar = categoryChar;
    }

    public String getImageUri() {
        return imageUri;
    }

    public void setImageUri(String imageUri) {
        this.imageUri = imageUri;
    }

    public List<LocalMusicInfo> getMusics() {
        return musics;
    }

    public void setMusics(List<LocalMusicInfo> musics) {
        this.musics = musics;
    }
}
