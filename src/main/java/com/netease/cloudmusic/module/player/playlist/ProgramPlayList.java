/*
 * Keeps programs next to an inner song queue and treats the two lists as parallel by position: the
 * song queue owns the play mode and the current position, and each program lookup reads the
 * program at the song queue's index. Selecting or inserting a program goes through its main song,
 * removing a song also drops the first program with that main song, and clear empties both.
 */
package com.netease.cloudmusic.module.player.playlist;

import com.netease.cloudmusic.meta.MusicInfo;
import com.netease.cloudmusic.meta.Program;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public final class ProgramPlayList extends BasePlayList {
    /**
     * Built by the play-mode factory from the songs; its index is the position used for programs.
     */
    protected SongPlayList playList;

    public ProgramPlayList(List<Program> programs, List<MusicInfo> songs, MusicInfo musicInfo, int mode) {
        setItems(programs);
        this.playList = create(songs, mode, musicInfo);
        // Only a starting copy; getCurrentProgram refreshes it from the song queue on each call.
        this.index = this.playList.getIndex();
    }

    @Override
    public Object select(Object program) {
        return selectProgram((Program) program);
    }

    @Override
    public Object getCurrent() {
        return getCurrentProgram();
    }

    @Override
    public Object next() {
        return nextProgram();
    }

    @Override
    public Object peekNext() {
        return peekNextProgram();
    }

    @Override
    public Object previous() {
        return previousProgram();
    }

    @Override
    public Object peekPrevious() {
        return peekPreviousProgram();
    }

    @Override
    public List updateItems(List list) {
        return null;
    }

    @Override
    public int getIndex() {
        return this.playList.getIndex();
    }

    public Program getCurrentProgram() {
        // Reads the song queue's position first, so the program returned is the one at the current
        // song's position, or null when that position is outside items.
        this.index = getIndex();
        if (this.index >= 0 && this.index <= this.items.size() - 1 && this.index <= this.items.size() - 1) {
            return (Program) this.items.get(this.index);
        }
        return null;
    }

    public Program nextProgram() {
        return null;
    }

    public Program peekNextProgram() {
        return null;
    }

    public Program previousProgram() {
        return null;
    }

    public Program peekPreviousProgram() {
        return null;
    }

    public Program selectProgram(Program program) {
        // With force false, a main song not in the song queue leaves the position unchanged, and
        // the program at the old position is returned.
        this.playList.setCurrent(program.getMainSong(), false);
        return getCurrentProgram();
    }

    public List<Program> insertProgram(Program program) {
        synchronized (this) {
            if (program == null) {
                return this.items;
            }
            if (program.getMainSong() == null) {
                return this.items;
            }
            Program currentProgram = getCurrentProgram();
            Iterator it = this.items.iterator();
            while (true) {
                if (!it.hasNext()) {
                    break;
                }
                Program queued = (Program) it.next();
                // An earlier copy of this program id is dropped only when there is a current
                // program and it is a different one, and only the first match goes.
                if (queued != null && currentProgram != null && queued.getId() == program.getId() && currentProgram.getId() != program.getId()) {
                    it.remove();
                    break;
                }
            }
            ArrayList mainSongs = new ArrayList(1);
            mainSongs.add(program.getMainSong());
            // The main song goes right after the current song; moving an already queued copy of it
            // can also shift the song queue's index.
            this.playList.updateItems(mainSongs);
            // The program goes after the song queue's current index; with no current song the sum
            // is negative, so it is appended, as it is when the slot is past the end.
            if (getIndex() + 1 < 0 || getIndex() + 1 > size()) {
                this.items.add(program);
            } else {
                this.items.add(getIndex() + 1, program);
            }
            return this.items;
        }
    }

    @Override
    public MusicInfo removeSong(MusicInfo musicInfo) {
        MusicInfo result;
        synchronized (this) {
            if (musicInfo != null) {
                // removeItem runs through the song queue's removeItems, and its current song after
                // the removal is the result.
                MusicInfo current = this.playList.removeItem(musicInfo);
                Iterator it = this.items.iterator();
                while (true) {
                    if (!it.hasNext()) {
                        break;
                    }
                    Program program = (Program) it.next();
                    MusicInfo mainSong = program != null ? program.getMainSong() : null;
                    if (mainSong != null && musicInfo.getId() == mainSong.getId()) {
                        it.remove();
                        break;
                    }
                }
                result = current;
            } else {
                // A null song removes nothing and only reports the current song.
                result = this.playList.getCurrent();
            }
        }
        return result;
    }

    /**
     * These song methods pass straight to the song queue, so they move the position that program
     * lookups read.
     */
    public MusicInfo nextSong() {
        return this.playList.next();
    }

    public MusicInfo peekNextSong() {
        return this.playList.peekNext();
    }

    public MusicInfo previousSong() {
        return this.playList.previous();
    }

    public MusicInfo peekPreviousSong() {
        return this.playList.peekPrevious();
    }

    public MusicInfo selectSong(MusicInfo musicInfo) {
        return this.playList.select(musicInfo);
    }

    public List<MusicInfo> getSongs() {
        return this.playList.getItems();
    }

    public MusicInfo getCurrentSong() {
        return this.playList.getCurrent();
    }

    public int getNextIndex() {
        synchronized (this) {
            if (this.items.size() == 0) {
                return Integer.MIN_VALUE;
            }
            // Wraps to 0 after the last program, or returns Integer.MIN_VALUE when there are none.
            // With no current program it is 0, the first one.
            return getIndex() < 0 ? 0 : (getIndex() + 1) % this.items.size();
        }
    }

    @Override
    public void clear() {
        super.clear();
        this.playList.clear();
    }
}
