/*
 * Static string helpers: blank and empty tests, joining with a separator, literal replacement with
 * a count limit, a display-width estimate, trimming a leading character, and wrapping text in a
 * hash-tag format taken from app resources.
 */
package com.netease.cloudmusic.utils;

import com.netease.cloudmusic.NeteaseMusicApplication;
import com.netease.cloudmusic.coolpad.R;

import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;

public class StringUtils {
    /**
     * Null, empty, or only Character.isWhitespace characters count as blank.
     */
    public static boolean isBlank(String str) {
        int strLen;
        if (str == null || (strLen = str.length()) == 0) {
            return true;
        }

        for (int i = 0; i < strLen; i++) {
            if (!Character.isWhitespace(str.charAt(i))) {
                return false;
            }
        }

        return true;
    }

    public static boolean isNotBlank(String str) {
        return !isBlank(str);
    }

    public static boolean isEmpty(String str) {
        return str == null || str.length() == 0;
    }

    public static String join(String[] array, String separator) {
        return join(Arrays.asList(array), separator);
    }

    public static String join(Collection collection, String separator) {
        return collection == null ? null : join(collection.iterator(), separator);
    }


    /**
     * A null iterator gives null, no elements give "", and one element gives its toString or ""
     * for null. Null elements add nothing, but separators still go between them, so a, null, b
     * with "," gives "a,,b"; a null separator joins with none.
     */
    public static String join(Iterator iterator, String separator) {
        if (iterator == null) {
            return null;
        }
        if (!iterator.hasNext()) {
            return "";
        }
        Object first = iterator.next();
        if(!iterator.hasNext()) {
            return first == null ? "" : first.toString();
        }

        // two or more elements
        StringBuffer buf = new StringBuffer(256);
        if (first != null) {
            buf.append(first);
        }

        while (iterator.hasNext()) {
            if (separator != null) {
                buf.append(separator);
            }
            Object item = iterator.next();
            if (item != null) {
                buf.append(item);
            }
        }
        return buf.toString();
    }

    public static String replace(String text, String searchString, String replacement) {
        return replace(text, searchString, replacement, -1);
    }

    /**
     * Replaces literally, not by regex. A negative max means all matches; max 0, empty text or
     * search, or a null replacement returns text unchanged. Capacity grows by the per-match growth
     * times max, capped at 64, or 16 when unlimited. For example, replace("aXbXc", "X", "--", 1)
     * gives "a--bXc".
     */
    public static String replace(String text, String searchString, String replacement, int max) {
        if (isEmpty(text) || isEmpty(searchString) || replacement == null || max == 0) {
            return text;
        }
        int start = 0;
        int end = text.indexOf(searchString, start);
        if (end == -1) {
            return text;
        }
        int replLength = searchString.length();
        int increase = replacement.length() - replLength;
        increase = increase < 0 ? 0 : increase;
        increase *= max < 0 ? 16 : max > 64 ? 64 : max;
        StringBuffer buf = new StringBuffer(text.length() + increase);
        while (end != -1) {
            buf.append(text.substring(start, end)).append(replacement);
            start = end + replLength;

            if (--max == 0) {
                break;
            }
            end = text.indexOf(searchString, start);
        }
        buf.append(text.substring(start));
        return buf.toString();
    }

    /**
     * Characters 0 to 255 count as half a unit, rounded up, and others as one; "abc" gives 0 + 1 +
     * 1 = 2.
     */
    public static int getDisplayLength(String str) {
        int count1 = 0, count2 = 0;
        for (int i = 0; i < str.length(); ++i) {
            int charCode = str.codePointAt(i);
            if (charCode >= 0 && charCode <= 255) {
                ++count1;
            } else {
                ++count2;
            }
        }
        return count2 + count1 / 2 + count1 % 2;
    }

    /**
     * Text that starts and ends with # is returned as is, including a lone "#"; blank text is too.
     */
    public static String wrapHashTag(String text) {
        if (isBlank(text) || (text.endsWith("#") && text.startsWith("#"))) {
            return text;
        }
        return NeteaseMusicApplication.getInstance().getString(R.string.hashTagFormat, text);
    }

    /**
     * Removes every leading ch. Blank text is returned untouched, even when ch is a space.
     */
    public static String trimStart(String text, char ch) {
        if (!isBlank(text)) {
            int len = text.length();
            int st = 0;

            while ((st < len) && (text.charAt(st) == ch)) {
                st++;
            }
            if (st > 0 || len < text.length()) {
                return text.substring(st, len);
            }
        }
        return text;
    }

    public static boolean isNotEmpty(String str) {
        return !isEmpty(str);
    }

    public static String formatTopic(String text) {
        return wrapHashTag(text);
    }
}
