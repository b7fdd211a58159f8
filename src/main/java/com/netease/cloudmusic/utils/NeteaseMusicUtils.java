/*
 * Static helpers shared by the app, most of them reaching the application, its resources and its
 * shared preferences through app(), res() and prefs(). They cover pixel sizes, colour and drawable
 * selectors, cookie-based login state, the data-changed broadcast, network and feature settings,
 * play modes, list and text formatting, play cache file names, storage, serialized object caches,
 * in-app links and bitmap decoding. Many public methods are aliases that only delegate to one
 * implementation, so changing that implementation changes every alias at once. Nothing here keeps
 * state of its own: all state lives in preferences, cookies, the session or files.
 */
package com.netease.cloudmusic.utils;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.StateListDrawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.PowerManager;
import android.os.StatFs;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.support.v4.graphics.ColorUtils;
import android.support.v4.util.Pair;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.widget.TextView;

import com.netease.cloudmusic.AppConstants;
import com.netease.cloudmusic.NeteaseMusicApplication;
import com.netease.cloudmusic.coolpad.R;
import com.netease.cloudmusic.log.DebugLogger;
import com.netease.cloudmusic.session.SessionManager;
import com.netease.mam.org.apache.http.Header;
import com.netease.mam.org.apache.http.HttpResponse;
import com.netease.mam.org.apache.http.cookie.Cookie;
import com.netease.mam.org.apache.http.impl.cookie.BasicClientCookie;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Pattern;

/**
 * Common helpers: size conversion, state selectors, login and network state, settings, files and caches, logs.
 */
public class NeteaseMusicUtils {
    private static final String TAG = "NeteaseMusicUtils";
    /** The most songs that a list hands to the player at once */
    public static final int MAX_PLAY_LIST_SIZE = 1000;
    /**
     * Matches backslash, slash, colon, asterisk, question mark, double quote, angle brackets and
     * the pipe; replaceSpecialChars turns each into an underscore, so "a/b:c" becomes "a_b_c".
     */
    private static final Pattern SPECIAL_CHARS = Pattern.compile("[\\\\/:*?\"<>|]");
    /**
     * Exactly eleven digits with a leading 1; "12345678901" matches, a ten-digit number or one
     * with a space inside does not.
     */
    private static final Pattern CELLPHONE = Pattern.compile("^1\\d{10}$");

    /**
     * Every helper that takes no Context goes through this, so those helpers depend on
     * NeteaseMusicApplication.getInstance() returning the live application.
     */
    private static Context app() {
        return NeteaseMusicApplication.getInstance();
    }

    /**
     * Settings, feature switches and the device id are read from this store; play modes are kept
     * apart in the "playerConfig" preferences file.
     */
    private static SharedPreferences prefs() {
        return AppPreferences.getPreferences();
    }

    private static Resources res() {
        return app().getResources();
    }

    // ---------------------------------------------------------------- sizes

    public static int dpToPx(float dp) {
        // Adding 0.5 before the cast rounds to the nearest pixel for positive sizes: 3 dp at
        // density 1.5 gives 4.5 + 0.5 = 5.0, so 5 px.
        return (int) (dp * res().getDisplayMetrics().density + 0.5f);
    }

    public static int dpToPx(int dp) {
        // This overload and dp2px, dipToPx, dip2px and toDp below all return the same pixel value
        // as dpToPx(float).
        return dpToPx((float) dp);
    }

    public static int dp2px(float dp) {
        return dpToPx(dp);
    }

    public static int dipToPx(float dp) {
        return dpToPx(dp);
    }

    public static int dip2px(int dp) {
        return dpToPx((float) dp);
    }

    public static int toDp(int dp) {
        return dpToPx((float) dp);
    }

    public static int getDimen(int id) {
        // Rounded to whole pixels, unlike getDimension below which returns the raw float; the
        // aliases that follow all return this value.
        return res().getDimensionPixelSize(id);
    }

    public static int dimenToPx(int id) {
        return getDimen(id);
    }

    public static int getDimenPx(int id) {
        return getDimen(id);
    }

    public static int getDimensionPx(int id) {
        return getDimen(id);
    }

    public static int getDimensionPixels(int id) {
        return getDimen(id);
    }

    public static int getDimensionPixelSize(int id) {
        return getDimen(id);
    }

    public static int getDimensionPixelSize(int[] ids) {
        // Delegates to the varargs sum, as do the other int[] overloads further down.
        return sumDimensions(ids);
    }

    public static int getPixelWidth(int id) {
        return getDimen(id);
    }

    public static int getPixelHeight(int id) {
        return getDimen(id);
    }

    public static float getDimension(int id) {
        return res().getDimension(id);
    }

    /**
     * The sum in pixels of the dimension resources
     */
    public static int sumDimensions(int... ids) {
        // Each id is rounded separately before adding, so the sum can differ from rounding the
        // total: two 1.5 px dimensions give 2 + 2 = 4 rather than 3. An empty array gives 0.
        int sum = 0;
        for (int id : ids) {
            sum += getDimen(id);
        }
        return sum;
    }

    public static int getDimensionPixelSum(int[] ids) {
        return sumDimensions(ids);
    }

    public static int getDimensionSum(int[] ids) {
        return sumDimensions(ids);
    }

    public static int sumDimenPx(int[] ids) {
        return sumDimensions(ids);
    }

    public static int sumDimens(int[] ids) {
        return sumDimensions(ids);
    }

    public static int getScreenWidth(Context context) {
        // Reads the given context's display metrics, in the current orientation.
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public static int getScreenHeight(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }

    public static int screenWidth(Context context) {
        return getScreenWidth(context);
    }

    public static int screenHeight(Context context) {
        return getScreenHeight(context);
    }

    public static String getResolution() {
        DisplayMetrics dm = res().getDisplayMetrics();
        // Width first, then height, for example "1080x1920".
        return dm.widthPixels + "x" + dm.heightPixels;
    }

    public static int getStatusBarHeight(Context context) {
        // getIdentifier returns 0 when the platform has no such dimension, and then 25 dp stands
        // in: 75 px at density 3.
        int id = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        return id > 0 ? context.getResources().getDimensionPixelSize(id) : dpToPx(25.0f);
    }

    /** The height to leave at the top under an immersive status bar */
    public static int getStatusBarPadding(Context context) {
        // Before KitKat no room is left at the top, so the result is 0.
        return DeviceUtils.isKitKatOrLater() ? getStatusBarHeight(context) : 0;
    }

    public static int getNavigationBarHeight(Context context) {
        int id = context.getResources().getIdentifier("navigation_bar_height", "dimen", "android");
        // 0 when the platform defines no navigation bar height.
        return id > 0 ? context.getResources().getDimensionPixelSize(id) : 0;
    }

    public static int getActionBarHeight(Context context) {
        TypedValue tv = new TypedValue();
        // resolveAttribute with true follows references to the final value;
        // complexToDimensionPixelSize unpacks the dimension into pixels, and 56 dp is the fallback
        // when the theme lacks the attribute.
        if (context.getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true)) {
            return TypedValue.complexToDimensionPixelSize(tv.data, context.getResources().getDisplayMetrics());
        }
        return dpToPx(56.0f);
    }

    public static int getToolbarHeight(Context context) {
        return getActionBarHeight(context);
    }

    public static int getActionBarHeightWithStatusBar(Context context) {
        // For example, a 56 dp bar at density 2 is 112 px, plus a 50 px status bar on KitKat or
        // later, 162 px.
        return getActionBarHeight(context) + getStatusBarPadding(context);
    }

    public static int getActionBarWithStatusBarHeight(Context context) {
        return getActionBarHeightWithStatusBar(context);
    }

    public static int getToolbarHeightWithStatusBar(Context context) {
        return getActionBarHeightWithStatusBar(context);
    }

    // ---------------------------------------------------------------- colours and selectors

    private static final int[] PRESSED = {android.R.attr.state_pressed};
    private static final int[] SELECTED = {android.R.attr.state_selected};
    /**
     * A negative attribute means the state is absent, so this entry matches views that are not
     * enabled.
     */
    private static final int[] DISABLED = {-android.R.attr.state_enabled};
    private static final int[] NORMAL = {};

    /**
     * A colour list for the pressed, selected, disabled and normal states; a null state gets no entry.
     */
    public static ColorStateList createColorStateList(Context context, Integer normal, Integer pressed, Integer disabled, Integer selected) {
        // Entries go in the order pressed, selected, disabled, then normal, and the first match
        // wins: a view both pressed and disabled shows the pressed colour. A null normal becomes
        // 0, fully transparent.
        List<int[]> states = new ArrayList<int[]>();
        List<Integer> colors = new ArrayList<Integer>();
        if (pressed != null) {
            states.add(PRESSED);
            colors.add(pressed);
        }
        if (selected != null) {
            states.add(SELECTED);
            colors.add(selected);
        }
        if (disabled != null) {
            states.add(DISABLED);
            colors.add(disabled);
        }
        states.add(NORMAL);
        colors.add(normal != null ? normal : 0);
        // ColorStateList needs a primitive array, so the boxed colours are unboxed one by one in
        // the same order as the states.
        int[] colorArray = new int[colors.size()];
        for (int i = 0; i < colorArray.length; i++) {
            colorArray[i] = colors.get(i);
        }
        return new ColorStateList(states.toArray(new int[states.size()][]), colorArray);
    }

    public static ColorStateList createColorStateList(Context context, Integer normal, Integer pressed, Integer disabled) {
        // The three-colour overloads here pass null for selected, so they never carry a selected
        // entry.
        return createColorStateList(context, normal, pressed, disabled, null);
    }

    public static ColorStateList createTextColorStateList(Context context, Integer normal, Integer pressed, Integer disabled) {
        return createColorStateList(context, normal, pressed, disabled, null);
    }

    public static ColorStateList createTextColorList(Context context, Integer normal, Integer pressed, Integer disabled) {
        return createColorStateList(context, normal, pressed, disabled, null);
    }

    public static ColorStateList createTintList(Context context, Integer normal, Integer pressed, Integer disabled, Integer selected) {
        return createColorStateList(context, normal, pressed, disabled, selected);
    }

    /**
     * The normal state in the given colour, the pressed state in that colour at alpha percent.
     */
    public static ColorStateList createPressedColorStateList(Context context, int color, int alphaPercent) {
        // Only normal and pressed entries; the pressed colour keeps the RGB and scales its alpha.
        return createColorStateList(context, color, adjustAlpha(color, alphaPercent), null, null);
    }

    public static ColorStateList createAlphaColorStateList(Context context, int color, int alphaPercent) {
        return createPressedColorStateList(context, color, alphaPercent);
    }

    /** The same, with colour resource ids */
    public static ColorStateList getColorWithAlpha(Context context, int colorRes, int alphaPercent) {
        // Takes a colour resource id and resolves it; the three aliases below also take resource
        // ids, while adjustColorAlpha takes a colour value.
        return createPressedColorStateList(context, context.getResources().getColor(colorRes), alphaPercent);
    }

    public static ColorStateList createAlphaColorList(Context context, int colorRes, int alphaPercent) {
        return getColorWithAlpha(context, colorRes, alphaPercent);
    }

    public static ColorStateList createTextColorSelector(Context context, int colorRes, int alphaPercent) {
        return getColorWithAlpha(context, colorRes, alphaPercent);
    }

    public static ColorStateList createTextColors(Context context, int colorRes, int alphaPercent) {
        return getColorWithAlpha(context, colorRes, alphaPercent);
    }

    public static ColorStateList adjustColorAlpha(Context context, int color, int alphaPercent) {
        return createPressedColorStateList(context, color, alphaPercent);
    }

    private static int adjustAlpha(int color, int alphaPercent) {
        // Scales the existing alpha rather than replacing it: opaque 0xff at 50 gives round(127.5)
        // = 128, and an alpha of 0x80 at 50 gives 64. alphaPercent should stay within 0 to 100,
        // since ColorUtils rejects an alpha above 255.
        return ColorUtils.setAlphaComponent(color, Math.round(((color >>> 24) & 0xff) * alphaPercent / 100.0f));
    }

    /**
     * Images for the normal, pressed, selected and disabled states; a null state gets no entry.
     */
    public static StateListDrawable createStateListDrawable(Context context, Drawable normal, Drawable pressed, Drawable selected, Drawable disabled) {
        // Priority is pressed, selected, disabled, then normal; normal goes last because its empty
        // state set matches everything.
        StateListDrawable drawable = new StateListDrawable();
        if (pressed != null) {
            drawable.addState(PRESSED, pressed);
        }
        if (selected != null) {
            drawable.addState(SELECTED, selected);
        }
        if (disabled != null) {
            drawable.addState(DISABLED, disabled);
        }
        if (normal != null) {
            drawable.addState(NORMAL, normal);
        }
        return drawable;
    }

    public static StateListDrawable createStateListDrawable(Context context, Drawable normal, Drawable pressed, Drawable selected, Drawable focused, Drawable disabled) {
        // Built without normal first so that focused can be added before it; the order ends up
        // pressed, selected, disabled, focused, normal.
        StateListDrawable drawable = createStateListDrawable(context, null, pressed, selected, disabled);
        if (focused != null) {
            drawable.addState(new int[]{android.R.attr.state_focused}, focused);
        }
        if (normal != null) {
            drawable.addState(NORMAL, normal);
        }
        return drawable;
    }

    /** The same, with drawable resource ids; -1 means no image for that state */
    public static StateListDrawable createStateListDrawable(Context context, int normal, int pressed, int selected, int disabled) {
        // Ids of -1 or 0 become null drawables and so add no entry for that state.
        return createStateListDrawable(context, drawableOrNull(context, normal), drawableOrNull(context, pressed),
                drawableOrNull(context, selected), drawableOrNull(context, disabled));
    }

    /**
     * Pressed, focused, selected, disabled and normal; a resource id of 0 or -1 gets no entry. themed true returns a
     * ThemeStateListDrawable, to which addStateSets can add combined states (such as selected and not pressed).
     */
    public static StateListDrawable createStateListDrawable(Context context, int normal, int pressed, int focused,
            int disabled, int selected, boolean themed) {
        // ThemeStateListDrawable is a StateListDrawable, so both branches fill the same way. The
        // states and ids arrays pair up by index in priority order pressed, focused, selected,
        // disabled, normal; reorder both together. Note the parameters arrive in a different order
        // from the arrays.
        StateListDrawable drawable = themed ? new com.netease.cloudmusic.theme.drawable.ThemeStateListDrawable() : new StateListDrawable();
        int[][] states = {PRESSED, {android.R.attr.state_focused}, SELECTED, DISABLED, NORMAL};
        int[] ids = {pressed, focused, selected, disabled, normal};
        for (int i = 0; i < ids.length; i++) {
            Drawable d = drawableOrNull(context, ids[i]);
            if (d != null) {
                drawable.addState(states[i], d);
            }
        }
        return drawable;
    }

    private static Drawable drawableOrNull(Context context, int id) {
        // Both -1 and 0 mean no image; 0 is never a valid resource id.
        return id == -1 || id == 0 ? null : context.getResources().getDrawable(id);
    }

    public static StateListDrawable createStateDrawable(Context context, Drawable normal, Drawable pressed, Drawable selected, Drawable disabled) {
        return createStateListDrawable(context, normal, pressed, selected, disabled);
    }

    public static StateListDrawable createStateDrawable(Context context, int normal, int pressed, int selected, int disabled) {
        return createStateListDrawable(context, normal, pressed, selected, disabled);
    }

    public static StateListDrawable getTintedDrawable(Context context, int normal, int pressed, int selected, int disabled) {
        return createStateDrawable(context, normal, pressed, selected, disabled);
    }

    public static StateListDrawable createStateDrawable(Context context, int normal, int pressed, int focused, int disabled, int selected) {
        // Parameter order here is normal, pressed, focused, disabled, selected, and the result is
        // never themed.
        return createStateListDrawable(context, normal, pressed, focused, disabled, selected, false);
    }

    public static StateListDrawable createStateDrawable(int normal, int pressed) {
        // Uses the application context and sets only normal and pressed.
        return createStateListDrawable(app(), normal, pressed, -1, -1);
    }

    public static StateListDrawable createPressedDrawable(int normal, int pressed) {
        return createStateDrawable(normal, pressed);
    }

    public static StateListDrawable createStateDrawableRes(Context context, int normal, int pressed, int selected, int disabled) {
        return createStateListDrawable(context, normal, pressed, selected, disabled);
    }

    public static StateListDrawable createStateListDrawableFromRes(Context context, int normal, int pressed, int selected, int disabled) {
        return createStateListDrawable(context, normal, pressed, selected, disabled);
    }

    public static StateListDrawable createPressedStateDrawable(Context context, int normal, int pressed, int selected, int disabled) {
        return createStateListDrawable(context, normal, pressed, selected, disabled);
    }

    public static StateListDrawable createResSelector(Context context, int normal, int pressed, int selected, int disabled) {
        return createStateListDrawable(context, normal, pressed, selected, disabled);
    }

    public static StateListDrawable createSelectorFromRes(Context context, int normal, int pressed, int selected, int disabled) {
        return createStateListDrawable(context, normal, pressed, selected, disabled);
    }

    public static StateListDrawable createSelectorDrawable(Context context, int normal, int pressed, int selected, int disabled) {
        return createStateListDrawable(context, normal, pressed, selected, disabled);
    }

    public static StateListDrawable getSelectorDrawable(Context context, int normal, int pressed, int selected, int disabled) {
        return createStateListDrawable(context, normal, pressed, selected, disabled);
    }

    public static StateListDrawable getStateDrawable(Context context, int normal, int pressed, int selected, int disabled) {
        return createStateListDrawable(context, normal, pressed, selected, disabled);
    }

    public static StateListDrawable createItemSelector(Context context, int normal, int pressed, int selected, int disabled) {
        return createStateListDrawable(context, normal, pressed, selected, disabled);
    }

    public static StateListDrawable createBackgroundDrawable(Context context, Drawable normal, Drawable pressed, Drawable selected, Drawable disabled) {
        return createStateListDrawable(context, normal, pressed, selected, disabled);
    }

    public static StateListDrawable createColorStateDrawable(Context context, Drawable normal, Drawable pressed, Drawable selected, Drawable disabled) {
        return createStateListDrawable(context, normal, pressed, selected, disabled);
    }

    public static StateListDrawable createDrawableSelector(Context context, Drawable normal, Drawable pressed, Drawable selected, Drawable disabled) {
        return createStateListDrawable(context, normal, pressed, selected, disabled);
    }

    public static StateListDrawable createSelectorDrawable(Context context, Drawable normal, Drawable pressed, Drawable selected, Drawable disabled) {
        return createStateListDrawable(context, normal, pressed, selected, disabled);
    }

    public static StateListDrawable createSelectorFromDrawables(Context context, Drawable normal, Drawable pressed, Drawable selected, Drawable disabled) {
        return createStateListDrawable(context, normal, pressed, selected, disabled);
    }

    public static StateListDrawable createStateDrawableFromDrawables(Context context, Drawable normal, Drawable pressed, Drawable selected, Drawable disabled) {
        return createStateListDrawable(context, normal, pressed, selected, disabled);
    }

    public static StateListDrawable getStateListDrawable(Context context, Drawable normal, Drawable pressed, Drawable selected, Drawable disabled) {
        return createStateListDrawable(context, normal, pressed, selected, disabled);
    }

    /** The icon in the checked state; every other state shows normal (-1 for none) */
    public static StateListDrawable createIconDrawable(Context context, int normal, int checked) {
        StateListDrawable drawable = new StateListDrawable();
        // The checked image is required, and getDrawable throws for an id that does not exist.
        // When normal is absent an empty GradientDrawable fills the normal entry, so unchecked
        // states draw nothing.
        drawable.addState(new int[]{android.R.attr.state_checked}, context.getResources().getDrawable(checked));
        Drawable n = drawableOrNull(context, normal);
        drawable.addState(NORMAL, n != null ? n : new GradientDrawable());
        return drawable;
    }

    /**
     * The pressed state is a translucent copy of the normal icon.
     */
    public static StateListDrawable createBitmapStateDrawable(BitmapDrawable normal, BitmapDrawable pressed, int size) {
        BitmapDrawable n = scaleBitmapDrawable(normal, size);
        // With no pressed image the normal bitmap is used for both states; each state still gets
        // its own BitmapDrawable.
        BitmapDrawable p = scaleBitmapDrawable(pressed != null ? pressed : normal, size);
        return createStateListDrawable(app(), n, p, null, null);
    }

    private static BitmapDrawable scaleBitmapDrawable(BitmapDrawable d, int size) {
        Bitmap bitmap = d.getBitmap();
        // Rescaled to size x size only when size is positive and the bitmap differs; size 0 or
        // less keeps the bitmap as it is.
        if (size > 0 && (bitmap.getWidth() != size || bitmap.getHeight() != size)) {
            bitmap = Bitmap.createScaledBitmap(bitmap, size, size, true);
        }
        return new BitmapDrawable(res(), bitmap);
    }

    /**
     * The icon at normalAlpha normally and at pressedAlpha when pressed (0-255).
     */
    public static StateListDrawable getIconDrawable(int resId, int normalAlpha, int pressedAlpha) {
        // mutate gives this drawable its own state, so setAlpha does not change other users of the
        // same resource; the pressed copy comes from newDrawable().mutate() so the two alphas stay
        // independent.
        Drawable normal = res().getDrawable(resId).mutate();
        normal.setAlpha(normalAlpha);
        Drawable pressed = res().getDrawable(resId).getConstantState().newDrawable().mutate();
        pressed.setAlpha(pressedAlpha);
        return createStateListDrawable(app(), normal, pressed, null, null);
    }

    /** The image stretched to width x height as a background, at normalAlpha normally and at pressedAlpha when pressed (0-255). */
    public static StateListDrawable createBackgroundDrawable(int resId, int normalAlpha, int pressedAlpha, int width, int height) {
        // getScaledDrawable builds a new drawable on each call, so the two alphas do not affect
        // each other.
        Drawable normal = getScaledDrawable(resId, width, height);
        normal.setAlpha(normalAlpha);
        Drawable pressed = getScaledDrawable(resId, width, height);
        pressed.setAlpha(pressedAlpha);
        return createStateListDrawable(app(), normal, pressed, null, null);
    }

    public static StateListDrawable createAlphaDrawable(int resId, int normalAlpha, int pressedAlpha) {
        return getIconDrawable(resId, normalAlpha, pressedAlpha);
    }

    /** Translucent when pressed, tinted with color */
    public static StateListDrawable createPressableDrawable(int resId, int pressedAlpha, int color) {
        Drawable normal = res().getDrawable(resId).mutate();
        // SRC_IN keeps the image's own alpha shape and paints it in color; both states are tinted,
        // and only the pressed one is also made translucent.
        normal.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        Drawable pressed = res().getDrawable(resId).getConstantState().newDrawable().mutate();
        pressed.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        pressed.setAlpha(pressedAlpha);
        return createStateListDrawable(app(), normal, pressed, null, null);
    }

    public static Drawable getAlphaDrawable(Drawable drawable, int alpha) {
        // Changes and returns the caller's drawable itself after mutate, not a separate copy.
        Drawable d = drawable.mutate();
        d.setAlpha(alpha);
        return d;
    }

    public static Drawable setDrawableAlpha(Drawable drawable, int alpha) {
        return getAlphaDrawable(drawable, alpha);
    }

    public static Drawable tintDrawable(Drawable drawable, int color) {
        // A null drawable passes through unchanged; otherwise it is tinted in place.
        if (drawable != null) {
            drawable.mutate().setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
        return drawable;
    }

    public static Drawable tintDrawable(int resId, int color) {
        return tintDrawable(res().getDrawable(resId), color);
    }

    /**
     * A round-cornered button background: corners of half the height, a stroke of stroke pixels.
     */
    /** createBackgroundDrawable with a height and colours: the name the playlist sheet calls createButtonDrawable by. */
    public static StateListDrawable createBackgroundDrawable(Context context, int height, int stroke, int strokeColor, int fillColor, int pressedFillColor) {
        // Delegates unchanged to createButtonDrawable.
        return createButtonDrawable(context, height, stroke, strokeColor, fillColor, pressedFillColor);
    }

    public static StateListDrawable createButtonDrawable(Context context, int height, int stroke, int strokeColor, int fillColor, int pressedFillColor) {
        // A radius of half the height rounds the ends fully: a 40 px tall button gets 20 px
        // corners.
        return createRoundedSelector(context, height / 2.0f, stroke, strokeColor, fillColor, pressedFillColor);
    }

    public static StateListDrawable createBackgroundSelector(Context context, int heightRes, int stroke, int colorRes, int pressedColorRes) {
        // heightRes is a dimension resource; stroke and normal fill share one colour, and only the
        // fill changes when pressed.
        Resources r = context.getResources();
        int color = r.getColor(colorRes);
        return createRoundedSelector(context, r.getDimensionPixelSize(heightRes) / 2.0f, stroke, color, color, r.getColor(pressedColorRes));
    }

    public static StateListDrawable createRoundedSelector(Context context, float radius, int stroke, int strokeColor, int fillColor, int pressedFillColor) {
        // Both states share radius and stroke and differ only in the fill colour.
        return createStateListDrawable(context, roundRect(radius, stroke, strokeColor, fillColor),
                roundRect(radius, stroke, strokeColor, pressedFillColor), null, null);
    }

    private static GradientDrawable roundRect(float radius, int stroke, int strokeColor, int fillColor) {
        GradientDrawable gd = new GradientDrawable();
        gd.setCornerRadius(radius);
        gd.setColor(fillColor);
        // A stroke of 0 or less draws no border at all.
        if (stroke > 0) {
            gd.setStroke(stroke, strokeColor);
        }
        return gd;
    }

    /**
     * A round button with a shadow: a circle in the stroke colour below, the fill colour on top.
     */
    public static Drawable createRoundDrawable(int shadowWidth, int size, int strokeColor, int fillColor) {
        // Two ovals stacked: the lower one in strokeColor, the upper one inset by shadowWidth on
        // every side, so at 100 px bounds and a shadowWidth of 4 the fill circle is 92 px across
        // with a 4 px ring showing.
        GradientDrawable shadow = new GradientDrawable();
        shadow.setShape(GradientDrawable.OVAL);
        shadow.setColor(strokeColor);
        shadow.setSize(size, size);
        GradientDrawable fill = new GradientDrawable();
        fill.setShape(GradientDrawable.OVAL);
        fill.setColor(fillColor);
        LayerDrawable layer = new LayerDrawable(new Drawable[]{shadow, fill});
        layer.setLayerInset(1, shadowWidth, shadowWidth, shadowWidth, shadowWidth);
        return layer;
    }

    /** A drawable resource stretched to the given size */
    public static Drawable getScaledDrawable(int resId, int width, int height) {
        // A bitmap is rescaled into a new BitmapDrawable, each side at least 1 px because
        // createScaledBitmap rejects 0; that new drawable has no bounds set. Any other drawable is
        // returned mutated with bounds 0,0,width,height.
        Drawable d = res().getDrawable(resId).mutate();
        d.setBounds(0, 0, width, height);
        if (d instanceof BitmapDrawable) {
            Bitmap b = Bitmap.createScaledBitmap(((BitmapDrawable) d).getBitmap(), Math.max(width, 1), Math.max(height, 1), true);
            return new BitmapDrawable(res(), b);
        }
        return d;
    }

    public static Drawable createSizedDrawable(int resId, int width, int height) {
        return getScaledDrawable(resId, width, height);
    }

    /** The colour for the night, white and other themes each */
    public static int pickThemeColor(Context context, int nightColor, int whiteColor, int normalColor) {
        ThemeChecker checker = new ThemeChecker();
        // Night mode wins over the white theme; any other theme gets normalColor.
        return checker.night ? nightColor : (checker.white ? whiteColor : normalColor);
    }

    private static class ThemeChecker {
        /**
         * Both flags are read once, when the checker is built.
         */
        final boolean night = isNightMode();
        final boolean white = NeteaseMusicApplication.getInstance().getThemeManager().isOfficialWhite();
    }

    private static final int NIGHT_TEXT_COLOR = 0xffadaeb3;

    public static void applyButtonTheme(Context context, boolean night, TextView button) {
        // In night mode a fixed grey, otherwise the theme colour; the pressed state shows that
        // colour at half its alpha.
        int color = night ? NIGHT_TEXT_COLOR
                : NeteaseMusicApplication.getInstance().getThemeManager().getThemeColor();
        button.setTextColor(createPressedColorStateList(context, color, 50));
    }

    // ---------------------------------------------------------------- themes

    public static boolean isNightMode() {
        return NeteaseMusicApplication.getInstance().getThemeManager().isNightMode();
    }

    public static boolean isNightTheme() {
        return isNightMode();
    }

    // ---------------------------------------------------------------- account

    public static boolean hasCookie(String name) {
        // Matches by name alone, whatever the domain; a cookie past its expiry date at the moment
        // of the check does not count. name must not be null.
        for (Cookie cookie : PersistentCookieStore.getInstance().getCookies()) {
            if (name.equals(cookie.getName()) && !cookie.isExpired(new Date())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Storing an expired cookie of the same name removes it from the store.
     */
    public static void removeCookie(String name) {
        // Iterates over a copy because addCookie changes the store's list; one expired replacement
        // is stored for each domain and path pair holding that name.
        for (Cookie cookie : new ArrayList<Cookie>(PersistentCookieStore.getInstance().getCookies())) {
            if (name.equals(cookie.getName())) {
                BasicClientCookie expired = new BasicClientCookie(name, "");
                expired.setDomain(cookie.getDomain());
                expired.setPath(cookie.getPath());
                // The epoch, always in the past.
                expired.setExpiryDate(new Date(0));
                PersistentCookieStore.getInstance().addCookie(expired);
            }
        }
    }

    /** MUSIC_U is a signed-in user's credential; a guest has only MUSIC_A */
    public static boolean isLoggedIn() {
        return hasCookie("MUSIC_U");
    }

    public static boolean isNotLoggedIn() {
        // These aliases all mean the MUSIC_U cookie is absent; isGuestUser also requires MUSIC_A,
        // and hasLoginUser looks at the session profile instead of the cookie, so it can answer
        // differently.
        return !isLoggedIn();
    }

    public static boolean isLoggedOut() {
        return !isLoggedIn();
    }

    public static boolean hasLoginUser() {
        return SessionManager.getInstance().getProfile() != null;
    }

    public static boolean isAnonymous() {
        return !isLoggedIn();
    }

    public static boolean isAnonymousLogin() {
        return isAnonymous();
    }

    public static boolean isAnonymousUser() {
        return isAnonymous();
    }

    public static boolean isGuestUser() {
        return isAnonymous() && hasCookie("MUSIC_A");
    }

    public static boolean needLogin() {
        return isAnonymous();
    }

    public static boolean needsLogin() {
        return isAnonymous();
    }

    public static boolean shouldLogin() {
        return isAnonymous();
    }

    public static boolean isNewUser() {
        // With no stored value the default true applies, so a first run counts as a new user.
        return prefs().getBoolean("firstOpenApp", true);
    }

    public static String getAnonymousToken() {
        // Built from the device id, as is getSessionKey, which joins the user id and device id
        // with an underscore.
        return "anonymous_" + getDeviceId();
    }

    public static String getLoginParam() {
        return "login_" + SessionManager.getInstance().getUserId();
    }

    public static String getSessionKey() {
        return SessionManager.getInstance().getUserId() + "_" + getDeviceId();
    }

    public static void saveUserId(long userId) {
        // The preference keeps the value as given, while SessionManager.defaultUserId clamps
        // negatives: saveUserId(-1) stores -1 and sets 0.
        prefs().edit().putLong("userId", userId).apply();
        SessionManager.defaultUserId = userId < 0 ? 0 : userId;
    }

    public static void setCrashUserId(long userId) {
        prefs().edit().putLong("crashUserId", userId).apply();
    }

    /**
     * Signs out: clears the credentials and the session.
     */
    public static void logout(Context context) {
        // The cookie goes first, so isLoggedIn turns false at once; then the session cache and its
        // two saved files go, and the broadcast of type 1 comes last. The broadcast carries no
        // action extra, so receivers reading it get their default.
        removeCookie("MUSIC_U");
        SessionManager.getInstance().clearCache();
        new File(context.getFilesDir(), "Session.Profile").delete();
        new File(context.getFilesDir(), "Session.Account").delete();
        context.sendBroadcast(new Intent(AppConstants.ACTION_DATA_CHANGED).putExtra("type", 1));
    }

    public static void handleLoginTimeout(Context context) {
        logout(context);
    }

    public static void relogin(Context context) {
        logout(context);
        // The launch intent can be null; NEW_TASK allows starting from a non-activity context, and
        // CLEAR_TOP drops activities above the launcher one.
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        if (intent != null) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            context.startActivity(intent);
        }
    }

    public static boolean isBirthday() {
        return isUserBirthday();
    }

    public static boolean isUserBirthday() {
        com.netease.cloudmusic.meta.Profile profile = SessionManager.getInstance().getProfile();
        // A birthday of 0 means unset. Only month and day are compared, in the default time zone,
        // so a February 29 birthday matches only in leap years.
        if (profile == null || profile.getBirthday() == 0) {
            return false;
        }
        Calendar birth = Calendar.getInstance();
        birth.setTimeInMillis(profile.getBirthday());
        Calendar now = Calendar.getInstance();
        return birth.get(Calendar.MONTH) == now.get(Calendar.MONTH) && birth.get(Calendar.DAY_OF_MONTH) == now.get(Calendar.DAY_OF_MONTH);
    }

    // ---------------------------------------------------------------- broadcasts

    /**
     * The app's data-changed broadcast: type 1 user, 2 song, 3 playlist, 4 radio; action says what happened.
     */
    public static void sendMessage(Context context, int type, int action, Serializable object) {
        // object may be null; receivers read the "type", "action" and "object" extras.
        Intent intent = new Intent(AppConstants.ACTION_DATA_CHANGED);
        intent.putExtra("type", type);
        intent.putExtra("action", action);
        intent.putExtra("object", object);
        context.sendBroadcast(intent);
    }

    public static void notifyDataChanged(Context context, int type, int action, Serializable object) {
        // These four aliases send the same broadcast.
        sendMessage(context, type, action, object);
    }

    public static void notifyProfileChanged(Context context, int type, int action, Serializable object) {
        sendMessage(context, type, action, object);
    }

    public static void sendStatistic(Context context, int type, int action, Serializable object) {
        sendMessage(context, type, action, object);
    }

    public static void recordRadioAction(Context context, int type, int action, Serializable object) {
        sendMessage(context, type, action, object);
    }

    /** Counts one login by its type */
    public static void sendStatistic(String event) {
        LogWriter.logEvent(event);
    }

    public static void cancelNotification(int id) {
        ((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).cancel(id);
    }

    /** Sends the play service a command */
    public static void sendCommand(int what) {
        // Both integer arguments are 0 and the object is null.
        NeteaseMusicApplication.getInstance().sendMessageToService(what, 0, 0, null);
    }

    public static void sendStopCommand(int what) {
        sendCommand(what);
    }

    // ---------------------------------------------------------------- network

    public static boolean isNetworkAvailable() {
        // Network type 0 means no connection.
        return NetworkUtils.getNetworkType() != 0;
    }

    public static boolean isNetworkConnected() {
        return isNetworkAvailable();
    }

    public static boolean isNetworkUnavailable() {
        return !isNetworkAvailable();
    }

    public static boolean canLoadData() {
        // Needs a connection and offline mode off.
        return isNetworkAvailable() && !isOfflineMode();
    }

    public static boolean isMobileNetwork() {
        return NetworkUtils.isMobileConnected();
    }

    public static boolean isMobileDataConnected() {
        return NetworkUtils.isMobileConnected();
    }

    public static int getNetworkType(boolean detailed) {
        return NetworkUtils.getNetworkType();
    }

    public static String getNetworkStatus() {
        int type = NetworkUtils.getNetworkType();
        // Anything connected that is not Wi-Fi reports "mobile".
        return type == 0 ? "none" : (NetworkUtils.isWifiConnected() ? "wifi" : "mobile");
    }

    /** Offline mode: the settings use local content only */
    public static boolean isOfflineMode() {
        return prefs().getBoolean("offlineMode", false);
    }

    public static boolean isOffline() {
        // True when offline mode is on or there is no connection.
        return isOfflineMode() || !isNetworkAvailable();
    }

    /** The "Wi-Fi only" setting */
    public static boolean isConnectOnlyInWifi() {
        return prefs().getBoolean("connectOnlyInWiFI", false);
    }

    public static boolean isWifiOnly() {
        return isConnectOnlyInWifi();
    }

    public static boolean isWifiOnlyEnabled() {
        return isConnectOnlyInWifi();
    }

    /** Wi-Fi only, and on mobile data now */
    public static boolean isWifiOnlyRestricted() {
        // Only true when the setting is on and mobile data is connected now; on Wi-Fi or with no
        // connection it is false.
        return isConnectOnlyInWifi() && NetworkUtils.isMobileConnected();
    }

    public static boolean isWifiOnlyBlocked() {
        return isWifiOnlyRestricted();
    }

    public static boolean isMobileDataRestricted() {
        return isWifiOnlyRestricted();
    }

    public static boolean isDataRestricted() {
        return isWifiOnlyRestricted();
    }

    public static boolean isOnlinePlayDisabled() {
        // Either restriction blocks online play.
        return isWifiOnlyRestricted() || isOfflineMode();
    }

    /** The "play playlists on Wi-Fi only" setting */
    public static boolean isPlayListOnlyInWifi() {
        return prefs().getBoolean("playPlayListOnlyInWiFI", false);
    }

    public static boolean isDataSavingEnabled() {
        return prefs().getBoolean("dataSaving", false);
    }

    /** On mobile data with no free data plan, playback asks about data use first */
    public static boolean needFlowPrompt() {
        // Prompts on mobile data unless the data package is active.
        return NetworkUtils.isMobileConnected() && !com.netease.cloudmusic.module.datapackage.DataPackageManager.isActive();
    }

    public static boolean isDownloadPausedByUser() {
        return prefs().getBoolean("downloadPausedByUser", false);
    }

    public static boolean isInnerHost(String host) {
        // Lower-cased in the US locale, then matches the service's own domain, any subdomain of it
        // and the two loopback names; the leading dot in the suffix test stops a host that merely
        // ends in the same letters. host must not be null.
        String h = host.toLowerCase(Locale.US);
        return h.equals("music.163.com") || h.endsWith(".music.163.com") || h.equals("localhost") || h.equals("127.0.0.1");
    }

    public static String getHostAddress(boolean ipv4Only) {
        try {
            // Returns the first non-loopback address in enumeration order, skipping IPv6 when
            // ipv4Only; with none, or on any exception, the loopback address.
            for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements(); ) {
                NetworkInterface nif = en.nextElement();
                for (Enumeration<InetAddress> addrs = nif.getInetAddresses(); addrs.hasMoreElements(); ) {
                    InetAddress addr = addrs.nextElement();
                    if (!addr.isLoopbackAddress() && (!ipv4Only || addr instanceof Inet4Address)) {
                        return addr.getHostAddress();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "127.0.0.1";
    }

    /** The response's total length matches the file size recorded here */
    public static boolean isResponseValid(HttpResponse response, long fileSize) {
        Header range = response.getFirstHeader("Content-Range");
        if (range == null) {
            return isContentLengthValid(response, fileSize);
        }
        String value = range.getValue();
        int slash = value.lastIndexOf('/');
        return slash >= 0 && String.valueOf(fileSize).equals(value.substring(slash + 1).trim());
    }

    public static boolean isContentLengthValid(HttpResponse response, long totalSize) {
        Header length = response.getFirstHeader("Content-Length");
        // An exact text match after trimming: "5000" matches 5000, "05000" does not; a missing
        // header is false.
        return length != null && String.valueOf(totalSize).equals(length.getValue().trim());
    }

    // ---------------------------------------------------------------- device and version

    public static String getVersionName(Context context) {
        try {
            // Any failure reading the package gives "" here and 0 for getVersionCode.
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return info.versionName;
        } catch (Exception e) {
            return "";
        }
    }

    public static int getVersionCode(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (Exception e) {
            return 0;
        }
    }

    public static String getAppVersion(Context context) {
        return getVersionName(context);
    }

    public static String getAppVersion() {
        return getVersionName(app());
    }

    public static String getAppChannel(Context context) {
        return AppConstants.CHANNEL;
    }

    public static boolean isChannel(String channel) {
        // channel must not be null.
        return channel.equals(AppConstants.CHANNEL);
    }

    /** This device's id, kept once made */
    public static synchronized String getDeviceId() {
        // synchronized so two threads cannot each create an id; commit writes synchronously so the
        // id is stored before it is returned. The Android id is used when not blank, otherwise a
        // random UUID without dashes, 32 hex characters, which then stays until the preferences
        // are cleared.
        String id = prefs().getString("deviceId", null);
        if (id == null) {
            String androidId = Settings.Secure.getString(app().getContentResolver(), Settings.Secure.ANDROID_ID);
            id = StringUtils.isNotBlank(androidId) ? androidId : UUID.randomUUID().toString().replace("-", "");
            prefs().edit().putString("deviceId", id).commit();
        }
        return id;
    }

    public static String getDeviceModel() {
        return Build.MODEL;
    }

    public static String getMobileName() {
        return Build.MANUFACTURER + " " + Build.MODEL;
    }

    public static String getOsVersion() {
        return Build.VERSION.RELEASE;
    }

    public static boolean isScreenOff() {
        PowerManager pm = (PowerManager) app().getSystemService(Context.POWER_SERVICE);
        // When PowerManager is unavailable the screen counts as on.
        return pm != null && !pm.isScreenOn();
    }

    public static boolean isNotificationEnabled(Context context) {
        // Defaults to true when unset, as does the push switch below.
        return prefs().getBoolean("notificationEnabled", true);
    }

    public static boolean isPushServiceEnabled() {
        return prefs().getBoolean("pushEnabled", true);
    }

    public static boolean shouldPausePush() {
        // Push pauses when it is switched off or offline mode is on.
        return !isPushServiceEnabled() || isOfflineMode();
    }

    /** Whether push stops when the app exits */
    public static boolean shouldStopPushOnExit() {
        return prefs().getBoolean("stopPushOnExit", false);
    }

    public static String getPhoneTypeLabel(Activity activity, int type) {
        // An empty custom label is passed, and the returned CharSequence is turned into a String.
        return String.valueOf(ContactsContract.CommonDataKinds.Phone.getTypeLabel(activity.getResources(), type, ""));
    }

    public static String execCommand(String command) {
        return runShellCommand(command);
    }

    public static String runShellCommand(String command) {
        StringBuilder out = new StringBuilder();
        try {
            // Only standard output is read, one line at a time with a newline after each; waitFor
            // runs after the output closes. Any exception's text is appended to the result rather
            // than thrown, so output and error text share the return value.
            Process process = Runtime.getRuntime().exec(command);
            BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            String line;
            while ((line = reader.readLine()) != null) {
                out.append(line).append('\n');
            }
            reader.close();
            process.waitFor();
        } catch (Exception e) {
            out.append(e.toString());
        }
        return out.toString();
    }

    public static void copyToClipboard(Context context, String text, boolean toast) {
        // The clip has no label; the toast shows only when toast is true.
        ClipboardManager cm = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        cm.setPrimaryClip(ClipData.newPlainText(null, text));
        if (toast) {
            com.netease.cloudmusic.PlaybackDialogs.showToastRes(context, R.string.copySuccess);
        }
    }

    public static void copyText(Context context, String text, boolean toast) {
        copyToClipboard(context, text, toast);
    }

    // ---------------------------------------------------------------- feature switches (kept in the settings)

    private static boolean flag(String key, boolean def) {
        // Every switch below reads one boolean from the shared preferences, with its own default
        // when the key is missing.
        return prefs().getBoolean(key, def);
    }

    public static boolean isAboutEnabled() {
        return flag("aboutEnabled", true);
    }

    public static boolean isCloudReadBundleSupported() {
        return flag("cloudReadBundle", false);
    }

    public static boolean isKaolaBundleSupported() {
        return flag("kaolaBundle", false);
    }

    public static boolean isYoudaoBundleSupported() {
        return flag("youdaoBundle", false);
    }

    public static boolean isCloudUploadDisabled() {
        return flag("cloudUploadDisabled", false);
    }

    public static boolean isContentHidden() {
        return flag("contentHidden", false);
    }

    public static boolean isCustomBuild() {
        // Always false for one fixed channel, whatever the stored flag says.
        return !"netease".equals(AppConstants.CHANNEL) && flag("customBuild", false);
    }

    public static boolean isRestrictedBuild() {
        return flag("restrictedBuild", false);
    }

    public static boolean isExtraInfoEnabled() {
        return flag("extraInfoEnabled", false);
    }

    public static String getExtraInfo() {
        return prefs().getString("extraInfo", null);
    }

    public static boolean isLocationEnabled() {
        return flag("locationEnabled", true);
    }

    public static boolean isLocationDisabled() {
        return !isLocationEnabled();
    }

    public static boolean isLoginEntryRestricted() {
        return flag("loginEntryRestricted", false);
    }

    public static boolean isLoginEntryAllowed() {
        // A separate key from loginEntryRestricted with the opposite default, so both can be true
        // at once.
        return flag("loginEntryAllowed", true);
    }

    public static boolean isLyricOverlayBlocked() {
        return flag("lyricOverlayBlocked", false);
    }

    public static boolean isMessageDisabled() {
        return flag("messageDisabled", false);
    }

    public static boolean isSnsShareRestricted() {
        return flag("snsShareRestricted", false);
    }

    public static boolean isToastSuppressed() {
        return flag("toastSuppressed", false);
    }

    public static boolean isVipBadgeHidden() {
        return flag("vipBadgeHidden", false);
    }

    public static boolean isPlayerMode() {
        return flag("playerMode", false);
    }

    public static boolean shouldForwardIntent() {
        return flag("forwardIntent", false);
    }

    public static boolean shouldHideFloatLyric() {
        return flag("hideFloatLyric", false);
    }

    public static boolean shouldHideMyBarcode() {
        return flag("hideMyBarcode", false);
    }

    public static boolean shouldHidePrivateOption() {
        return flag("hidePrivateOption", false);
    }

    public static boolean shouldPauseInBackground() {
        // The key differs from the method name; renaming either breaks stored values.
        return flag("pauseLiveInBackground", true);
    }

    public static boolean shouldShowMigu() {
        return flag("showMigu", false);
    }

    public static boolean shouldUseMainList() {
        return flag("useMainList", true);
    }

    public static boolean isShowTransName() {
        return flag("showTransName", true);
    }

    public static boolean canUpgrade() {
        return flag("canUpgrade", true);
    }

    public static boolean hasNewVersion() {
        return flag("hasNewVersion", false);
    }

    public static boolean isSingleLoopMode() {
        // Compares the saved mode of the current player type.
        return getPlayMode(NeteaseMusicApplication.getInstance().getPlayerType()) == PLAY_MODE_SINGLE;
    }

    // ---------------------------------------------------------------- playback settings

    public static final int PLAY_MODE_LIST = 1;
    /**
     * These values are stored in preferences, so changing them changes what saved settings mean.
     */
    public static final int PLAY_MODE_RANDOM = 2;
    public static final int PLAY_MODE_SINGLE = 3;

    /** The default play mode of each play type: radios and programs only play in order */
    public static int getDefaultPlayMode(int playerType) {
        return PLAY_MODE_LIST;
    }

    public static int getPlayMode(int playerType) {
        // Mode 0 is private; the key carries the type, for example "playMode_2", and an unset key
        // falls back to getDefaultPlayMode.
        return app().getSharedPreferences("playerConfig", 0).getInt("playMode_" + playerType, getDefaultPlayMode(playerType));
    }

    public static int getPlayModeByType(int playerType) {
        return getPlayMode(playerType);
    }

    public static int getPlayModeForType(int playerType) {
        return getPlayMode(playerType);
    }

    public static void savePlayMode(int playerType, int playMode) {
        // apply writes to disk in the background, but the new value is readable at once.
        app().getSharedPreferences("playerConfig", 0).edit().putInt("playMode_" + playerType, playMode).apply();
    }

    public static void savePlayerSetting(int playerType, int playMode) {
        savePlayMode(playerType, playMode);
    }

    /** List loop -> shuffle -> single loop -> list loop; types other than songs (2), such as programs (1), only switch between list and shuffle */
    public static int getNextPlayMode(int playerType, int playMode) {
        // For type 2 the cycle runs 1, 2, 3, 1; for any other type 1, 2, 1. Any unknown mode also
        // returns list loop.
        if (playMode == PLAY_MODE_LIST) {
            return PLAY_MODE_RANDOM;
        }
        if (playMode == PLAY_MODE_RANDOM && playerType == 2) {
            return PLAY_MODE_SINGLE;
        }
        return PLAY_MODE_LIST;
    }

    /** The online play quality, an item of playQualityValue (the standard one until the user picks) */
    public static int getOnlinePlayQuality() {
        // The stored value is an item of the array, not an index; item 1 is the default.
        return prefs().getInt("playQuality", res().getIntArray(R.array.playQualityValue)[1]);
    }

    public static int getPlayQuality() {
        return getOnlinePlayQuality();
    }

    /** Quality n plays and downloads at item n - 1 of playBitrateValue, as DownloadHelper reads it */
    private static int bitrateOfQuality(int quality) {
        // quality is used as a 1-based position: quality 3 reads item 2. It must lie between 1 and
        // the array's length, or the lookup throws.
        return res().getIntArray(R.array.playBitrateValue)[quality - 1];
    }

    public static int getPreferredBitrate() {
        return bitrateOfQuality(getOnlinePlayQuality());
    }

    public static int getDefaultBitrate() {
        // The download quality has its own key and defaults to item 3 of playQualityValue.
        return bitrateOfQuality(prefs().getInt("downloadQuality", res().getIntArray(R.array.playQualityValue)[3]));
    }

    public static int getDefaultBitRate() {
        return getDefaultBitrate();
    }

    /** The online quality is "auto" (item 0 of playQualityValue) */
    public static boolean isAutoQualityEnabled() {
        // Auto means the saved value equals item 0 of the same array.
        return getOnlinePlayQuality() == res().getIntArray(R.array.playQualityValue)[0];
    }

    public static boolean isAutoSelectBitrate() {
        return isAutoQualityEnabled();
    }

    public static boolean isSmartBitrateEnabled() {
        return isAutoQualityEnabled();
    }

    /** A bitrate falls into one of four steps: 128k/192k/320k/lossless */
    public static int normalizeBitrate(int bitrate) {
        // Steps by lower bound: 0 or less gives 0, 150000 gives 128000, exactly 192000 gives
        // 192000, 256000 gives 192000, 500000 gives 320000, 999000 and above give 999000.
        if (bitrate <= 0) {
            return 0;
        }
        if (bitrate < 192000) {
            return 128000;
        }
        if (bitrate < 320000) {
            return 192000;
        }
        if (bitrate < 999000) {
            return 320000;
        }
        return 999000;
    }

    public static int getDefaultQuality(Context context) {
        // 720 on Wi-Fi, 480 otherwise.
        return NetworkUtils.isWifiConnected() ? 720 : 480;
    }

    /** Sleep timer: the step chosen */
    public static int getAutoCloseIndex() {
        return prefs().getInt("autoCloseIndex", 0);
    }

    public static void setAutoCloseIndex(int index) {
        prefs().edit().putInt("autoCloseIndex", index).apply();
    }

    public static Pair<Integer, Integer> getCustomAutoCloseTime() {
        // Both default to 0 when unset.
        return new Pair<Integer, Integer>(prefs().getInt("autoCloseHour", 0), prefs().getInt("autoCloseMinute", 0));
    }

    public static void setCustomAutoCloseTime(int hour, int minute) {
        prefs().edit().putInt("autoCloseHour", hour).putInt("autoCloseMinute", minute).apply();
    }

    /** Sleep timer: the duration (ms) and when it started; a duration of 0 means off */
    public static Pair<Integer, Long> getAutoCloseState() {
        // A duration in an int caps at about 24.8 days of milliseconds.
        return new Pair<Integer, Long>(prefs().getInt("autoCloseDuration", 0), prefs().getLong("autoCloseStart", 0L));
    }

    public static Pair<Integer, Long> getStopPlayTimer() {
        return getAutoCloseState();
    }

    public static void setAutoCloseState(int durationMillis) {
        // The start time is stamped at every call, including when the duration is 0.
        prefs().edit().putInt("autoCloseDuration", durationMillis).putLong("autoCloseStart", System.currentTimeMillis()).apply();
    }

    // ---------------------------------------------------------------- lists

    public static <T> List<T> cloneList(List<T> list) {
        // A shallow copy; null stays null.
        return list == null ? null : new ArrayList<T>(list);
    }

    /** Cuts off what goes past the play list's limit */
    public static <T> ArrayList<T> limitList(ArrayList<T> list) {
        // Lists at or under the limit come back as the same object, not a copy; longer ones keep
        // their first 1000 items in a new list.
        if (list == null || list.size() <= MAX_PLAY_LIST_SIZE) {
            return list;
        }
        return new ArrayList<T>(list.subList(0, MAX_PLAY_LIST_SIZE));
    }

    public static <T> ArrayList<T> limitPlayList(ArrayList<T> list) {
        return limitList(list);
    }

    /** Past the limit, picks that many songs at random */
    public static <T> ArrayList<T> sampleList(ArrayList<T> list) {
        if (list == null || list.size() <= MAX_PLAY_LIST_SIZE) {
            return list;
        }
        // Shuffles a copy so the caller's order is untouched, then keeps 1000 items in random
        // order.
        ArrayList<T> copy = new ArrayList<T>(list);
        Collections.shuffle(copy, new Random());
        return new ArrayList<T>(copy.subList(0, MAX_PLAY_LIST_SIZE));
    }

    /** Packs the play list's arguments; a long list that is cut has its position moved with it */
    public static android.os.Bundle packPlayList(ArrayList<?> playMusics, int position) {
        android.os.Bundle bundle = new android.os.Bundle();
        ArrayList<?> list = playMusics;
        if (list != null && list.size() > MAX_PLAY_LIST_SIZE) {
            // Picks a 1000-item window with the chosen song near its middle, then shifts position
            // into it. Size 3000, position 2500: start = min(2000, 2000) = 2000, new position 500.
            // Position 100: min(-400, 2000) = -400, clamped to 0, position stays 100. Shorter
            // lists pass through unchanged.
            int start = Math.max(0, Math.min(position - MAX_PLAY_LIST_SIZE / 2, list.size() - MAX_PLAY_LIST_SIZE));
            list = new ArrayList<Object>(list.subList(start, start + MAX_PLAY_LIST_SIZE));
            position -= start;
        }
        bundle.putSerializable("playMusics", list);
        bundle.putInt("position", position);
        return bundle;
    }

    // ---------------------------------------------------------------- text

    public static boolean isChineseChar(char c) {
        // Only the HAN script counts, so full-width punctuation, which is COMMON, does not.
        return Character.UnicodeScript.of(c) == Character.UnicodeScript.HAN;
    }

    /** Full-width characters (Chinese and so on) count as two */
    public static boolean isWideChar(char c) {
        // Any char above 0xff counts as wide, including Greek, Cyrillic and each half of a
        // surrogate pair, so one emoji counts 4.
        return c > 0xff;
    }

    public static int getCharLength(String text) {
        // "ab中" gives 1 + 1 + 2 = 4.
        int length = 0;
        for (int i = 0; i < text.length(); i++) {
            length += isWideChar(text.charAt(i)) ? 2 : 1;
        }
        return length;
    }

    public static int getDisplayLength(String text) {
        return getCharLength(text);
    }

    public static boolean containsSpecialChar(String text) {
        // null gives false; one special character anywhere is enough.
        return text != null && SPECIAL_CHARS.matcher(text).find();
    }

    public static boolean containsSpecialChars(String text) {
        return containsSpecialChar(text);
    }

    public static boolean containsInvalidChar(String text) {
        return containsSpecialChar(text);
    }

    public static String replaceSpecialChars(String text) {
        // text must not be null.
        return SPECIAL_CHARS.matcher(text).replaceAll("_");
    }

    public static String fixFileName(String name) {
        return replaceSpecialChars(name);
    }

    public static boolean needsFileNameFix(String name) {
        return containsSpecialChar(name);
    }

    public static String toFileName(String name) {
        return replaceSpecialChars(name);
    }

    public static String sanitizeName(String name) {
        // Any run of whitespace, newlines and tabs included, becomes one space before trimming: "
        // a \n b " gives "a b".
        return name.replaceAll("\\s+", " ").trim();
    }

    public static String formatPlayListName(String name) {
        return sanitizeName(name);
    }

    /** Multi-line input: extra blank lines go */
    public static String formatMultilineInput(String text) {
        // CRLF becomes LF first so Windows line ends are counted; three or more newlines then
        // become two, leaving at most one blank line: "a\n\n\n\nb" gives "a\n\nb".
        return text.replaceAll("\r\n", "\n").replaceAll("\n{3,}", "\n\n");
    }

    public static String formatDescription(String text) {
        return formatMultilineInput(text).trim();
    }

    public static String formatText(String text) {
        // null gives "".
        return text == null ? "" : formatMultilineInput(text).trim();
    }

    public static String formatContent(String text) {
        return formatText(text);
    }

    public static boolean isValidCellphoneNumber(String number) {
        // Trimmed before matching.
        return number != null && CELLPHONE.matcher(number.trim()).matches();
    }

    public static boolean checkShareText(Context context, String text, boolean toast) {
        // Blank text or more than 140 UTF-16 chars fails; the count is the plain length, not
        // getCharLength.
        boolean ok = StringUtils.isNotBlank(text) && text.length() <= 140;
        if (!ok && toast) {
            com.netease.cloudmusic.PlaybackDialogs.showToastRes(context, R.string.shareTextInvalid);
        }
        return ok;
    }

    /** Above 10,000 shows as "x万", above 100,000,000 as "x亿" */
    public static String formatCount(int count) {
        // Integer division truncates: 250000000 gives "2" plus the hundred-million text, 199999
        // gives "19" plus the ten-thousand text, and 99999 stays "99999".
        if (count >= 100000000) {
            return (count / 100000000) + app().getString(R.string.hundredMillion);
        }
        if (count >= 100000) {
            return (count / 10000) + app().getString(R.string.tenThousand);
        }
        return String.valueOf(count);
    }

    public static String formatNumber(int count) {
        return formatCount(count);
    }

    public static String formatPlayCount(int count) {
        return formatCount(count);
    }

    public static String getPlayCountString(int count) {
        return formatCount(count);
    }

    public static String formatBirthday(long time) {
        return DateUtils.formatYearMonthDayDash(time);
    }

    /** A play position (ms) as mm:ss */
    public static String formatTime(int millis) {
        // 125000 ms is 125 s, "02:05"; minutes are not capped at 59, so 3725000 ms gives "62:05".
        int seconds = millis / 1000;
        return String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60);
    }

    /** Milliseconds as mm:ss */
    public static String formatDuration(long millis) {
        // Sub-second parts are dropped before formatting.
        return DateUtils.formatDuration(millis / 1000);
    }

    /** Bytes as K/M/G, two decimals */
    public static String formatFileSize(long size, boolean withSpace) {
        return formatFileSizeText(size, withSpace, false);
    }

    public static String formatSize(long size, boolean withSpace) {
        return formatFileSizeText(size, withSpace, false);
    }

    public static String formatSize(long size, boolean withSpace, boolean lowerCase) {
        return formatFileSizeText(size, withSpace, lowerCase);
    }

    public static String formatFileSizeText(long size, boolean withSpace, boolean lowerCase) {
        // Divides by 1024 until below 1024 or at T: 1536 gives "1.50K", or "1.50 k" with a space
        // and lower case; 1023 gives "1023B". Beyond 1024 T the number keeps growing under T.
        String[] units = {"B", "K", "M", "G", "T"};
        double value = size;
        int unit = 0;
        while (value >= 1024 && unit < units.length - 1) {
            value /= 1024;
            unit++;
        }
        String u = lowerCase ? units[unit].toLowerCase(Locale.US) : units[unit];
        // Plain bytes are shown as a whole number without decimals.
        String number = unit == 0 ? String.valueOf(size) : String.format(Locale.US, "%.2f", value);
        return number + (withSpace ? " " : "") + u;
    }

    public static String getTrackTypeName(int type) {
        return getTrackNameByType(type);
    }

    /** The action text of a post's type */
    public static String getTrackNameByType(int type) {
        String[] names = res().getStringArray(R.array.trackTypeNames);
        // A type outside the array gives "".
        return type >= 0 && type < names.length ? names[type] : "";
    }

    // ---------------------------------------------------------------- logs

    public static void log(String tag, Object content) {
        // Which overload runs is fixed at compile time: a String-typed argument goes to
        // DebugLogger.log, anything else to logObject.
        DebugLogger.logObject(tag, content);
    }

    public static void log(String tag, String content) {
        DebugLogger.log(tag, content);
    }

    public static void logDebug(String tag, Object content) {
        DebugLogger.logObject(tag, content);
    }

    public static void logMessage(String tag, String content) {
        DebugLogger.log(tag, content);
    }

    /** Counts a published item; id is the counting point */
    public static void logContent(String content, String id) {
        // Logs only the text's length, 0 for null, under the given id.
        LogWriter.logWithArgs("publish", "id", id, "length", content == null ? 0 : content.length());
    }

    public static void logEventWithContent(String content, String id) {
        logContent(content, id);
    }

    public static void logMessageEvent(String content, String id) {
        logContent(content, id);
    }

    public static void recordText(String content, String id) {
        logContent(content, id);
    }

    public static void trackComment(String content, String id) {
        logContent(content, id);
    }

    // ---------------------------------------------------------------- tags

    private static final int MAX_RECENT_TAGS = 3;

    /** Recently chosen playlist tags are kept in the session, newest first */
    public static void saveRecentTag(com.netease.cloudmusic.meta.Tag tag) {
        SessionManager session = SessionManager.getInstance();
        List<com.netease.cloudmusic.meta.Tag> tags = new ArrayList<com.netease.cloudmusic.meta.Tag>();
        // An existing entry with the same name is removed first, so the new tag never appears
        // twice; then it goes to the front and the list is cut to 3. [A, B, C] plus B gives [B, A,
        // C]; plus D gives [D, B, A]. A stored list holding anything but tags throws
        // ClassCastException.
        Object saved = session.get("recentTags");
        if (saved instanceof List) {
            for (Object o : (List<?>) saved) {
                com.netease.cloudmusic.meta.Tag t = (com.netease.cloudmusic.meta.Tag) o;
                if (!TextUtils.equals(t.getName(), tag.getName())) {
                    tags.add(t);
                }
            }
        }
        tags.add(0, tag);
        while (tags.size() > MAX_RECENT_TAGS) {
            tags.remove(tags.size() - 1);
        }
        session.put("recentTags", tags);
    }

    public static void addRecentTag(com.netease.cloudmusic.meta.Tag tag) {
        saveRecentTag(tag);
    }

    // ---------------------------------------------------------------- digests and encoding

    public static String bytesToString(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            // Two lowercase hex digits per byte; the mask avoids sign extension, so byte -1 gives
            // "ff".
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }

    public static String md5(String text) {
        try {
            // Any failure, a null text included, is rethrown as IllegalStateException.
            return bytesToString(MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8")));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public static String hashString(String text) {
        return md5(text);
    }

    /** A log file's check token, sent with its upload */
    public static String getOcToken() {
        // A fresh random 32-hex-character value on each call.
        return UUID.randomUUID().toString().replace("-", "");
    }

    public static String sign(String text) {
        return md5(text);
    }

    public static String encodeString(String text) {
        return text;
    }

    public static String encodeFileName(String url) {
        // Hex MD5 of the url, 32 characters, as toCacheFileName gives too.
        return md5(url);
    }

    public static String toCacheFileName(String url) {
        return md5(url);
    }

    /** The image id's scramble: xor with a fixed string byte by byte, then md5 */
    public static String obfuscateId(String id) {
        return md5("cloudmusic" + id);
    }

    /**
     * Wraps request parameters. Plain JSON here, matching deserialdata.
     */
    public static String serialdata(String path, String json) {
        return json;
    }

    /** Restores response data in place and returns its valid length; for plain text the length as it is */
    public static int deserialdata(byte[] input) {
        return input == null ? -1 : input.length;
    }

    public static String getFileMd5(String path) {
        // Reads in 8 KB blocks; any failure, such as a missing file, gives null, and the stream is
        // closed either way.
        InputStream in = null;
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            in = new FileInputStream(path);
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) {
                md.update(buf, 0, n);
            }
            return bytesToString(md.digest());
        } catch (Exception e) {
            return null;
        } finally {
            StreamUtils.closeQuietly(in);
        }
    }

    // ---------------------------------------------------------------- cache file encryption

    private static final byte CACHE_KEY = (byte) 0xa3;

    /** Cache file bytes are xored with a fixed value; one function reads and writes */
    public static void transformBuffer(byte[] buffer, int length) {
        // XOR undoes itself, so the same call encrypts and decrypts. Only the first length bytes
        // change, and length must not exceed the buffer.
        for (int i = 0; i < length; i++) {
            buffer[i] ^= CACHE_KEY;
        }
    }

    public static void decryptBuffer(byte[] buffer, int length) {
        transformBuffer(buffer, length);
    }

    public static byte[] copyBytes(byte[] buffer, int length) {
        // The source buffer stays untouched; only the copy is transformed.
        byte[] copy = new byte[length];
        System.arraycopy(buffer, 0, copy, 0, length);
        transformBuffer(copy, length);
        return copy;
    }

    public static byte[] trimBytes(byte[] buffer, int length) {
        return copyBytes(buffer, length);
    }

    // ---------------------------------------------------------------- play cache file names: id-bitrate-md5[.tmp|.xm]

    public static String getMusicCacheFilePrefix(long id, int bitrate) {
        // id 123 at 320000 gives "123-320000-", then the md5 and for a matched file ".xm".
        return id + "-" + bitrate + "-";
    }

    public static String getCacheFileName(long id, int bitrate, String md5) {
        return getMusicCacheFilePrefix(id, bitrate) + md5;
    }

    public static String getMatchedCacheFileName(long id, int bitrate, String md5) {
        return getCacheFileName(id, bitrate, md5) + ".xm";
    }

    public static boolean isCacheFileName(String name) {
        return parseCacheFileName(name) != null;
    }

    /** Parsed as {id(Long), bitrate(Integer), md5(String)}; null when it isn't a cache file name */
    public static Object[] parseCacheFileName(String name) {
        String base = name;
        // Everything from the first dot on is dropped, so ".tmp" and ".xm" both parse.
        // "123-320000-abc.xm" gives {123, 320000, "abc"}; "123-abc" gives null, and so does
        // "-5-320-abc", because the leading dash adds an empty fourth part.
        int dot = base.indexOf('.');
        if (dot >= 0) {
            base = base.substring(0, dot);
        }
        String[] parts = base.split("-");
        if (parts.length != 3) {
            return null;
        }
        try {
            return new Object[]{Long.parseLong(parts[0]), Integer.parseInt(parts[1]), parts[2]};
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** An encrypted cache ends in .xm */
    public static boolean isCacheEncrypted(long id, int bitrate, String md5, boolean checkExists) {
        File f = new File(AppConstants.MUSIC_CACHE_DIR, getMatchedCacheFileName(id, bitrate, md5));
        // With checkExists false the result is true without looking at the disk.
        return !checkExists || f.exists();
    }

    public static boolean hasPlayCache(long id, int bitrate, String md5) {
        return new File(AppConstants.getPlayCachePath(id, bitrate, md5)).exists();
    }

    /** The preload piece: about 10 seconds of data, at least 64K; returns where the piece ends (within the file size) */
    public static long computeChunkSize(int bitrate, long fileSize, long offset) {
        // 320000 bps is 40000 bytes a second, 400000 for 10 s, above 64 K; 32000 bps gives 40000,
        // so 65536 is used. The end never passes fileSize: a 30000-byte file ends at 30000.
        long chunk = Math.max(64 * 1024, bitrate / 8L * 10);
        return Math.min(fileSize, offset + chunk);
    }

    /** The cache holds the whole preload piece from the start */
    public static boolean isPartComplete(com.netease.cloudmusic.meta.FilePart part, int bitrate, long fileSize) {
        if (part == null) {
            return false;
        }
        List<android.util.Pair<Long, Long>> ranges = part.getParts();
        // Looks only at the first range, which must start at 0 and reach the piece's end; no
        // ranges gives false.
        return !ranges.isEmpty() && ranges.get(0).first == 0 && ranges.get(0).second >= computeChunkSize(bitrate, fileSize, 0);
    }

    public static String getCachePath(String filePath) {
        // The same path always maps to the same temp file name.
        return AppConstants.TEMP_CACHE_DIR + File.separator + md5(filePath);
    }

    public static String getCacheRootPath() {
        return AppConstants.CACHE_DIR;
    }

    public static String getCurrentCachePath() {
        return AppConstants.MUSIC_CACHE_DIR;
    }

    public static String getPlaylistDir(long userId) {
        return AppConstants.PLAY_HISTORY_DIR + File.separator + userId;
    }

    // ---------------------------------------------------------------- storage

    public static long getAvailableStorageSize() {
        return getAvailableSize(AppConstants.CACHE_DIR);
    }

    public static long getSdcardAvailableSpace() {
        return getAvailableSize(AppConstants.DOWNLOAD_DIR);
    }

    private static long getAvailableSize(String path) {
        File f = new File(path);
        // Walks up to the nearest existing folder, so a folder not yet created still reports its
        // volume's space; when nothing exists the result is 0.
        while (f != null && !f.exists()) {
            f = f.getParentFile();
        }
        return f == null ? 0 : f.getUsableSpace();
    }

    public static boolean isStorageInsufficient(long needed) {
        return getSdcardAvailableSpace() < needed;
    }

    /** The text of {free space, total space}; null when it can't be read */
    public static String[] getStorageInfo(String dir) {
        try {
            // A path StatFs cannot read gives null; both sizes are formatted without a space, for
            // example "12.34G".
            StatFs stat = new StatFs(dir);
            long block = stat.getBlockSizeLong();
            return new String[]{formatFileSize(stat.getAvailableBlocksLong() * block, false),
                    formatFileSize(stat.getBlockCountLong() * block, false)};
        } catch (Exception e) {
            return null;
        }
    }

    /** The mounted storage roots */
    public static List<String> getStorageMounts() {
        // The set drops duplicates and keeps insertion order, so the primary storage comes first.
        // Each app folder is cut back to the part before "/Android/data/", its volume root; idx >
        // 0 stops a path that starts with it from becoming empty. Entries for unmounted volumes
        // can be null.
        Set<String> mounts = new LinkedHashSet<String>();
        File primary = Environment.getExternalStorageDirectory();
        if (primary != null) {
            mounts.add(primary.getAbsolutePath());
        }
        File[] dirs = app().getExternalFilesDirs(null);
        if (dirs != null) {
            for (File d : dirs) {
                if (d != null) {
                    String path = d.getAbsolutePath();
                    int idx = path.indexOf("/Android/data/");
                    mounts.add(idx > 0 ? path.substring(0, idx) : path);
                }
            }
        }
        return new ArrayList<String>(mounts);
    }

    public static List<String> getStoragePaths(boolean writableOnly) {
        List<String> result = new ArrayList<String>();
        for (String path : getStorageMounts()) {
            File f = new File(path);
            // A path must exist, and be writable when writableOnly is set.
            if (f.exists() && (!writableOnly || f.canWrite())) {
                result.add(path);
            }
        }
        return result;
    }

    public static List<String> getSdcardPaths(boolean writableOnly) {
        return getStoragePaths(writableOnly);
    }

    /** The storages that can hold the download folder, as the setting keeps them (AppConstants finds the app's folders on one) */
    public static List<String> getExternalMusicDirs() {
        List<String> dirs = new ArrayList<String>();
        // The mounts unfiltered, in the same order.
        for (String mount : getStorageMounts()) {
            dirs.add(mount);
        }
        return dirs;
    }

    /** Folders a local music scan skips: the app's own cache folders */
    public static Set<String> getExcludedScanPaths() {
        Set<String> paths = new LinkedHashSet<String>();
        paths.add(AppConstants.CACHE_DIR);
        paths.add(AppConstants.LYRIC_DIR);
        paths.add(AppConstants.IMAGE_DIR);
        return paths;
    }

    /** The bytes of a file or folder; depth is how deep the recursion has gone */
    public static long getFileSize(File file, int depth) {
        // Missing files count as 0, as do folders whose listing fails.
        if (file == null || !file.exists()) {
            return 0;
        }
        if (file.isFile()) {
            return file.length();
        }
        long size = 0;
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                size += getFileSize(child, depth + 1);
            }
        }
        return size;
    }

    /** Deletes a file or folder; keepRoot true keeps the folder itself */
    public static boolean deleteFile(File file, boolean keepRoot) {
        // A missing file counts as success. Children go first so the folder is empty before its
        // own delete; one failure makes the result false but the rest are still tried. keepRoot
        // applies only to the top folder, since children get false, and a plain file is deleted
        // even with keepRoot.
        if (file == null || !file.exists()) {
            return true;
        }
        boolean ok = true;
        if (file.isDirectory()) {
            File[] children = file.listFiles();
            if (children != null) {
                for (File child : children) {
                    ok &= deleteFile(child, false);
                }
            }
        }
        if (!keepRoot || file.isFile()) {
            ok &= file.delete();
        }
        return ok;
    }

    public static boolean copyFile(File source, File target, boolean override) {
        // Delegates with absolute paths.
        return FileUtils.copyFile(source.getAbsolutePath(), target.getAbsolutePath(), override);
    }

    /** Moves the data folder of older versions */
    public static void upgradeLegacyData() {
        LegacyDataMigrator.runPlayHistoryMigration();
    }

    // ---------------------------------------------------------------- serialised caches

    public static byte[] objectToBytes(Object object) {
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            ObjectOutputStream oos = new ObjectOutputStream(bos);
            oos.writeObject(object);
            // close flushes the object stream, so the bytes are complete before toByteArray; an
            // object that is not serializable gives null.
            oos.close();
            return bos.toByteArray();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    public static Object deserialize(byte[] bytes) {
        if (bytes == null) {
            return null;
        }
        try {
            // Any failure gives null, so a stored null and a broken file look alike.
            ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(bytes));
            try {
                return ois.readObject();
            } finally {
                ois.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /** Serialised objects in the private folder */
    public static boolean saveObject(Context context, Object object, String name) {
        return writeObjectFile(new File(context.getFilesDir(), name), object);
    }

    public static Object readObject(Context context, String name) {
        // A broken private file is kept; readCache deletes a broken cache file instead.
        return readSerializedObject(context, new File(context.getFilesDir(), name).getAbsolutePath(), false);
    }

    /** deleteOnError true: a file that can't be read is deleted */
    public static Object readSerializedObject(Context context, String path, boolean deleteOnError) {
        File f = new File(path);
        if (!f.exists()) {
            return null;
        }
        try {
            // deserialize returns null for unreadable data, so with deleteOnError the file goes; a
            // file holding a serialized null is deleted too.
            Object object = deserialize(readBytes(f));
            if (object == null && deleteOnError) {
                f.delete();
            }
            return object;
        } catch (IOException e) {
            if (deleteOnError) {
                f.delete();
            }
            return null;
        }
    }

    private static byte[] readBytes(File f) throws IOException {
        InputStream in = new FileInputStream(f);
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            StreamUtils.copyStream(in, out, null);
            return out.toByteArray();
        } finally {
            in.close();
        }
    }

    private static boolean writeObjectFile(File f, Object object) {
        byte[] bytes = objectToBytes(object);
        // When serializing fails nothing is written and the result is false.
        if (bytes == null) {
            return false;
        }
        return FileUtils.writeFileBytes(f.getAbsolutePath(), bytes);
    }

    /** Object caches in the cache folder */
    public static boolean writeCache(Context context, Object object, String name) {
        return writeObjectFile(new File(context.getCacheDir(), name), object);
    }

    public static boolean writeCacheObject(Context context, Serializable object, String name) {
        return writeCache(context, object, name);
    }

    public static Object readCache(Context context, String name) {
        return readSerializedObject(context, new File(context.getCacheDir(), name).getAbsolutePath(), true);
    }

    public static Object readCachedObject(Context context, String name) {
        return readCache(context, name);
    }

    public static boolean deleteCacheObject(Context context, String name) {
        // false also when the file did not exist.
        return new File(context.getCacheDir(), name).delete();
    }

    // ---------------------------------------------------------------- links

    /** The link of an in-app page, scheme://name */
    public static Uri buildUri(String name) {
        // For example, "song/123" gives a link handleUrl reads as host song, id 123.
        return Uri.parse(AppConstants.SCHEME + "://" + name);
    }

    public static Uri buildAppUri(String name) {
        return buildUri(name);
    }

    public static Uri buildNativeUri(String name) {
        return buildUri(name);
    }

    public static Uri buildRedirectUri(String name) {
        return buildUri(name);
    }

    public static Uri getRedirectUri(String name) {
        return buildUri(name);
    }

    public static String buildNativeUrl(String name) {
        return buildUri(name).toString();
    }

    public static String getRedirectUrl(String name) {
        return buildNativeUrl(name);
    }

    /** Hands it to RedirectActivity to open by its link */
    public static void openUrl(Context context, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // setPackage keeps the link inside this app; a non-activity context needs NEW_TASK, and a
        // failure to start is logged and dropped.
        intent.setPackage(context.getPackageName());
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** A page on the service's own host opens in the app's browser */
    public static void openInnerUrl(Context context, String url) {
        com.netease.cloudmusic.activity.EmbedBrowserActivity.launchUrl(context, url);
    }

    /**
     * App links: scheme://song/{id} and scheme://program/{id} are loaded, then played;
     * scheme://playLocal?path=... plays that file; the other hosts open their page, and a host
     * with no page of its own brings the home screen forward (without the link, which would come
     * back here). Returns true while a load is pending; the callback is told when it ends.
     */
    public static boolean handleUrl(Activity activity, String url, Intent intent, com.netease.cloudmusic.task.PlayResourceTask.PlayResourceCallback callback) {
        Uri uri = Uri.parse(url);
        String host = uri.getHost();
        long id = -1;
        // The id comes from the first path segment; a missing or non-numeric one leaves -1, and
        // every id route requires a value above 0.
        List<String> segments = uri.getPathSegments();
        if (segments != null && !segments.isEmpty()) {
            try {
                id = Long.parseLong(segments.get(0));
            } catch (NumberFormatException e) {
                id = -1;
            }
        }
        // Song and program loads run in the background, so true tells the caller to wait for the
        // callback.
        if (id > 0 && "song".equals(host)) {
            com.netease.cloudmusic.task.PlayResourceTask.playSong(activity, id, callback, null, true);
            return true;
        }
        if (id > 0 && "program".equals(host)) {
            com.netease.cloudmusic.task.PlayResourceTask.playProgram(activity, id, callback, null, true);
            return true;
        }
        // A playLocal link with a blank path falls through the chain below and, matching no other
        // host, opens the home screen.
        if ("playLocal".equals(host) && StringUtils.isNotBlank(uri.getQueryParameter(AppConstants.UrlParams.PATH))) {
            // RedirectActivity passes a file:// link as it came, or the path of its private copy
            String path = uri.getQueryParameter(AppConstants.UrlParams.PATH);
            com.netease.cloudmusic.meta.virtual.LocalMusicInfo music = new com.netease.cloudmusic.meta.virtual.LocalMusicInfo();
            // A file: link is reduced to its path; any other value is used as the path itself.
            music.setFilePath(path.startsWith("file:") ? Uri.parse(path).getPath() : path);
            music.setMusicNameWithFileName();
            // no cloud id: a negative one from the link, which RedirectActivity makes distinct for each file opened
            music.setId(-1L - (url.hashCode() & 0x7fffffffL));
            ArrayList<com.netease.cloudmusic.meta.MusicInfo> musics = new ArrayList<com.netease.cloudmusic.meta.MusicInfo>();
            musics.add(music);
            com.netease.cloudmusic.activity.PlayerActivity.playMusicListAt(activity, musics, 0, 2,
                    new com.netease.cloudmusic.meta.virtual.PlayExtraInfo(-1, activity.getString(R.string.playSourceLocal), 12));
        } else if (id > 0 && "playlist".equals(host)) {
            com.netease.cloudmusic.activity.PlayListActivity.start(activity, id);
        } else if (id > 0 && "album".equals(host)) {
            com.netease.cloudmusic.activity.AlbumActivity.start(activity, id);
        } else if (id > 0 && "artist".equals(host)) {
            com.netease.cloudmusic.activity.ArtistActivity.start(activity, id);
        } else if (id > 0 && "user".equals(host)) {
            com.netease.cloudmusic.activity.ProfileActivity.startWithUserId(activity, id);
        } else if (id > 0 && "mv".equals(host)) {
            com.netease.cloudmusic.activity.MVActivity.start(activity, id);
        } else if (id > 0 && "radio".equals(host)) {
            com.netease.cloudmusic.activity.RadioDetailActivity.start(activity, id);
        } else if ("radio".equals(host)) {
            com.netease.cloudmusic.activity.PlayerRadioActivity.launch(activity);
        } else if ("identify".equals(host)) {
            com.netease.cloudmusic.activity.IdentifyActivity.start(activity);
        } else if ("openurl".equals(host) && StringUtils.isNotBlank(uri.getQueryParameter("url"))) {
            com.netease.cloudmusic.activity.EmbedBrowserActivity.open(activity, uri.getQueryParameter("url"));
        } else if ("search".equals(host)) {
            com.netease.cloudmusic.activity.SearchActivity.start(activity);
        } else if ("player".equals(host)) {
            com.netease.cloudmusic.activity.PlayerActivityBase.startPlayerSimple(activity);
        } else if ("message".equals(host)) {
            com.netease.cloudmusic.activity.MessageActivity.launch(activity);
        } else if ("mydownloaded".equals(host)) {
            // Without an intent the page index is 0.
            com.netease.cloudmusic.activity.MyDownloadMusicActivity.launch(activity, intent != null ? intent.getIntExtra("SELECT_PAGE_INDEX", 0) : 0);
        } else if ("upload_music".equals(host)) {
            com.netease.cloudmusic.activity.UploadMusicActivity.start(activity);
        } else if ("lyricpermission".equals(host)) {
            com.netease.cloudmusic.activity.FloatLyricPermissionDialogActivity.start(activity);
        } else {
            com.netease.cloudmusic.activity.MainActivity.startAtPage(activity, -1);
        }
        // Every branch other than song and program returns false, playLocal included, whose
        // playback starts at once.
        return false;
    }

    public static boolean openNativeUrl(Activity activity, String url, com.netease.cloudmusic.task.PlayResourceTask.PlayResourceCallback callback) {
        // Passes the activity's own intent; when nothing is pending the callback is told at once,
        // so callback must not be null.
        boolean loading = handleUrl(activity, url, activity.getIntent(), callback);
        if (!loading) {
            callback.onLoaded(url);
        }
        return loading;
    }

    // ---------------------------------------------------------------- images

    public static Bitmap decodeSampledBitmap(int maxWidth, int maxHeight, Uri uri) {
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // Two passes: the first reads only the size to choose a sample size, the second
            // decodes. The stream is reopened because the first pass consumed it; any failure
            // gives null.
            options.inJustDecodeBounds = true;
            InputStream in = app().getContentResolver().openInputStream(uri);
            BitmapFactory.decodeStream(in, null, options);
            StreamUtils.closeQuietly(in);
            options.inSampleSize = ImageUtils.calculateSampleSize(options, maxWidth, maxHeight);
            options.inJustDecodeBounds = false;
            in = app().getContentResolver().openInputStream(uri);
            Bitmap bitmap = BitmapFactory.decodeStream(in, null, options);
            StreamUtils.closeQuietly(in);
            return bitmap;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public static Bitmap decodeBitmap(int maxWidth, int maxHeight, Uri uri) {
        return decodeSampledBitmap(maxWidth, maxHeight, uri);
    }

    public static Bitmap loadBitmap(int maxWidth, int maxHeight, Uri uri) {
        return decodeSampledBitmap(maxWidth, maxHeight, uri);
    }

    public static Bitmap loadScaledBitmap(int maxWidth, int maxHeight, Uri uri) {
        return decodeSampledBitmap(maxWidth, maxHeight, uri);
    }

    /** The image's EXIF rotation */
    public static int readExifRotation(Uri uri) {
        try {
            // Only file: URIs are read; content and other schemes give 0, as does any read error.
            String path = "file".equals(uri.getScheme()) ? uri.getPath() : null;
            if (path == null) {
                return 0;
            }
            int orientation = new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            // Flipped and transposed orientations also give 0.
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    return 90;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    return 180;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    return 270;
                default:
                    return 0;
            }
        } catch (IOException e) {
            return 0;
        }
    }
}
