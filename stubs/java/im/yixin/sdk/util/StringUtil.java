package im.yixin.sdk.util;

/** Stand-in for the Yixin SDK's string helper: blank checks (null, empty or only whitespace). */
public final class StringUtil {
    private StringUtil() {
    }

    public static boolean isBlank(String text) {
        return text == null || text.trim().length() == 0;
    }

    public static boolean isNotBlank(String text) {
        return !isBlank(text);
    }
}
