package com.netease.cloudmusic.meta.virtual;

import java.io.Serializable;

/**
 * What a play list keeps of each of its tracks: its position, the track version it holds,
 * whether it is a local file with no match on the server, its previous chart rank (-1 none), and
 * the cached first pinyin letters of song (mPy), album (aPy) and singer (sPy) for sorting.
 */
public class MusicExtraInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    public int index;
    public int version;
    public boolean isLocal;
    public int lastRank = -1;
    public String mPy;
    public String aPy;
    public String sPy;
}
