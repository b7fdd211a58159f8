package com.netease.cloudmusic.meta.virtual;

import java.io.Serializable;

/**
 * Names one download by kind (1 track, 2 program, 3 MV) and id; equal when both match, so it
 * serves as a set or map key.
 */
public class Identifier implements Serializable {
    private static final long serialVersionUID = 1L;

    public final int type;
    public final long id;

    public Identifier(int type, long id) {
        this.type = type;
        this.id = id;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Identifier)) {
            return false;
        }
        Identifier other = (Identifier) o;
        return type == other.type && id == other.id;
    }

    @Override
    public int hashCode() {
        return 31 * type + (int) (id ^ (id >>> 32));
    }

    @Override
    public String toString() {
        return "Identifier{type=" + type + ", id=" + id + '}';
    }
}
