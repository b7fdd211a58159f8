package push.notify.helper;

import android.content.Context;

/**
 * Stand-in for the launcher badge helper, which writes an unread count onto the app's launcher icon on the vendor
 * launchers that support it. The platform has no badge API, so both calls answer false: badges unsupported.
 */
public final class NotificationHelper {
    private NotificationHelper() {
    }

    public static boolean applyCount(Context context, int count) {
        return false;
    }

    public static boolean removeCount(Context context) {
        return false;
    }
}
