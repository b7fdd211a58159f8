package org.xjy.android.nova.utils;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * Stand-in for the file size formatter of the app maker's UI library: bytes in the largest unit of B, K, M, G that
 * keeps the number at least 1, with the given number of decimals, rounded half up (1572864 and 1 give "1.5M").
 */
public final class FileSizeUtils {
    private static final String[] UNITS = {"B", "K", "M", "G", "T"};

    private FileSizeUtils() {
    }

    public static String formatSize(long bytes, int decimals) {
        if (bytes < 0) {
            bytes = 0;
        }
        int unit = 0;
        BigDecimal size = BigDecimal.valueOf(bytes);
        BigDecimal step = BigDecimal.valueOf(1024);
        while (unit < UNITS.length - 1 && size.compareTo(step) >= 0) {
            size = size.divide(step);
            unit++;
        }
        return size.setScale(unit == 0 ? 0 : Math.max(0, decimals), RoundingMode.HALF_UP).toPlainString() + UNITS[unit];
    }
}
