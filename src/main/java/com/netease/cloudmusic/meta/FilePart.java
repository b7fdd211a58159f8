package com.netease.cloudmusic.meta;

import android.util.Pair;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.ArrayList;
import java.util.List;

/**
 * The byte ranges of a song file already in the cache, each [first, second), kept in order with
 * overlapping and touching ranges joined. size is the number of bytes they cover; lastValue is
 * where the most recently added range ended. Downloads add to it on one thread while the player
 * reads it on another.
 */
public class FilePart implements Cloneable {
    private List<Pair<Long, Long>> parts = new ArrayList<Pair<Long, Long>>();
    private long size;
    private long lastValue;

    public FilePart() {
    }

    /**
     * Reads what toJSONArray wrote: [[start, end], ...].
     */
    public FilePart(JSONArray array) throws JSONException {
        for (int i = 0; i < array.length(); i++) {
            JSONArray range = array.getJSONArray(i);
            addPart(range.getLong(0), range.getLong(1));
        }
    }

    /**
     * Adds the range [start, end); an empty or reversed range only moves lastValue.
     */
    public synchronized void addPart(long start, long end) {
        lastValue = end;
        if (end <= start) {
            return;
        }
        List<Pair<Long, Long>> merged = new ArrayList<Pair<Long, Long>>(parts.size() + 1);
        int i = 0;
        while (i < parts.size() && parts.get(i).second < start) {
            merged.add(parts.get(i++));
        }
        long newStart = start;
        long newEnd = end;
        while (i < parts.size() && parts.get(i).first <= newEnd) {
            newStart = Math.min(newStart, parts.get(i).first);
            newEnd = Math.max(newEnd, parts.get(i).second);
            i++;
        }
        merged.add(new Pair<Long, Long>(newStart, newEnd));
        while (i < parts.size()) {
            merged.add(parts.get(i++));
        }
        parts = merged;
        size = 0;
        for (Pair<Long, Long> part : parts) {
            size += part.second - part.first;
        }
    }

    /**
     * A copy of the ranges, safe to walk while downloads go on.
     */
    public synchronized List<Pair<Long, Long>> getParts() {
        return new ArrayList<Pair<Long, Long>>(parts);
    }

    public synchronized long getSize() {
        return size;
    }

    public synchronized long getLastValue() {
        return lastValue;
    }

    public synchronized JSONArray toJSONArray() {
        JSONArray array = new JSONArray();
        for (Pair<Long, Long> part : parts) {
            array.put(new JSONArray().put(part.first).put(part.second));
        }
        return array;
    }

    @Override
    public synchronized FilePart clone() {
        FilePart copy = new FilePart();
        copy.parts = new ArrayList<Pair<Long, Long>>(parts);
        copy.size = size;
        copy.lastValue = lastValue;
        return copy;
    }

    @Override
    public synchronized String toString() {
        return "FilePart{parts=" + parts + ", size=" + size + ", lastValue=" + lastValue + '}';
    }
}
