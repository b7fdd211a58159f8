/*
 * Checks that LongPacker round-trips two ints through one long, negative halves included, and that
 * the first int fills the high 32 bits: pack(3, 4) is 0x0000000300000004.
 */
package com.netease.cloudmusic.module.download.util;

import static org.junit.Assert.assertEquals;

import android.util.Pair;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LongPackerTest {
    @Test
    public void packKeepsBothHalvesEvenWhenNegative() {
        Pair<Integer, Integer> pair = LongPacker.unpack(LongPacker.pack(-7, -1));
        assertEquals(-7, (int) pair.first);
        assertEquals(-1, (int) pair.second);
        assertEquals(0x0000000300000004L, LongPacker.pack(3, 4));
    }
}
