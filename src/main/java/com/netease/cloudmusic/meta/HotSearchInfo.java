/*
 * Holds one hot search word with its key type and an alg value that only setAlg fills in.
 */
package com.netease.cloudmusic.meta;

import java.io.Serializable;

public class HotSearchInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    private String hotWord;
    private String alg;
    private int keyType;

    /**
     * Private, so outside code must give a word and a key type; this form is reachable only from
     * inside the class.
     */
    private HotSearchInfo() {
    }

    public HotSearchInfo(String hotWord, int keyType) {
        this.hotWord = hotWord;
        this.keyType = keyType;
    }

    public String getHotWord() {
        return hotWord;
    }

    public String getAlg() {
        return alg;
    }

    public int getKeyType() {
        return keyType;
    }

    public void setHotWord(String hotWord) {
        this.hotWord = hotWord;
    }

    public void setAlg(String alg) {
        this.alg = alg;
    }

    public void setKeyType(int keyType) {
        this.keyType = keyType;
    }
}
