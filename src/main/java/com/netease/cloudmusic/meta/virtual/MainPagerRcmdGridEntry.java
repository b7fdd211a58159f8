/*
 * Holds one tile of the main page's recommendation grid. The constructor sets the type, name and
 * id; picture URLs, alg, link, copy text, play count, artist name, an optional Program and an
 * arbitrary uniqueObject arrive through setters. hasRcmdData is the only value worked out rather
 * than stored, and it follows the type field.
 */
package com.netease.cloudmusic.meta.virtual;

import com.netease.cloudmusic.meta.Program;
import java.io.Serializable;

public class MainPagerRcmdGridEntry implements Serializable {
    private static final long serialVersionUID = 1L;

    private long id;
    private String name;
    private int type;
    private boolean highQuality;
    private String picUrl;
    private String spicUrl;
    private String alg;
    private String url;
    private String copywriter;
    private boolean canDislike;
    private int playCount;
    /**
     * Any object can go here. If the object is not Serializable, writing the entry with
     * ObjectOutputStream throws NotSerializableException.
     */
    private Object uniqueObject;
    private String artistName;
    private Program program;

    /**
     * Only code inside this class, or tools that build objects by reflection, can use this. Other
     * callers must give the type, name and id.
     */
    private MainPagerRcmdGridEntry() {
    }

    public MainPagerRcmdGridEntry(int type, String name, long id) {
        this.type = type;
        this.name = name;
        this.id = id;
    }

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }
    /**
     * The daily recommendation entry (type 0) arrived in place of the seeded chart entry.
     */
    public boolean hasRcmdData() {
        // This is true only while type is 0. For example, an entry built with type 0 reports true,
        // and after setType(1) it reports false.
        return type == 0;
    }

    public int getType() {
        return type;
    }

    public void setHighQuality(boolean highQuality) {
        this.highQuality = highQuality;
    }

    /**
     * picUrl and spicUrl are separate fields; neither getter falls back to the other when its own
     * field is null.
     */
    public String getPicUrl() {
        return picUrl;
    }

    public String getSpicUrl() {
        return spicUrl;
    }

    public String getAlg() {
        return alg;
    }

    public String getUrl() {
        return url;
    }

    public String getCopywriter() {
        return copywriter;
    }

    public boolean isCanDislike() {
        return canDislike;
    }

    public int getPlayCount() {
        return playCount;
    }

    public boolean isHighQuality() {
        return highQuality;
    }

    public Object getUniqueObject() {
        return uniqueObject;
    }

    public String getArtistName() {
        return artistName;
    }

    public Program getProgram() {
        return program;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * This also changes what hasRcmdData returns, because that method reads this field.
     */
    public void setType(int type) {
        this.type = type;
    }

    public void setPicUrl(String picUrl) {
        this.picUrl = picUrl;
    }

    public void setSpicUrl(String spicUrl) {
        this.spicUrl = spicUrl;
    }

    public void setAlg(String alg) {
        this.alg = alg;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setCopywriter(String copywriter) {
        this.copywriter = copywriter;
    }

    public void setCanDislike(boolean canDislike) {
        this.canDislike = canDislike;
    }

    public void setPlayCount(int playCount) {
        this.playCount = playCount;
    }

    public void setUniqueObject(Object uniqueObject) {
        this.uniqueObject = uniqueObject;
    }

    public void setArtistName(String artistName) {
        this.artistName = artistName;
    }

    public void setProgram(Program program) {
        this.program = program;
    }
}
