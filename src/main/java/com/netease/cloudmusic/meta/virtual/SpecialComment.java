/*
 * Extends a Comment with three extras: a ConcertInfo, a Subject and a count of subjects. The count
 * is kept apart from subject, so nothing here ties subjectCount to whether subject is set.
 */
package com.netease.cloudmusic.meta.virtual;

import com.netease.cloudmusic.meta.Subject;
import com.netease.cloudmusic.meta.Comment;

public class SpecialComment extends Comment {
    private static final long serialVersionUID = 1L;

    private ConcertInfo concertInfo;
    private int subjectCount;
    private Subject subject;

    public ConcertInfo getConcertInfo() {
        return concertInfo;
    }

    public int getSubjectCount() {
        return subjectCount;
    }

    public Subject getSubject() {
        return subject;
    }

    public void setConcertInfo(ConcertInfo concertInfo) {
        this.concertInfo = concertInfo;
    }

    public void setSubjectCount(int subjectCount) {
        this.subjectCount = subjectCount;
    }

    public void setSubject(Subject subject) {
        this.subject = subject;
    }
}
