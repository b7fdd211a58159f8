package com.netease.cloudmusic.service.download;

import android.util.Pair;

import com.netease.cloudmusic.module.download.util.LongPacker;

/**
 * A download job's state and failure reason, packed into one long for the "job_state" extra.
 * States: 1 waiting, 2 done, 3 failed, 4 downloading, 5 paused.
 */
public class DownloadJobState {

    public static final long DEFAULT_STATE = of(0, 0);
    public static final long defaultState = DEFAULT_STATE;

    public static long of(int state, int reason) {
        return LongPacker.pack(state, reason);
    }

    public static Pair<Integer, Integer> unpack(long packed) {
        return LongPacker.unpack(packed);
    }

    public static Pair<Integer, Integer> parseState(long packed) {
        return unpack(packed);
    }

    public static Pair<Integer, Integer> decodeState(long packed) {
        return unpack(packed);
    }

    public static Pair<Integer, Integer> decode(long packed) {
        return unpack(packed);
    }
}
