package org.xjy.android.nova.text;

/**
 * Stand-in for the count formatter of the app maker's UI library: a count is shown as it is while it has at most
 * maxDigits digits, and as the largest such number with a "+" when it has more (3 digits: 1234 gives "999+").
 * Negative counts show as "0".
 */
public final class CountFormatter {
    private CountFormatter() {
    }

    public static String format(long count, int maxDigits) {
        if (count <= 0) {
            return "0";
        }
        long limit = 1;
        for (int i = 0; i < maxDigits && limit <= Long.MAX_VALUE / 10; i++) {
            limit *= 10;
        }
        return count < limit ? Long.toString(count) : (limit - 1) + "+";
    }

    public static String format(int count, int maxDigits) {
        return format((long) count, maxDigits);
    }
}
