/*
 * Serializable group with an int type, a list of intros each held as a String array, related
 * Subjects and a subject count. subjectCount is set on its own, so nothing keeps it equal to the
 * list's size.
 */
package com.netease.cloudmusic.meta;

import java.io.Serializable;
import java.util.List;

public class ArtistInfoGroup implements Serializable {
    private static final long serialVersionUID = 1L;

    private int type;
    /**
     * Setters store the given lists themselves, so later changes to a list show through the
     * getter.
     */
    private List<String[]> artistIntros;
    private List<Subject> relatedSubjects;
    private int subjectCount;

    public int getType() {
        return type;
    }

    public List<String[]> getArtistIntros() {
        return artistIntros;
    }

    public List<Subject> getRelatedSubjects() {
        return relatedSubjects;
    }

    public int getSubjectCount() {
        return subjectCount;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setArtistIntros(List<String[]> artistIntros) {
        this.artistIntros = artistIntros;
    }

    public void setRelatedSubjects(List<Subject> relatedSubjects) {
        this.relatedSubjects = relatedSubjects;
    }

    public void setSubjectCount(int subjectCount) {
        this.subjectCount = subjectCount;
    }
}
