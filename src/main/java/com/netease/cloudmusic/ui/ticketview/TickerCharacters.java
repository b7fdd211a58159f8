package com.netease.cloudmusic.ui.ticketview;

/**
 * Character lists a TickerView rolls through.
 */
public final class TickerCharacters {

    private TickerCharacters() {
    }

    public static char[] getDigitList() {
        return "0123456789".toCharArray();
    }
}
