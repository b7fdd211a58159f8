/*
 * Describes one row of a comment list as a type code plus the payload for that kind of row.
 * Comment rows carry a Comment, the concert row carries a ConcertInfo, and the subject row carries
 * a Subject with a count. Headers and the more-hot link carry nothing. Each constructor sets the
 * type that matches the payload it fills. Getters return null or 0 for payloads a row does not
 * hold.
 */
package com.netease.cloudmusic.meta.virtual;

import com.netease.cloudmusic.meta.Comment;
import com.netease.cloudmusic.meta.Subject;

import java.io.Serializable;

/**
 * A row of a comment list; see TYPE for the kinds.
 */
public class CommentListEntry implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * The row kinds, each one view type of the list.
     */
    public static final class TYPE {
        public static final int CURRENT_HEADER = 0;
        public static final int HOT_HEADER = 1;
        public static final int LATEST_HEADER = 2;
        public static final int MORE_HOT = 3;
        public static final int COMMENT = 4;
        public static final int CONCERT = 5;
        public static final int SUBJECT = 6;
        public static final int TOP_COMMENT = 7;

        private TYPE() {
        }

        /**
         * The count is the highest code plus one, so here it is 7 + 1 = 8. This holds only while
         * the codes run from 0 with no gaps. A new kind must take the number after TOP_COMMENT,
         * and this method must then return that number plus one.
         */
        public static int getTypeCount() {
            return TOP_COMMENT + 1;
        }
    }

    private int type;
    private Comment comment;
    private ConcertInfo concertInfo;
    private Subject subject;
    private int subjectCount;

    /**
     * A header or the link to more hot comments.
     */
    public CommentListEntry(int type) {
        this.type = type;
    }

    public CommentListEntry(Comment comment) {
        this(comment, TYPE.COMMENT);
    }

    /**
     * The type is taken as given, so the same Comment can back a COMMENT or a TOP_COMMENT row.
     * Nothing checks that the type passed is one that carries a comment.
     */
    public CommentListEntry(Comment comment, int type) {
        this.comment = comment;
        this.type = type;
    }

    public CommentListEntry(ConcertInfo concertInfo) {
        this.concertInfo = concertInfo;
        this.type = TYPE.CONCERT;
    }

    public CommentListEntry(Subject subject, int subjectCount) {
        this.subject = subject;
        this.subjectCount = subjectCount;
        this.type = TYPE.SUBJECT;
    }

    public int getType() {
        return type;
    }

    public Comment getComment() {
        return comment;
    }

    public ConcertInfo getConcertInfo() {
        return concertInfo;
    }

    public Subject getSubject() {
        return subject;
    }

    public int getSubjectCount() {
        return subjectCount;
    }
}
