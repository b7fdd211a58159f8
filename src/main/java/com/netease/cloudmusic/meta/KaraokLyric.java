package com.netease.cloudmusic.meta;

/**
 * A karaoke lyric: its lines in time order, each with its words timed.
 */
public class KaraokLyric extends Lyric<KaraokLine> {
    private static final long serialVersionUID = 1L;
}
