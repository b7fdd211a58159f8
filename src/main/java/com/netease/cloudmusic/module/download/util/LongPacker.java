/*
 * Packs two ints into one long, first in the high 32 bits and second in the low 32, and splits
 * them back.
 */
package com.netease.cloudmusic.module.download.util;

import android.util.Pair;

public class LongPacker {
    public static long pack(int first, int second) {
        // The mask stops a negative second from sign-extending over first: pack(1, -1) gives
        // 0x1FFFFFFFF.
        return (long)first << 32 | ((long)second) & 0xFFFFFFFFL;
    }

    public static Pair<Integer, Integer> unpack(long packed) {
        return new Pair<Integer, Integer>((int)(packed >>> 32), (int)packed);
    }
}
