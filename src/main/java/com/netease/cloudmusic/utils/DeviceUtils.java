/*
 * Static device and OS helpers. Version checks compare Build.VERSION.SDK_INT against fixed levels.
 * Vendor checks read Build.MANUFACTURER, Build.FINGERPRINT or Build.DISPLAY, and the MIUI check
 * reads system property keys from /system/build.prop. These results choose notification icons,
 * overlay-window support and vendor-specific settings screens. Many public methods are thin
 * wrappers over a few core checks; the translucent-status group, for example, all reduce to
 * isKitKatOrLater. The only mutable state is sPushEnabled, which notifyPush and showNotification
 * share.
 */
package com.netease.cloudmusic.utils;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.TextView;

import com.netease.cloudmusic.NeteaseMusicApplication;
import com.netease.cloudmusic.PlaybackDialogs;
import com.netease.cloudmusic.activity.EmbedBrowserActivity;
import com.netease.cloudmusic.coolpad.R;
import com.netease.cloudmusic.meta.PushMessage;
import com.netease.cloudmusic.api.ApiRequest;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.List;
import java.util.Properties;

import push.notify.helper.NotificationHelper;

public class DeviceUtils {

    /**
     * Starts true. notifyPush and showNotification each store the helper's return value here, so
     * after the helper returns false once, both stop calling it for the rest of the process.
     */
    private static boolean sPushEnabled = true;

    /**
     * On API 9 and later, apply() writes to disk asynchronously. Older releases lack apply(), so
     * they fall back to a synchronous commit().
     */
    public static void commitPreferences(SharedPreferences.Editor editor) {
        int version = Build.VERSION.SDK_INT;
        if (version >= 9) {
            editor.apply();
        } else {
            editor.commit();
        }
    }

    public static boolean isNotFlyme() {
        return !isFlyme();
    }

    /**
     * Setting a background can replace the view's padding with the drawable's own padding. Saving
     * the four values first and restoring them afterwards keeps the layout's padding.
     */
    public static void setBackgroundDrawableKeepPadding(View view, Drawable drawable) {
        int pl = view.getPaddingLeft();
        int pt = view.getPaddingTop();
        int pr = view.getPaddingRight();
        int pb = view.getPaddingBottom();
        view.setBackgroundDrawable(drawable);
        view.setPadding(pl, pt, pr, pb);
    }

    /**
     * Same padding save and restore as above, for a drawable resource id.
     */
    public static void setBackgroundResourceKeepPadding(View view, int id) {
        int pl = view.getPaddingLeft();
        int pt = view.getPaddingTop();
        int pr = view.getPaddingRight();
        int pb = view.getPaddingBottom();
        view.setBackgroundResource(id);
        view.setPadding(pl, pt, pr, pb);
    }

    /**
     * Builds whose fingerprint contains "vivo" get the red status-bar icon; all others get the
     * standard one.
     */
    public static int getNotifyIconRes() {
        return isVivoBuild() ? R.drawable.stat_notify_red : R.drawable.stat_notify;
    }

    /** NTS-AL00 -> 3，其它机型 -> 2 */
    public static int getModelVariant(){
        // Exact, case-sensitive match on the model string. Any other model, including a null one,
        // gives 2.
        String model = Build.MODEL;
        if ("NTS-AL00".equals(model)) {
            return 3;
        } else {
            return 2;
        }
    }

    /**
     * True if either the step counter or the step detector feature is present. Below API 19 these
     * feature strings are not queried at all and the result is false.
     */
    public static boolean hasStepSensor(Context context) {
        int version = Build.VERSION.SDK_INT;
        PackageManager packageManager = context.getPackageManager();
        if (version >= 19) {
            return packageManager.hasSystemFeature("android.hardware.sensor.stepcounter") || packageManager.hasSystemFeature("android.hardware.sensor.stepdetector");
        }
        return false;
    }

    public static boolean hasStepCounter(Context context) {
        int version = Build.VERSION.SDK_INT;
        PackageManager packageManager = context.getPackageManager();
        if (version >= 19) {
            return packageManager.hasSystemFeature("android.hardware.sensor.stepcounter");
        }
        return false;
    }

    public static boolean hasStepDetector(Context context) {
        int version = Build.VERSION.SDK_INT;
        PackageManager packageManager = context.getPackageManager();
        if (version >= 19) {
            return packageManager.hasSystemFeature("android.hardware.sensor.stepdetector");
        }
        return false;
    }

    public static boolean isKitKatOrLater() {
        return Build.VERSION.SDK_INT >= 19;
    }

    public static boolean isMarshmallowOrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    public static boolean isBelowHoneycomb() {
        return Build.VERSION.SDK_INT < 11;
    }

    public static boolean isLollipopOrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

    public static boolean isIceCreamSandwichOrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH;
    }

    /**
     * Lollipop and later always qualify; KitKat qualifies only on MIUI or Flyme. For example, a
     * KitKat device on another ROM gives false.
     */
    public static boolean supportsOverlayWindow() {
        return isLollipopOrLater() || ((isMiui() || isFlyme()) && isKitKatOrLater());
    }

    public static boolean isFlyme() {
        // Lowercases the display id before the prefix test, so "Flyme OS 5" matches.
        return Build.DISPLAY.toLowerCase().startsWith("flyme");
    }

    /**
     * Case-sensitive substring test, so "M351" would not match "m351".
     */
    public static boolean isSpecialModel() {
        return Build.MODEL.contains("m351") || Build.MODEL.contains("M040");
    }

    public static boolean isVivoBuild() {
        // Fingerprint-based, so a device can pass this check and still fail isVivo, which compares
        // the manufacturer instead.
        return Build.FINGERPRINT != null && Build.FINGERPRINT.toLowerCase().contains("vivo");
    }

    public static boolean isOppo() {
        return "oppo".equalsIgnoreCase(Build.MANUFACTURER);
    }

    public static boolean isVivo() {
        return "vivo".equalsIgnoreCase(Build.MANUFACTURER);
    }

    public static boolean isXiaomi() {
        return Build.MANUFACTURER.equalsIgnoreCase("Xiaomi");
    }

    public static boolean isXiaomiFamily() {
        // Also true for non-Xiaomi hardware that runs MIUI.
        return isXiaomi() || isMiui();
    }

    public static boolean isMiui() {
        // Parses build.prop on every call, since BuildProp is not cached. Any of the three MIUI
        // keys being present is enough. Any read or parse error gives false.
        try {
            final BuildProp prop = BuildProp.getInstance();
            return prop.getProp("ro.miui.ui.version.code", null) != null
                            || prop.getProp("ro.miui.ui.version.name", null) != null
                            || prop.getProp("ro.miui.internal.storage", null) != null;
        } catch (final Exception e) {
            return false;
        }
    }

    public static boolean isHuawei() {
        return Build.MANUFACTURER.equalsIgnoreCase("huawei");
    }

    /**
     * A snapshot of the system partition's build.prop, loaded once in the constructor. getInstance
     * builds a fresh snapshot each time.
     */
    public static class BuildProp {
        private final Properties props;

        private BuildProp() throws IOException {
            props = new Properties();
            // The stream is closed in finally even if load fails, and the IOException still
            // reaches the caller.
            FileInputStream in = new FileInputStream(new File(Environment.getRootDirectory(), "build.prop"));
            try {
                props.load(in);
            } finally {
                in.close();
            }
        }

        public String getProp(String name, String defaultValue) {
            return props.getProperty(name, defaultValue);
        }

        public static BuildProp getInstance() throws IOException {
            return new BuildProp();
        }
    }

    /**
     * Does nothing on MIUI or once push has been disabled. Otherwise it hands the helper the
     * message's four counters combined, and the helper's result decides whether later calls go
     * through.
     */
    public static void notifyPush(Context context, PushMessage msg) {
        if (sPushEnabled && !isMiui()) {
            sPushEnabled = NotificationHelper.applyCount(context, msg.getAt() + msg.getComment() + msg.getNotice() + msg.getMsg());
        }
    }

    /**
     * Clears the badge count through removeCount, under the same MIUI and sPushEnabled gate as
     * notifyPush.
     */
    public static void showNotification(Context context) {
        if (sPushEnabled && !isMiui()) {
            sPushEnabled = NotificationHelper.removeCount(context);
        }
    }

    /**
     * Checks every activity that answers the HOME intent, not only the default launcher, for the
     * HTC launcher class.
     */
    private static final boolean isHtcLauncher(Context context) {
        final PackageManager mPackageManager = context.getPackageManager();
        Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
        mainIntent.addCategory(Intent.CATEGORY_HOME);
        List<ResolveInfo> launchers = mPackageManager.queryIntentActivities(mainIntent, PackageManager.MATCH_DEFAULT_ONLY);
        for (ResolveInfo launcher : launchers) {
            if (launcher.activityInfo != null) {
                String className = launcher.activityInfo.name;
                if ("com.htc.launcher.Launcher".equals(className)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * If launcher detection throws, htcLauncher stays false and the standard SENDTO intent is
     * built.
     */
    public static final Intent createSmsIntent(String phone, String content) {
        boolean htcLauncher = false;
        try {
            htcLauncher = isHtcLauncher(NeteaseMusicApplication.getInstance());
        } catch (Throwable t) {
            t.printStackTrace();
        }

        final Intent intent;
        // The HTC path uses VIEW and also passes the number as an "address" extra. Both paths
        // carry the body as "sms_body" and an "smsto:" URI.
        if (htcLauncher) {
            intent = new Intent(Intent.ACTION_VIEW);
            intent.putExtra("address", phone);
            intent.putExtra("sms_body", content);
            intent.setData(Uri.parse("smsto:" + phone));
        } else {
            intent = new Intent(Intent.ACTION_SENDTO);
            intent.putExtra("sms_body", content);
            intent.setData(Uri.parse("smsto:" + phone));
        }

        return intent;
    }

    /**
     * Lowercased prefix test, so manufacturers starting with "yulong" or "oppo" are rejected and
     * every other manufacturer is allowed.
     */
    public static final boolean isAllowedManufacturer() {
        String manufacturer = Build.MANUFACTURER.toLowerCase();
        if (manufacturer.startsWith("yulong")) {
            return false;
        }
        if (manufacturer.startsWith("oppo")) {
            return false;
        }
        return true;
    }

    /**
     * Forgets what belongs to the signed-in user (bound accounts, share records) before another one logs in.
     */
    public static void clearUserPreferences(Context context) {
        // The two stores are opened in different ways, one through AppPreferences and one directly
        // in private mode. Both are cleared with apply, so the disk write finishes asynchronously.
        getPreferences("binded_account").edit().clear().apply();
        context.getSharedPreferences("share_sns_record", Context.MODE_PRIVATE).edit().clear().apply();
    }

    public static final SharedPreferences getPreferences(String name) {
        return AppPreferences.openPreferences(name, true);
    }

    public static SpannableString buildHelpSpannable(Context context) {
        SpannableString help = new SpannableString(context.getString(R.string.kitkatMoveDownloadDirectoryPrompt));
        // The span covers four characters, ending one before the last. For a 20-character prompt
        // that is indexes 15 to 18. The string must be at least 5 characters long, or the start
        // index goes negative and setSpan throws.
        help.setSpan(new HelpLinkSpan(context), help.length() - 5, help.length() - 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return help;
    }

    /**
     * A link drawn underlined in a fixed opaque blue. Clicking it opens the help page under
     * ApiRequest.httpBase in the embedded browser.
     */
    static class HelpLinkSpan extends ClickableSpan {

        private Context context;

        public HelpLinkSpan(Context context) {
            this.context = context;
        }

        @Override
        public void updateDrawState(TextPaint ds) {
            super.updateDrawState(ds);
            // underline the text
            ds.setUnderlineText(true);
            // set the text color
            ds.setColor(0xff1360a9);
        }

        @Override
        public void onClick(View widget) {
            EmbedBrowserActivity.startWithShareTarget(context, ApiRequest.httpBase + "/html/static/help/android01.html");
        }
    }

    public static boolean isStatusBarLight() {
        // 取系统通知背景图中心像素的亮度来判断是否为亮色
        if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && !isFlyme())
                || isHuaweiThemeInstalled()) {
            // Lollipop and later (except on Flyme), and any device with the Huawei theme manager
            // installed, are treated as light without reading a bitmap.
            return true;
        }
        final Resources resources = NeteaseMusicApplication.getInstance().getResources();
        Bitmap statusBarItemBackground = null;
        // Releases before Jelly Bean look up status_bar_item_background_normal; later ones use
        // notification_bg_normal.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            int statusBarItemBackgroundResId = Resources.getSystem().getIdentifier("status_bar_item_background_normal", "drawable", "android");
            statusBarItemBackground = BitmapFactory.decodeResource(resources, statusBarItemBackgroundResId);
        } else {
            int notificationBgResId = Resources.getSystem().getIdentifier("notification_bg_normal", "drawable", "android");
            statusBarItemBackground = BitmapFactory.decodeResource(resources, notificationBgResId);
        }
        boolean isLightTheme = false;
        // If the drawable is missing or cannot be decoded, the bitmap is null and the result stays
        // false.
        if (statusBarItemBackground != null) {
            int pixel = statusBarItemBackground.getPixel(statusBarItemBackground.getWidth() / 2, statusBarItemBackground.getHeight() / 2);
            // The weights add up to 1.0, so a grey pixel's luminance equals its channel value. For
            // example, (128,128,128) gives 128.0, which counts as light, while (100,100,100) gives
            // 100.0, which does not.
            double luminance = 0.2126 * Color.red(pixel) + 0.7152 * Color.green(pixel) + 0.0722 * Color.blue(pixel);
            isLightTheme = luminance >= 128.0;
        }
        return isLightTheme;
    }

    public static boolean isHuaweiThemeInstalled() {
        try {
            // Any exception, such as the package not being installed, gives false.
            ApplicationInfo applicationInfo = NeteaseMusicApplication.getInstance()
                    .getPackageManager()
                    .getApplicationInfo(
                            "com.huawei.android.thememanager",
                            PackageManager.GET_META_DATA | PackageManager.GET_SHARED_LIBRARY_FILES);
            if (applicationInfo != null && !TextUtils.isEmpty(applicationInfo.packageName)) {
                return true;
            }
        } catch (Exception ignored) {
        }
        return false;
    }

    public static void openAppSettings(Context context, String packageName) {
        Intent intent = new Intent();
        final int apiLevel = Build.VERSION.SDK_INT;
        // API 9 and later open the standard app-details screen with a "package:" URI. Older
        // releases target the settings component directly.
        if (apiLevel >= 9) { // 2.3 and above
            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            intent.setData(Uri.fromParts("package", packageName, null));
        } else { // below 2.3
            // API 8 expects the package name in the extra "pkg"; earlier releases use the longer
            // key.
            final String appPkgName = (apiLevel == 8 ? "pkg" : "com.android.settings.ApplicationPkgName");
            intent.setAction(Intent.ACTION_VIEW);
            intent.setClassName("com.android.settings", "com.android.settings.InstalledAppDetails");
            intent.putExtra(appPkgName, packageName);
        }
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
            PlaybackDialogs.showToastResId(R.string.settingActivityNotFoundException);
        }
    }

    public static void openHuaweiSettings(Context context) {
        try {
            Intent intent = new Intent();
            intent.setFlags(0x00080000);
            intent.setAction(Intent.ACTION_VIEW);
            // Marshmallow and later open one systemmanager activity, earlier releases another.
            // Only ActivityNotFoundException is caught here.
            if (DeviceUtils.isMarshmallowOrLater()) {
                intent.setClassName("com.huawei.systemmanager", "com.huawei.systemmanager.addviewmonitor.AddViewMonitorActivity");
            } else {
                intent.setClassName("com.huawei.systemmanager", "com.huawei.notificationmanager.ui.NotificationManagmentActivity");
            }
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
            PlaybackDialogs.showToastResId(R.string.otherFloatLyricSettingHintWhenOpenFail);
        }
    }

    public static void openOppoSafeCenter(Context context) {
        try {
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            // Lollipop and later use the com.color.safecenter package, earlier releases
            // com.oppo.safe. Catching Throwable means any launch failure ends in the toast.
            if (DeviceUtils.isLollipopOrLater()) {
                intent.setClassName("com.color.safecenter", "com.color.safecenter.SecureSafeMainActivity");
            } else {
                intent.setClassName("com.oppo.safe", "com.oppo.safe.SecureSafeMainActivity");
            }
            context.startActivity(intent);
        } catch (Throwable e) {
            e.printStackTrace();
            PlaybackDialogs.showToastResId(R.string.otherFloatLyricSettingHintWhenOpenFail);
        }
    }

    public static void openVivoSecureCenter(Context context) {
        try {
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            intent.setClassName("com.iqoo.secure", "com.iqoo.secure.MainActivity");
            context.startActivity(intent);
        } catch (Throwable e) {
            e.printStackTrace();
            PlaybackDialogs.showToastResId(R.string.otherFloatLyricSettingHintWhenOpenFail);
        }
    }

    public static void applyEditor(SharedPreferences.Editor editor) {
        commitPreferences(editor);
    }

    public static int getSmallNotificationIcon() {
        return getNotifyIconRes();
    }

    public static SpannableString getStoragePrompt(Context context) {
        return buildHelpSpannable(context);
    }

    /** From 4.4 on the status bar can be transparent, with content drawn under it */
    public static boolean isTranslucentStatus() {
        return isKitKatOrLater();
    }

    /**
     * This method and the three after it return exactly isKitKatOrLater(), the same as
     * isTranslucentStatus.
     */
    public static boolean hasTranslucentStatusBar() {
        return isKitKatOrLater();
    }

    public static boolean isTranslucentStatusSupported() {
        return isKitKatOrLater();
    }

    public static boolean supportsTranslucentStatus() {
        return isKitKatOrLater();
    }

    public static boolean supportsTranslucentStatusBar() {
        return isKitKatOrLater();
    }

    /** Where an overlay permission can't be asked for, the floating lyric uses a TYPE_TOAST window */
    public static boolean useToastWindowType() {
        // True whenever supportsOverlayWindow is false, for example on KitKat with neither MIUI
        // nor Flyme.
        return !supportsOverlayWindow();
    }

    public static void setBackground(View view, Drawable drawable) {
        // View.setBackground exists only from API 16. setBackgroundCompat below does the same
        // call.
        view.setBackground(drawable);
    }

    public static void setBackgroundCompat(View view, Drawable drawable) {
        view.setBackground(drawable);
    }

    /** The background becomes the drawable resource; the padding stays */
    public static void setBackgroundDrawable(View view, int resId) {
        setBackgroundResourceKeepPadding(view, resId);
    }

    public static void setRightDrawable(TextView view, Drawable drawable) {
        // getCompoundDrawables returns left, top, right, bottom. Only the right one is replaced,
        // and all four are sized to their intrinsic bounds.
        Drawable[] d = view.getCompoundDrawables();
        view.setCompoundDrawablesWithIntrinsicBounds(d[0], d[1], drawable, d[3]);
    }
}
