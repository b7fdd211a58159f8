/*
 * Serves theme-aware colours, dimensions, drawables and colour state lists to the app. For
 * built-in themes it reads the packaged resources, and for night mode (id -3) it swaps colours
 * through a fixed day-to-night table. For other themes it reads a theme directory holding
 * values/colors.xml, values/dimens.xml, a drawable folder and a color folder. reload() reads the
 * current theme, empties every cache and, for non-built-in themes, indexes that directory by
 * resource name. getColor, getDimensionPixelSize and getDrawable then turn a resource id into its
 * entry name, look it up in the index and fall back to the packaged resource. Drawable XML is
 * walked with a pull parser that fills platform drawable internals through reflection, and results
 * are cached by name hash behind weak references.
 */
package com.netease.cloudmusic.theme.core;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.NinePatch;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.InsetDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.LevelListDrawable;
import android.graphics.drawable.NinePatchDrawable;
import android.graphics.drawable.RotateDrawable;
import android.graphics.drawable.ScaleDrawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.Build;
import android.support.annotation.ColorInt;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.SparseArray;
import android.util.StateSet;
import android.util.TypedValue;
import android.util.Xml;
import android.view.Gravity;

import com.netease.cloudmusic.NeteaseMusicApplication;
import com.netease.cloudmusic.coolpad.R;
import com.netease.cloudmusic.utils.ReflectUtils;
import com.netease.cloudmusic.utils.StreamUtils;
import com.netease.mam.agent.android.instrumentation.HttpInstrumentation;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.HashSet;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Process-wide singleton whose lookup maps all describe one theme at a time; they are rebuilt only
 * by reload(), so every getter answers for the theme that was current at the last reload.
 */
public class ThemeResourceManager {

    /**
     * Namespace URI passed to every attribute lookup in the drawable and selector parsers; theme
     * XML has to bind its android: prefix to this URI, otherwise those attributes read as absent
     * and each lookup falls back to its default.
     */
    private static final String RES_AUTO = "http://schemas.android.com/apk/res/android";
    /**
     * Holds String.hashCode() values of drawable names, not resource ids; loadBitmap checks the
     * same name.hashCode() key it uses for the cache, so an entry here must equal a theme file's
     * name without its extension, e.g. "playbar_bg" for playbar_bg.png.
     */
    private static final HashSet<Integer> mirrorBitmapIds = new HashSet<>();
    /**
     * Same hash-of-name keys as mirrorBitmapIds; a bitmap listed here that is wider than the
     * screen is cut to screen width, and a narrower one is widened without the final flip that
     * mirrored ones get.
     */
    private static final HashSet<Integer> cropBitmapIds = new HashSet<>();
    /**
     * Created lazily by getInstance() and never replaced; a theme switch goes through reload() on
     * this same object.
     */
    private static ThemeResourceManager instance;
    private Context context;
    private Resources resources;
    /**
     * Replaced on each reload(); its isBuiltIn() flag decides whether any lookup consults the
     * theme directory at all.
     */
    private ThemeInfo themeInfo;
    /**
     * Read only in the constructor and used as the target width when loadBitmap mirrors, stretches
     * or crops a theme bitmap.
     */
    private int screenWidth;
    /**
     * key = resourceName, value = fileName
     */
    private HashMap<String, String> drawableFiles = new HashMap<>(),
            colorFiles = new HashMap<>();
    /**
     * Drawable cache keyed by name.hashCode(); weak references let an entry lapse once nothing
     * else holds the drawable, and loadDrawable treats a cleared reference like a miss.
     */
    private SparseArray<WeakReference<Drawable>> drawableCache = new SparseArray<>();
    /**
     * Holds post-processed bitmaps (already mirrored, stretched or cropped) so that loadDrawable
     * and <bitmap> parsing share one decoded copy per name.
     */
    private SparseArray<WeakReference<Bitmap>> bitmapCache = new SparseArray<>();
    /**
     * Colour state lists built from plain colours or color/ selector files, keyed by name hash and
     * guarded by colorLock.
     */
    private SparseArray<WeakReference<ColorStateList>> colorStateListCache = new
            SparseArray<>();
    private HashMap<String, Integer> colorValues = new HashMap<>();
    /**
     * Theme dimension name to pixels, converted once at load time with the display metrics current
     * at that moment.
     */
    private HashMap<String, Integer> dimenValues = new HashMap<>();
    /**
     * Exact-match table from a day colour to its night replacement; a colour not listed passes
     * through unchanged, including near matches that differ only in alpha.
     */
    private HashMap<Integer, Integer> nightColorMap = new HashMap<>();
    /**
     * One-entry table read only by getAlternateColor, separate from nightColorMap so that the same
     * day colour can map differently for text.
     */
    private HashMap<Integer, Integer> nightTextColorMap = new HashMap<>();
    /**
     * Serialises drawable cache reads and writes inside loadDrawable.
     */
    private final Object drawableLock = new Object();
    /**
     * Serialises colour state list cache reads and writes inside resolveColorStateList.
     */
    private final Object colorLock = new Object();

    /**
     * Reached only from getInstance(). It caches the screen width, fills the static name sets and
     * the night tables, and finally calls reload() so that the first lookup already sees the
     * current theme.
     */
    private ThemeResourceManager(Context ctx) {
        context = ctx;
        resources = ctx.getResources();
        screenWidth = resources.getDisplayMetrics().widthPixels;
        //以下drawable需要镜像和拉伸
        mirrorBitmapIds.add("playbar_bg_prs".hashCode());
        mirrorBitmapIds.add("playbar_bg".hashCode());
        mirrorBitmapIds.add("cmtbar_bg_origin".hashCode());
        mirrorBitmapIds.add("chatbar_bg_origin".hashCode());
        cropBitmapIds.add("toolbar_bg_origin".hashCode());
        cropBitmapIds.add("statusbar_bg_origin".hashCode());

        // Keys are day colours as the packaged resources return them and values are what getColor
        // returns for them under the built-in night theme (id -3).
        this.nightColorMap.put(0xFFCE3D3E, 0xFF902B2B);// red
        this.nightColorMap.put(0xFFF2F4F5, 0xFF111214);
        this.nightColorMap.put(0xFF333333, 0xFF75777E);
        this.nightColorMap.put(0xFF666666, 0xFF5D5D63);
        this.nightColorMap.put(0xFF888888, 0xFF3E3F43);
        this.nightColorMap.put(0xFF999999, 0xFF3E3F43);
        this.nightColorMap.put(0xFFB2B2B2, 0xFF3E3F43);
        this.nightColorMap.put(0xFFCCCCCC, 0xFF303134);
        this.nightColorMap.put(0xFF477AAC, 0xFF2B6E90);
        this.nightColorMap.put(0xFFFFFFFF, 0x9A17181A);
        this.nightColorMap.put(0x19000000, 0x0DFFFFFF);
        this.nightColorMap.put(0xFFE6E8E9, 0xFF151618);
        this.nightColorMap.put(0xFF000000, 0xFFADAEB3);

        // Only getAlternateColor reads this table; getColor never looks at it.
        this.nightTextColorMap.put(0xFFFFFFFF, 0xFFADAEB3);

        reload();
    }

    public static ThemeResourceManager getInstance() {
        if (instance == null) {
            instance = new ThemeResourceManager(NeteaseMusicApplication.getInstance());
        }
        return instance;
    }

    /**
     * Clears every cache and map before the new theme is read, so no drawable, bitmap or colour
     * from the previous theme survives; the static mirror and crop sets and the night tables are
     * kept because they do not depend on the theme.
     */
    public void reload() {
        drawableFiles.clear();
        colorFiles.clear();
        drawableCache.clear();
        colorStateListCache.clear();
        bitmapCache.clear();
        colorValues.clear();
        dimenValues.clear();
        // The current theme is read only here, so a change made through ThemeConstants shows up
        // only after the next reload().
        themeInfo = new ThemeInfo(ThemeConstants.getCurrentTheme());
        int themeId = themeInfo.getId();
        // The four fixed ids take display names from string resources (0 officialRed, -1
        // officialWhite, -2 customColor, -3 nightMode); any other id asks CustomThemeManager for
        // its name.
        if (themeId == 0) {
            themeInfo.setName(context.getString(R.string.officialRed));
        } else if (themeId == -1) {
            themeInfo.setName(context.getString(R.string.officialWhite));
        } else if (themeId == -2) {
            themeInfo.setName(context.getString(R.string.customColor));
        } else if (themeId == -3) {
            themeInfo.setName(context.getString(R.string.nightMode));
        } else {
            themeInfo.setName(CustomThemeManager.getInstance().getThemeName(themeId));
        }
        // Built-in themes leave the file and value maps empty; the getters check isBuiltIn() first
        // and never consult those maps for them.
        if (!themeInfo.isBuiltIn()) {
            loadResourceFiles();
        }
    }

    /**
     * Indexes the theme directory: colours first, then dimensions, then a base-name to file-name
     * map for each of the drawable and color folders. Any exception stops the remaining steps but
     * keeps the entries already added.
     */
    private void loadResourceFiles() {
        try {
            // getResourceDir() is joined to "values" by plain concatenation, so it must already
            // end in a path separator for these paths to land inside the directory.
            String dir = themeInfo.getResourceDir();
            loadColors(dir + "values" + File.separator + "colors.xml");
            loadDimens(dir + "values" + File.separator + "dimens.xml");
            // File.list() returns null when the folder is missing, which leaves drawableFiles
            // empty, so every drawable falls back to the packaged one.
            String[] drawables = new File(dir, "drawable").list();
            if (drawables != null) {
                for (String fileName : drawables) {
                    // Keyed by base name, so "bg.png" and "bg.xml" in one folder compete for the
                    // key "bg" and the one listed later replaces the earlier.
                    drawableFiles.put(stripExtension(fileName), fileName);
                }
            }

            // The color folder is for selector files only; plain colour values come from
            // values/colors.xml.
            String[] colors = new File(dir, "color").list();
            if (colors != null) {
                for (String fileName : colors) {
                    colorFiles.put(stripExtension(fileName), fileName);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private String stripExtension(String fileName) {
        // Cuts at the first dot, so "bar.9.png" gives "bar". A name with no dot makes indexOf
        // return -1, substring throw, and loadResourceFiles stop indexing at that file.
        return fileName.substring(0, fileName.indexOf('.'));
    }

    private void loadColors(String colorPath) {
        FileInputStream is = null;
        try {
            is = new FileInputStream(colorPath);
            XmlPullParser xmlPullParser = XmlPullParserFactory.newInstance().newPullParser();
            xmlPullParser.setInput(new InputStreamReader(is));
            // The AttributeSet view follows the parser's current element, so attribute reads made
            // while positioned on a <color> start tag see that element's attributes.
            AttributeSet attrs = Xml.asAttributeSet(xmlPullParser);
            int type;
            // Skips the prolog, comments and whitespace up to the root element; the loop body is
            // empty because the condition does all the work.
            while ((type = xmlPullParser.next()) != XmlPullParser.START_TAG && type !=
                    XmlPullParser.END_DOCUMENT) {
                // Empty loop
            }

            // A file with no element at all ends at END_DOCUMENT and is reported as malformed
            // here.
            if (type != XmlPullParser.START_TAG) {
                throw new XmlPullParserException("No start tag found");
            }
            // Depth of the root's direct children; the loop below ignores anything nested more
            // deeply.
            int depth = xmlPullParser.getDepth() + 1;
            // Stops at the end of the document or at an end tag shallower than the children, which
            // is the root's own closing tag.
            while ((type = xmlPullParser.next()) != XmlPullParser.END_DOCUMENT &&
                    (type != XmlPullParser.END_TAG || xmlPullParser.getDepth() >= depth)) {
                // Only start tags of direct children are handled; text, end tags and nested
                // elements are passed over.
                if (type != XmlPullParser.START_TAG || xmlPullParser.getDepth() > depth) {
                    continue;
                }
                if (xmlPullParser.getName().equals("color")) {
                    // An empty namespace selects the unprefixed name attribute, e.g. name="accent"
                    // in <color name="accent">.
                    String colorName = attrs.getAttributeValue("", "name");
                    // nextText() returns the element's text and leaves the parser on its end tag,
                    // so the loop continues with the next sibling.
                    String colorValue = xmlPullParser.nextText();
                    if (colorValue.startsWith("#")) {
                        try {
                            // parseHexColor accepts #RGB, #RRGGBB and #AARRGGBB; a malformed value
                            // throws and only that one colour is dropped.
                            int color = parseHexColor(colorValue);
                            colorValues.put(colorName, color);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else if (colorValue.startsWith("@color/")) {
                        // substring(7) removes "@color/", so "@color/accent" looks up "accent"; if
                        // it is not stored yet, nothing is put and the name stays undefined.
                        Integer value = colorValues.get(colorValue.substring(7));
                        if (value != null) {
                            colorValues.put(colorName, value);
                        }
                    }
                }
            }
        } catch (IOException | XmlPullParserException e) {
            e.printStackTrace();
        } finally {
            StreamUtils.closeQuietly(is);
        }

    }

    private void loadDimens(String dimenPath) {
        FileInputStream is = null;
        try {
            is = new FileInputStream(dimenPath);
            XmlPullParser xmlPullParser = XmlPullParserFactory.newInstance().newPullParser();
            xmlPullParser.setInput(new InputStreamReader(is));
            AttributeSet attrs = Xml.asAttributeSet(xmlPullParser);
            int type;
            while ((type = xmlPullParser.next()) != XmlPullParser.START_TAG && type !=
                    XmlPullParser.END_DOCUMENT) {
                // Empty loop
            }

            if (type != XmlPullParser.START_TAG) {
                throw new XmlPullParserException("No start tag found");
            }
            int depth = xmlPullParser.getDepth() + 1;
            while ((type = xmlPullParser.next()) != XmlPullParser.END_DOCUMENT &&
                    (type != XmlPullParser.END_TAG || xmlPullParser.getDepth() >= depth)) {
                if (type != XmlPullParser.START_TAG || xmlPullParser.getDepth() > depth) {
                    continue;
                }
                if (xmlPullParser.getName().equals("dimen")) {
                    String dimenName = attrs.getAttributeValue("", "name");
                    String dimenValue = xmlPullParser.nextText();
                    if (dimenValue.startsWith("@dimen/")) {
                        // Only dimensions defined above this line can be referenced; a forward
                        // reference is dropped.
                        Integer value = dimenValues.get(dimenValue.substring(7));
                        if (value != null) {
                            dimenValues.put(dimenName, value);
                        }
                    } else {
                        try {
                            // Literal values such as "1.5sp" or "3px" are converted here, so
                            // dimenValues only ever holds final pixel sizes.
                            dimenValues.put(dimenName, convertDimensionUnit(dimenValue));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        } catch (IOException | XmlPullParserException e) {
            e.printStackTrace();
        } finally {
            StreamUtils.closeQuietly(is);
        }

    }

    public boolean isPresetTheme() {
        // True for every id of zero or below, which includes the four fixed ids 0, -1, -2 and -3.
        return themeInfo.getId() <= 0;
    }

    public boolean isNightMode() {
        // The night theme is identified by id alone; the isNightTheme, isNight, isDarkTheme and
        // getThemeState aliases below all lead here.
        return themeInfo.getId() == -3;
    }

    public boolean isOfficialRed() {
        return themeInfo.getId() == 0;
    }

    public boolean isOfficialWhite() {
        return themeInfo.getId() == -1;
    }

    public String getThemeName(boolean applyNightMode) {
        // With applyNightMode set, the night theme reports the name from ThemeConstants instead of
        // the string resource chosen during reload().
        if (applyNightMode && isNightMode()) {
            return ThemeConstants.getNightThemeName();
        } else {
            return themeInfo.getName();
        }
    }

    public String getThemeResourceName(boolean applyNightMode) {
        // Same result as getThemeName with the same flag.
        return getThemeName(applyNightMode);
    }

    public int getCurrentThemeId() {
        return getThemeId();
    }

    /** Screens draw in the night (true) or day style */
    public boolean getThemeState() {
        return isNightMode();
    }

    public boolean isNightTheme() {
        return isNightMode();
    }

    public boolean isNight() {
        return isNightMode();
    }

    public boolean isDarkTheme() {
        return isNightMode();
    }

    public boolean isWhiteTheme() {
        return isOfficialWhite();
    }

    public boolean isLightTheme() {
        return isOfficialWhite();
    }

    public boolean isDefaultTheme() {
        return isOfficialRed();
    }

    /** The own-colour theme */
    public boolean isCustomColor() {
        // -2 is the custom colour theme; getThemeColor takes its colour from ThemeConstants rather
        // than from resources.
        return getThemeId() == -2;
    }

    public boolean isCustomColorTheme() {
        return isCustomColor();
    }

    public boolean isCustomTheme() {
        return isCustomColor();
    }

    /** Plain colour themes: red, white, own colour */
    public boolean isPureColorTheme() {
        int id = getThemeId();
        // Exactly the three fixed ids 0, -1 and -2; night (-3) and any downloaded theme id return
        // false.
        return id == 0 || id == -1 || id == -2;
    }

    /** Downloaded picture themes */
    public boolean isImageTheme() {
        // Whatever ThemeInfo reports as not built in counts here, regardless of its id.
        return !themeInfo.isBuiltIn();
    }

    public boolean isCustomBackground() {
        return isImageTheme();
    }

    public boolean isCustomBackgroundTheme() {
        return isImageTheme();
    }

    public boolean isCustomBgTheme() {
        return isImageTheme();
    }

    /** A picture theme's toolbar background shows at the picture's own height */
    public boolean isFixedHeightEnabled() {
        return isImageTheme();
    }

    /** Icons of the white and night themes aren't white and need tinting */
    public boolean needsIconTint() {
        // The tint applied for these two themes comes from getToolbarIconColor, which has a fixed
        // branch for white and one for night.
        return isOfficialWhite() || isNightMode();
    }

    /**
     * A colour resource's colour in the theme; an opaque colour value (negative, such as -1 for white) may be given too, turned into its night colour in night mode
     */
    public int getThemeColor(int colorRes) {
        // Opaque ARGB ints have the top bit set and so are negative, while resource ids are
        // positive, which is how the two kinds of argument are told apart. For example, 0xFF333333
        // in night mode goes through nightColorMap, while a positive id goes through getColor.
        if (colorRes < 0) {
            return isNightMode() ? getNightColor(colorRes) : colorRes;
        }
        return getColor(colorRes);
    }

    /** A dimension in the theme (pixels) */
    public int getDimension(int dimenRes) {
        return getDimensionPixelSize(dimenRes);
    }

    /** getDimension under the name the comment page calls. */
    public int getDimen(int dimenRes) {
        return getDimension(dimenRes);
    }

    public int getThemedColorRes(int colorRes) {
        return getColor(colorRes);
    }

    public int getColorByRes(int colorRes) {
        return getColor(colorRes);
    }

    public int getColorByResId(int colorRes) {
        return getColor(colorRes);
    }

    /** A colour value (not a resource id), as the night theme shows it */
    public int resolveColor(int color) {
        return getNightAdjustedColor(color);
    }

    /** Recolours by the night colour table in night mode */
    public int getThemedColor(int color) {
        return getNightAdjustedColor(color);
    }

    public int adjustColor(int color) {
        // Unlike getThemedColor, this applies the night table whatever the current theme is.
        return getNightColor(color);
    }

    public int getIconColor() {
        return getToolbarIconColor();
    }

    /** The tint of icons in lists: dark grey at night, else the theme colour */
    public int getIconTintColor() {
        return isNightMode() ? 0xFF5D5D63 : getThemeColor();
    }

    public int getDotColor() {
        return getTextColor();
    }

    public int getThemeTextColor() {
        return getTextColor();
    }

    public int getSecondaryColor() {
        return getSecondaryThemeColor();
    }

    public int getNightThemeColor() {
        // Comes straight from ThemeConstants and does not depend on the current theme.
        return ThemeConstants.getNightThemeColor();
    }

    public Drawable getIconDrawable(int id) {
        // mutate() gives this drawable its own state, so the colour filter below does not spread
        // to other drawables created from the same resource.
        Drawable drawable = getDrawable(id).mutate();
        if (needsIconTint()) {
            drawable.setColorFilter(getToolbarIconColor(), android.graphics.PorterDuff.Mode.SRC_IN);
        }
        return drawable;
    }

    /**
     * Turns an id into its entry name and type, e.g. "toolbar_bg" and "drawable". An unknown id
     * makes Resources throw; the exception is logged and null is returned, which callers treat as
     * "no theme override".
     */
    private ResourceKey resolveResourceKey(int id) {
        try {
            String entryName = resources.getResourceEntryName(id);
            String typeName = resources.getResourceTypeName(id);
            return new ResourceKey(entryName, typeName);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Only "drawable" and "color" types can be overridden: drawables come from files in the
     * theme's drawable folder and colours become a ColorDrawable of the colors.xml value. A null
     * key, any other type or a name the theme lacks gives null.
     */
    Drawable resolveDrawable(ResourceKey resourceKey) {
        Drawable drawable = null;
        if (resourceKey != null) {
            if (resourceKey.type.equals("drawable")) {
                if (drawableFiles.containsKey(resourceKey.name)) {
                    drawable = loadDrawable(resourceKey.name);
                }
            } else if (resourceKey.type.equals("color")) {
                if (colorValues.containsKey(resourceKey.name)) {
                    drawable = new ColorDrawable(colorValues.get(resourceKey.name));
                }
            }
        }
        return drawable;
    }

    /**
     * A plain colors.xml value takes priority over a color/ selector file of the same name. Either
     * one is built at most once per live cache entry under colorLock, and the result is stored by
     * the name's hash; null comes back when the theme defines neither.
     */
    ColorStateList resolveColorStateList(ResourceKey resourceKey) {
        ColorStateList colorStateList = null;
        if (resourceKey != null) {
            String name = resourceKey.name;
            Integer color = colorValues.get(name);
            if (color != null || colorFiles.containsKey(name)) {
                int key = name.hashCode();
                synchronized (colorLock) {
                    // Reading the cache and filling it happen under one lock, so two threads
                    // asking for the same name do not both parse the file.
                    colorStateList = getCachedColorStateList(key);
                    if (colorStateList == null) {
                        if (color != null) {
                            colorStateList = ColorStateList.valueOf(color);
                        } else {
                            colorStateList = loadColorStateListFile(name);
                        }
                    }
                    // On a cache hit this wraps the same object again, which only replaces the
                    // weak reference.
                    if (colorStateList != null) {
                        colorStateListCache.put(key, new WeakReference<>(colorStateList));
                    }
                }
            }
        }
        return colorStateList;
    }

    /**
     * For picture themes the theme file wins and the packaged drawable is the fallback. An id that
     * resolves to nothing in either place makes Resources.getDrawable throw
     * Resources.NotFoundException to the caller.
     */
    public Drawable getDrawable(int id) {
        Drawable drawable;
        if (themeInfo.isBuiltIn()) {
            drawable = resources.getDrawable(id);
        } else {
            ResourceKey resourceKey = resolveResourceKey(id);
            drawable = resolveDrawable(resourceKey);
            if (drawable == null) {
                drawable = resources.getDrawable(id);
            }
        }
        return drawable;
    }

    /**
     * White uses a fixed dark grey and night reads nightY3 directly from resources, which bypasses
     * the night table. Every other theme goes through getColor, so a picture theme can override
     * toolbarIconColor in its colors.xml.
     */
    public int getToolbarIconColor() {
        int color;
        if (isOfficialWhite()) {
            color = 0xFF464646;
        } else if (isNightMode()) {
            color = resources.getColor(R.color.nightY3);
        } else {
            color = getColor(R.color.toolbarIconColor);
        }
        return color;
    }

    public int getSecondaryThemeColor() {
        // Night mode swaps in the night theme colour from ThemeConstants; every other theme uses
        // the main theme colour.
        if (themeInfo.getId() == -3) {
            return ThemeConstants.getNightThemeColor();
        } else {
            return getThemeColor();
        }
    }

    @ColorInt
    public int getThemeColor() {
        int color;
        int themeId = themeInfo.getId();
        // Night and custom colour return without any resource lookup; other themes read themeColor
        // through getColor, so a picture theme's colors.xml may replace it and the built-in themes
        // get their packaged value.
        if (themeId == -3) {
            color = 0xFF5D5D63;
        } else if (themeId == -2) {
            color = ThemeConstants.getCustomThemeColor();
        } else {
            color = getColor(R.color.themeColor);
        }
        return color;
    }

    @ColorInt
    public int getTextColor() {
        // Night mode uses a fixed colour different from its theme colour, while every other theme
        // reuses getThemeColor().
        if (themeInfo.getId() == -3) {
            return 0xFF902B2B;
        } else {
            return getThemeColor();
        }
    }

    public int getThemeId() {
        return themeInfo.getId();
    }

    @ColorInt
    public int getNightColor(int color) {
        // Looks the key up twice; a colour with no entry comes back as given, e.g. 0xFF123456
        // stays 0xFF123456.
        if (this.nightColorMap.get(color) != null) {
            return this.nightColorMap.get(color);
        } else {
            return color;
        }
    }

    public int getAlternateColor(int color) {
        // Only the single entry set in the constructor is ever swapped; every other colour is
        // returned unchanged.
        if (this.nightTextColorMap.get(color) != null) {
            return this.nightTextColorMap.get(color);
        } else {
            return color;
        }
    }

    public int getNightAdjustedColor(int color) {
        int adjustedColor = color;
        // Outside night mode the colour is returned untouched; inside it the exact-match night
        // table applies.
        if (isNightMode()) {
            adjustedColor = getNightColor(color);
        }
        return adjustedColor;
    }

    @ColorInt
    public int getColor(int id) {
        // Built-in themes read the packaged colour and, only for night (id -3), swap it through
        // nightColorMap. Picture themes take the colors.xml value when the id's entry name is
        // defined there and fall back to the packaged colour otherwise, with no night swap on
        // either path.
        if (themeInfo.isBuiltIn()) {
            int color = resources.getColor(id);
            if (themeInfo.getId() == -3) {
                Integer nightColor = this.nightColorMap.get(color);
                if (nightColor != null) {
                    return nightColor;
                }
            }
            return color;
        } else {
            ResourceKey resourceKey = resolveResourceKey(id);
            if (resourceKey != null && colorValues.containsKey(resourceKey.name)) {
                return colorValues.get(resourceKey.name);
            } else {
                return resources.getColor(id);
            }
        }
    }

    public int getDimensionPixelSize(int id) {
        // Theme values were converted to pixels during reload(), so a picture theme's value comes
        // back without a second conversion; names the theme lacks fall back to the packaged
        // dimension.
        if (themeInfo.isBuiltIn()) {
            return resources.getDimensionPixelSize(id);
        } else {
            ResourceKey resourceKey = resolveResourceKey(id);
            if (resourceKey != null && dimenValues.containsKey(resourceKey.name)) {
                return dimenValues.get(resourceKey.name);
            } else {
                return resources.getDimensionPixelSize(id);
            }
        }
    }

    /**
     * Returns a drawable for a name known to drawableFiles. On a cache hit it hands out a fresh
     * instance from the cached one's ConstantState, so callers do not share bounds or filters;
     * without a ConstantState the cached object itself is returned. On a miss the file extension
     * picks the loader and a non-null result is cached.
     */
    private Drawable loadDrawable(String id) {
        int hashKey = id.hashCode();
        synchronized (drawableLock) {
            Drawable drawable = getCachedDrawable(hashKey);
            if (drawable != null) {
                Drawable.ConstantState constantState = drawable.getConstantState();
                if (constantState != null) {
                    drawable = constantState.newDrawable();
                }
            } else {
                // drawableFiles maps the base name back to the full file name, e.g. "bar" to
                // "bar.9.png".
                String filePath = themeInfo.getResourceDir() + "drawable" + File.separator +
                        drawableFiles.get(id);
                // ".9.png" is tested before ".png" because a nine-patch file name also ends in
                // ".png" and would otherwise be decoded as a plain bitmap.
                if (filePath.endsWith(".9.png")) {
                    drawable = loadNinePatchDrawable(filePath);
                } else if (filePath.endsWith(".jpg") || filePath.endsWith(".png")) {
                    drawable = loadBitmapDrawable(filePath, hashKey);
                } else if (filePath.endsWith(".xml")) {
                    // Any other extension leaves drawable null; resolveDrawable then returns null
                    // and getDrawable falls back to the packaged resource.
                    drawable = loadXmlDrawable(filePath);
                }
                if (drawable != null) {
                    drawableCache.put(hashKey, new WeakReference<>(drawable));
                }
            }
            return drawable;
        }
    }

    /**
     * The decode fills paddings from the image's nine-patch data, and the chunk read from the
     * bitmap gives the stretch regions. Any failure is logged and null is returned.
     */
    private NinePatchDrawable loadNinePatchDrawable(String filePath) {
        try {
            Rect paddings = new Rect();
            Bitmap bitmap = decodeNinePatchBitmap(filePath, paddings);
            if (bitmap != null) {
                byte[] chunk = bitmap.getNinePatchChunk();
                return new NinePatchDrawable(resources, bitmap, chunk, paddings, filePath);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * The hashKey lets loadBitmap use the shared bitmap cache and decide whether this name is
     * mirrored or cropped.
     */
    private BitmapDrawable loadBitmapDrawable(String filePath, int hashKey) {
        try {
            Bitmap bitmap = loadBitmap(filePath, hashKey);
            if (bitmap != null) {
                return new BitmapDrawable(resources, bitmap);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Opens the theme XML file and hands it to parseDrawableXml; an I/O error, a parse error or
     * the RuntimeException for an unrecognised root all end here as a logged null.
     */
    private Drawable loadXmlDrawable(String filePath) {
        FileInputStream stream = null;
        try {
            stream = new FileInputStream(filePath);
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(new InputStreamReader(stream));
            AttributeSet atts = Xml.asAttributeSet(parser);
            return parseDrawableXml(parser, atts);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            StreamUtils.closeQuietly(stream);
        }
        return null;
    }

    /**
     * colorFiles maps the name to the file in the theme's color folder; a parse failure gives
     * null, which resolveColorStateList leaves uncached.
     */
    private ColorStateList loadColorStateListFile(String colorName) {
        FileInputStream stream = null;
        String filePath = themeInfo.getResourceDir() + "color" + File.separator + colorFiles.get(colorName);
        try {
            stream = new FileInputStream(filePath);
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(new InputStreamReader(stream));
            AttributeSet atts = Xml.asAttributeSet(parser);
            return parseColorStateListXml(parser, atts);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            StreamUtils.closeQuietly(stream);
        }
        return null;
    }

    /**
     * Returns the cached bitmap unless it was cleared or recycled. Otherwise it decodes the file
     * and, for names in the mirror or crop sets, reshapes it to screen width, then caches the
     * result. A failure is logged and whatever was assigned to bitmap by then is returned, which
     * may be null.
     */
    private Bitmap loadBitmap(String filePath, int hashKey) {
        FileInputStream stream = null;
        Bitmap bitmap = null;
        try {
            bitmap = getCachedBitmap(hashKey);
            if (bitmap != null) {
                return bitmap;
            }
            stream = new FileInputStream(filePath);
            Rect paddings = new Rect();
            BitmapFactory.Options options = new BitmapFactory.Options();
            // The file is treated as drawn for 480 dpi and scaled to the device density, so a
            // 1080-pixel-wide image decodes 720 pixels wide on a 320 dpi screen.
            options.inDensity = 480;
            options.inTargetDensity = resources.getDisplayMetrics().densityDpi;
            bitmap = BitmapFactory.decodeStream(stream, paddings, options);

            // Both flags come from the name hash, so these rules apply equally to drawables loaded
            // directly and to <bitmap> sources.
            boolean shouldCrop = cropBitmapIds.contains(hashKey);
            boolean shouldMirror = mirrorBitmapIds.contains(hashKey);
            //对于需要镜像和拉伸的图片, 只考虑比screenWidth窄时的情况
            if (shouldCrop || shouldMirror) {
                DisplayMetrics metrics = resources.getDisplayMetrics();
                // After the density-scaled decode the bitmap's density matches the display's, so
                // the scaled width equals its pixel width.
                int width = bitmap.getScaledWidth(metrics);
                // Only a narrower image is widened; one exactly screenWidth wide passes through
                // untouched, and a wider one is changed only when it is in the crop set.
                if (width < screenWidth) {
                    shouldMirror = mirrorBitmapIds.contains(hashKey);
                    int height = bitmap.getScaledHeight(metrics);
                    // The fill strip is a sixth of the image width: a 600-pixel image gives 100,
                    // while a 5-pixel image gives 0 and then uses its full width.
                    int segment = 6;
                    int fill = width / segment;
                    //极其窄的图片直接镜像拉伸,不需要截割
                    if (fill <= 0) {
                        fill = width;
                    }
                    Matrix matrix = new Matrix();
                    // preScale(-1, 1) flips horizontally; the same matrix flips single strips here
                    // and the whole composed image at the end.
                    matrix.preScale(-1, 1);
                    Bitmap small, small1;
                    // For mirrored names the image itself is flipped and the strip is its leftmost
                    // columns; otherwise the image is kept as is and the strip is its rightmost
                    // columns, flipped.
                    if (shouldMirror) {
                        small = Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, false);
                        small1 = Bitmap.createBitmap(bitmap, 0, 0, fill, height);
                    } else {
                        small = bitmap;
                        small1 = Bitmap.createBitmap(bitmap, width - fill, 0, fill, height,
                                matrix, false);
                    }
                    Paint fillPaint = new Paint();
                    fillPaint.setAntiAlias(true);
                    // MIRROR tiling repeats the strip with every other copy reversed, so the fill
                    // area shows no hard seam between repeats.
                    fillPaint.setShader(new BitmapShader(small1, Shader.TileMode.MIRROR, Shader.TileMode.MIRROR));

                    // The canvas spans the full screen width at the image's height, with alpha, so
                    // transparent parts of the source stay transparent.
                    Bitmap screen = Bitmap.createBitmap(screenWidth, height, Bitmap.Config.ARGB_8888);
                    Canvas canvas = new Canvas(screen);
                    // The image sits at the left edge and the shader fills from its right edge to
                    // the screen edge. With width 600 and screen 1080, the image covers 0..600 and
                    // the fill covers 600..1080.
                    canvas.drawBitmap(small, 0, 0, new Paint());
                    int left = width;
                    int top = 0, right = screenWidth, bottom = height;
                    Rect rect = new Rect(left, top, right, bottom);
                    canvas.drawRect(rect, fillPaint);

                    // Flipping the composed bitmap puts the reversed image back the right way
                    // round, now at the right edge with the fill on the left; in the example the
                    // image ends up at 480..1080. Crop-only names keep the image at the left.
                    if (shouldMirror) {
                        bitmap = Bitmap.createBitmap(screen, 0, 0, screenWidth, height, matrix, false);
                    } else {
                        bitmap = screen;
                    }
                } else if (width > screenWidth && shouldCrop) {
                    // Keeps the left screenWidth columns at full height, e.g. a 1440-pixel-wide
                    // decode becomes 1080 wide on a 1080-pixel screen.
                    bitmap = Bitmap.createBitmap(bitmap, 0, 0, screenWidth, bitmap.getScaledHeight(metrics));
                }
            }

            if (bitmap != null) {
                // Caches the reshaped bitmap, so later hits skip both the decode and the
                // reshaping.
                bitmapCache.put(hashKey, new WeakReference<>(bitmap));
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            StreamUtils.closeQuietly(stream);
        }
        return bitmap;
    }

    /**
     * Uses the same 480 dpi source density as loadBitmap. The paddings rectangle is filled from
     * the nine-patch data during the decode. Results are not cached, and a failure returns null
     * after logging.
     */
    private Bitmap decodeNinePatchBitmap(String filePath, Rect paddings) {
        FileInputStream stream = null;
        Bitmap bitmap = null;
        try {
            stream = new FileInputStream(filePath);
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inDensity = 480;
            options.inTargetDensity = resources.getDisplayMetrics().densityDpi;
            options.inScaled = true;
            bitmap = BitmapFactory.decodeStream(stream, paddings, options);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            StreamUtils.closeQuietly(stream);
        }

        return bitmap;
    }

    private Drawable getCachedDrawable(int hashKey) {
        WeakReference<Drawable> weakReference = drawableCache.get(hashKey);
        // A cleared weak reference and a missing entry both count as a miss.
        return weakReference != null ? weakReference.get() : null;
    }

    private Bitmap getCachedBitmap(int hashKey) {
        WeakReference<Bitmap> weakReference = bitmapCache.get(hashKey);
        Bitmap bitmap = null;
        if (weakReference != null) {
            Bitmap cached = weakReference.get();
            // A recycled bitmap is treated as a miss, so it is decoded again instead of being
            // handed out.
            if (cached != null && !cached.isRecycled()) {
                bitmap = cached;
            }
        }
        return bitmap;
    }


    private ColorStateList getCachedColorStateList(int hashKey) {
        WeakReference<ColorStateList> weakReference = colorStateListCache.get(hashKey);
        // A cleared weak reference and a missing entry both count as a miss.
        return weakReference != null ? weakReference.get() : null;
    }

    /**
     * Moves to the root element and builds the drawable it names. Each parse* method catches its
     * own errors and returns what it built so far, so a null here only occurs when the drawable
     * object itself could not be created. That case becomes a RuntimeException, which
     * loadXmlDrawable logs.
     */
    private Drawable parseDrawableXml(XmlPullParser parser, AttributeSet attrs)
            throws IOException, XmlPullParserException {
        int type;
        while ((type = parser.next()) != XmlPullParser.START_TAG && type !=
                XmlPullParser.END_DOCUMENT) {
            // Empty loop
        }
        if (type != XmlPullParser.START_TAG) {
            throw new XmlPullParserException("No start tag found");
        }

        Drawable drawable = parseDrawableElement(parser, attrs);
        if (drawable == null) {
            throw new RuntimeException("Unknown initial tag: " + parser.getName());
        }

        return drawable;
    }

    /**
     * Dispatches on the current tag name and is called again for nested children, so a selector
     * item can contain a shape and so on. The same AttributeSet is passed down because it always
     * reflects the element the parser currently stands on. An unknown tag throws, which aborts the
     * enclosing container parser.
     */
    private Drawable parseDrawableElement(XmlPullParser parser, AttributeSet attrs)
            throws XmlPullParserException {
        Drawable drawable;
        final String name = parser.getName();
        if (name.equals("selector")) {
            drawable = parseStateListDrawable(parser, attrs);
        } else if (name.equals("level-list")) {
            drawable = parseLevelListDrawable(parser, attrs);
        } else if (name.equals("layer-list")) {
            drawable = parseLayerListDrawable(parser, attrs);
        } else if (name.equals("transition")) {
            drawable = parseTransitionDrawable(parser, attrs);
        } else if (name.equals("color")) {
            drawable = parseColorDrawable(parser, attrs);
        } else if (name.equals("shape")) {
            drawable = parseShapeDrawable(parser, attrs);
        } else if (name.equals("scale")) {
            drawable = parseScaleDrawable(parser, attrs);
        } else if (name.equals("clip")) {
            drawable = parseClipDrawable(parser, attrs);
        } else if (name.equals("rotate")) {
            drawable = parseRotateDrawable(parser, attrs);
        } else if (name.equals("animated-rotate")) {
            drawable = parseAnimatedRotateDrawable(parser, attrs);
        } else if (name.equals("animation-list")) {
            drawable = parseAnimationListDrawable(parser, attrs);
        } else if (name.equals("inset")) {
            drawable = parseInsetDrawable(parser, attrs);
        } else if (name.equals("bitmap")) {
            drawable = parseBitmapDrawable(parser, attrs);
        } else if (name.equals("nine-patch")) {
            drawable = parseNinePatchDrawable(parser, attrs);
        } else {
            throw new XmlPullParserException(
                    parser.getPositionDescription() + ": invalid drawable tag " + name);
        }
        return drawable;
    }

    /**
     * Builds a StateListDrawable by filling its state object through reflection: container
     * settings go to the state's superclass and each <item> goes through addStateSet. Any
     * exception leaves the items collected so far and is logged.
     */
    private StateListDrawable parseStateListDrawable(XmlPullParser parser, AttributeSet attrs) {
        StateListDrawable drawable = null;
        try {
            drawable = new StateListDrawable();
            setVisible(drawable, attrs.getAttributeBooleanValue(RES_AUTO, "visible", true));

            Class<?> drawableClass = drawable.getClass();
            Object state = getReflectField(drawableClass, drawable, "mStateListState");
            Class<?> stateClass = state.getClass();

            //setVariablePadding
            invokeReflectMethod(stateClass.getSuperclass(), "setVariablePadding", new Class[]{boolean.class}, state, attrs.getAttributeBooleanValue(RES_AUTO, "variablePadding", false));
            //setConstantSize
            invokeReflectMethod(stateClass.getSuperclass(), "setConstantSize", new Class[]{boolean.class}, state, attrs.getAttributeBooleanValue(RES_AUTO, "constantSize", false));
            //setEnterFadeDuration
            invokeReflectMethod(stateClass.getSuperclass(), "setEnterFadeDuration", new Class[]{int.class}, state, attrs.getAttributeIntValue(RES_AUTO, "enterFadeDuration", 0));
            //setExitFadeDuration
            invokeReflectMethod(stateClass.getSuperclass(), "setExitFadeDuration", new Class[]{int.class}, state, attrs.getAttributeIntValue(RES_AUTO, "exitFadeDuration", 0));
            //dither
            drawable.setDither(attrs.getAttributeBooleanValue(RES_AUTO, "dither", true));
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                drawable.setAutoMirrored(attrs.getAttributeBooleanValue(RES_AUTO, "autoMirrored", false));
            }

            // Only direct <item> children are handled; elements nested inside an item are consumed
            // by parseDrawableElement.
            int depth = parser.getDepth() + 1;
            int type;
            while ((type = parser.next()) != XmlPullParser.END_DOCUMENT &&
                    (type != XmlPullParser.END_TAG || parser.getDepth() >= depth)) {
                if (type != XmlPullParser.START_TAG || parser.getDepth() > depth) {
                    continue;
                }
                if (parser.getName().equals("item")) {
                    Drawable dr = null;
                    int count = attrs.getAttributeCount();
                    int[] states = new int[count];
                    int pos = 0;
                    // Attribute names come without their prefix, so "android:state_pressed"
                    // arrives as "state_pressed". Any attribute that is not a known state is
                    // treated as the drawable reference, and a later one replaces an earlier one.
                    for (int i = 0; i < count; i++) {
                        int stateResId = parseStateAttribute(attrs.getAttributeName(i));
                        if (stateResId == 0) {
                            dr = resolveDrawableReference(attrs.getAttributeValue(i));
                        } else states[pos++] = attrs.getAttributeBooleanValue(i, false) ? stateResId : -stateResId;
                    }
                    // Drops the unused tail: two attributes with one state give an array of length
                    // 1.
                    states = StateSet.trimStateSet(states, pos);
                    if (dr == null) {
                        // Whitespace text between <item> and its child is skipped; the next event
                        // must then be the child's start tag.
                        do {
                            type = parser.next();
                        } while (type == XmlPullParser.TEXT);
                        if (type != XmlPullParser.START_TAG) {
                            throw new XmlPullParserException(
                                    parser.getPositionDescription() +
                                            ": <item> tag requires a 'drawable' attribute or " +
                                            "child tag defining a drawable");
                        }
                        dr = parseDrawableElement(parser, attrs);
                    }
                    // Items are added in document order, and the drawable picks the first item
                    // whose state set matches, so more specific items must come first.
                    invokeReflectMethod(stateClass, "addStateSet", new Class[]{int[].class, Drawable.class}, state, states, dr);
                }
            }

            // Runs the state matching once against the drawable's current state, so a child is
            // already selected before the drawable is first drawn.
            invokeReflectMethod(drawableClass, "onStateChange", new Class[]{int[].class}, drawable, drawable.getState());

        } catch (Exception e) {
            e.printStackTrace();
        }

        return drawable;
    }

    /**
     * Builds a LevelListDrawable from <item> children, each giving a level range and a drawable
     * taken from an attribute or a child element.
     */
    private LevelListDrawable parseLevelListDrawable(XmlPullParser parser, AttributeSet attrs) {
        LevelListDrawable drawable = null;
        try {
            drawable = new LevelListDrawable();
            setVisible(drawable, attrs.getAttributeBooleanValue(RES_AUTO, "visible", true));

            Class<?> drawableClass = drawable.getClass();
            Object state = getReflectField(drawableClass, drawable, "mLevelListState");
            Class<?> stateClass = state.getClass();

            int depth = parser.getDepth() + 1;
            int type;
            while ((type = parser.next()) != XmlPullParser.END_DOCUMENT &&
                    (type != XmlPullParser.END_TAG || parser.getDepth() >= depth)) {
                if (type != XmlPullParser.START_TAG || parser.getDepth() > depth) {
                    continue;
                }
                if (parser.getName().equals("item")) {
                    // Both bounds default to 0, so an item without them matches only level 0; the
                    // check below rejects only an explicit negative maxLevel.
                    int minLevel = attrs.getAttributeIntValue(RES_AUTO, "minLevel", 0);
                    int maxLevel = attrs.getAttributeIntValue(RES_AUTO, "maxLevel", 0);
                    String drawableUrl = attrs.getAttributeValue(RES_AUTO, "drawable");

                    if (maxLevel < 0) {
                        throw new XmlPullParserException(
                                parser.getPositionDescription() +
                                        ": <item> tag requires a 'maxLevel' attribute");
                    }

                    // A missing drawable attribute arrives as null, which resolveDrawableReference
                    // returns as null, so the child element path below is taken.
                    Drawable dr = resolveDrawableReference(drawableUrl);
                    if (dr == null) {
                        do {
                            type = parser.next();
                        } while (type == XmlPullParser.TEXT);
                        if (type != XmlPullParser.START_TAG) {
                            throw new XmlPullParserException(
                                    parser.getPositionDescription() +
                                            ": <item> tag requires a 'drawable' attribute or " +
                                            "child tag defining a drawable");
                        }
                        dr = parseDrawableElement(parser, attrs);
                    }
                    invokeReflectMethod(stateClass, "addLevel", new Class[]{int.class, int.class, Drawable.class}, state, minLevel, maxLevel, dr);
                }
            }

            // Chooses the child for the drawable's current level right away.
            invokeReflectMethod(drawableClass, "onLevelChange", new Class[]{int.class}, drawable, drawable.getLevel());
        } catch (Exception e) {
            e.printStackTrace();
        }

        return drawable;
    }

    private LayerDrawable parseLayerListDrawable(XmlPullParser parser, AttributeSet attrs) {
        LayerDrawable drawable = null;
        try {
            // The no-argument constructor is not public, so it is reached through
            // newInstanceByName.
            drawable = (LayerDrawable) newInstanceByName("android.graphics.drawable.LayerDrawable");
            parseLayerItems(drawable, parser, attrs);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return drawable;
    }

    /**
     * Shared by <layer-list> and <transition>. It reads the container attributes, adds each <item>
     * as a layer with its insets and id in document order, and then recomputes padding and state.
     */
    private void parseLayerItems(
            LayerDrawable drawable,
            XmlPullParser parser,
            AttributeSet attrs)
            throws IOException,
            ClassNotFoundException,
            IllegalAccessException,
            InstantiationException,
            NoSuchMethodException,
            InvocationTargetException,
            XmlPullParserException {
        setVisible(drawable, attrs.getAttributeBooleanValue(RES_AUTO, "visible", true));
        Class<?> drawableClass = drawable.getClass();
        // TransitionDrawable extends LayerDrawable, so for it the field and method lookups below
        // target LayerDrawable itself.
        if (drawable instanceof TransitionDrawable) {
            drawableClass = drawableClass.getSuperclass();
        }
        String str;

        // A missing or unrecognised opacity leaves 0, which means "no override".
        int opacityOverride = 0;
        str = attrs.getAttributeValue(RES_AUTO, "opacity");
        if ("opaque".equals(str)) {
            opacityOverride = PixelFormat.OPAQUE;
        } else if ("transparent".equals(str)) {
            opacityOverride = PixelFormat.TRANSPARENT;
        } else if ("translucent".equals(str)) {
            opacityOverride = PixelFormat.TRANSLUCENT;
        }

        //mOpacityOverride
        setReflectField(drawableClass, "mOpacityOverride", drawable, opacityOverride);
        if (Build.VERSION.SDK_INT >= 19) {
            drawable.setAutoMirrored(attrs.getAttributeBooleanValue(RES_AUTO, "autoMirrored", false));
        }

        int depth = parser.getDepth() + 1;
        int type;
        while ((type = parser.next()) != XmlPullParser.END_DOCUMENT &&
                (type != XmlPullParser.END_TAG || parser.getDepth() >= depth)) {
            if (type != XmlPullParser.START_TAG || parser.getDepth() > depth) {
                continue;
            }

            str = parser.getName();
            if (str.equals("item")) {
                // Each inset is converted to pixels by parseDimension and is 0 when absent;
                // parseAndroidId gives -1 for a missing or unlisted id.
                int l = parseDimension(attrs.getAttributeValue(RES_AUTO, "left"), 0);
                int t = parseDimension(attrs.getAttributeValue(RES_AUTO, "top"), 0);
                int r = parseDimension(attrs.getAttributeValue(RES_AUTO, "right"), 0);
                int b = parseDimension(attrs.getAttributeValue(RES_AUTO, "bottom"), 0);
                int drawableId = parseAndroidId(attrs.getAttributeValue(RES_AUTO, "id"));

                Drawable d = resolveDrawableReference(attrs.getAttributeValue(RES_AUTO, "drawable"));
                if (d == null) {
                    do {
                        type = parser.next();
                    } while (type == XmlPullParser.TEXT);
                    if (type != XmlPullParser.START_TAG) {
                        throw new XmlPullParserException(
                                parser.getPositionDescription() +
                                        ": <item> tag requires a 'drawable' attribute or " +
                                        "child tag defining a drawable");
                    }
                    d = parseDrawableElement(parser, attrs);
                }
                // From Lollipop on, a layer is a ChildDrawable record filled field by field and
                // passed to addLayer. Older versions take the drawable, id and insets as six
                // arguments instead.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    Object childDrawable = newInstanceByName("android.graphics.drawable.LayerDrawable$ChildDrawable");
                    Class<?> childDrawableClass = childDrawable.getClass();

                    setReflectField(childDrawableClass, "mInsetL", childDrawable, l);
                    setReflectField(childDrawableClass, "mInsetT", childDrawable, t);
                    setReflectField(childDrawableClass, "mInsetR", childDrawable, r);
                    setReflectField(childDrawableClass, "mInsetB", childDrawable, b);
                    setReflectField(childDrawableClass, "mId", childDrawable, drawableId);
                    setReflectField(childDrawableClass, "mDrawable", childDrawable, d);
                    // The callback lets the child's invalidations reach the layer drawable so that
                    // it redraws.
                    if (d != null) d.setCallback(drawable);

                    invokeReflectMethod(drawableClass, "addLayer", new Class[]{childDrawableClass}, drawable, childDrawable);

                } else {
                    invokeReflectMethod(drawableClass, "addLayer", new Class[]{Drawable.class, int.class, int.class, int.class, int.class, int.class}, drawable, d, drawableId, l, t, r, b);
                }
            }
        }

        // ensurePadding sums the children's paddings and onStateChange pushes the current state to
        // every layer, so both must run after all layers have been added.
        invokeReflectMethod(drawableClass, "ensurePadding", null, drawable);
        invokeReflectMethod(drawableClass, "onStateChange", new Class[]{int[].class}, drawable, drawable.getState());
    }

    private TransitionDrawable parseTransitionDrawable(XmlPullParser parser, AttributeSet attrs) {
        TransitionDrawable drawable = null;
        try {
            drawable = (TransitionDrawable) newInstanceByName("android.graphics.drawable.TransitionDrawable");
            parseLayerItems(drawable, parser, attrs);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return drawable;
    }

    private ColorDrawable parseColorDrawable(XmlPullParser parser, AttributeSet attrs) {
        ColorDrawable drawable = null;
        try {
            drawable = new ColorDrawable();
            setVisible(drawable, attrs.getAttributeBooleanValue(RES_AUTO, "visible", true));

            // The state field was renamed across versions, hence the version check on the name.
            String fieldName = (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) ? "mState" : "mColorState";
            Object state = getReflectField(drawable.getClass(), drawable, fieldName);

            Class<?> stateClass = state.getClass();

            // The current base colour is the default, so a missing or unparsable color attribute
            // keeps the drawable's existing colour.
            int baseColor = (Integer) getReflectField(stateClass, state, "mBaseColor");
            final String value = attrs.getAttributeValue(RES_AUTO, "color");
            int color = parseColorValue(value, baseColor);

            // Both the base and the in-use colour are written, so the new colour shows without any
            // alpha having been applied to it.
            setReflectField(stateClass, "mBaseColor", state, color);
            setReflectField(stateClass, "mUseColor", state, color);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return drawable;
    }

    /**
     * Builds a GradientDrawable from <shape>: the shape type and ring settings come from the
     * root's attributes, then each child (size, gradient, solid, stroke, corners, padding) adjusts
     * the drawable or its state. An unknown child is only logged.
     */
    private GradientDrawable parseShapeDrawable(XmlPullParser parser, AttributeSet attrs) {
        GradientDrawable drawable = null;
        try {
            drawable = new GradientDrawable();
            Class<?> drawableClass = drawable.getClass();
            Object state = getReflectField(drawableClass, drawable, "mGradientState");
            Class<?> stateClass = state.getClass();

            setVisible(drawable, attrs.getAttributeBooleanValue(RES_AUTO, "visible", true));

            // 0 is GradientDrawable.RECTANGLE, which applies when the attribute is missing or
            // unrecognised.
            int shapeType = 0;
            final String shapeTypeValue = attrs.getAttributeValue(RES_AUTO, "shape");
            if ("oval".equals(shapeTypeValue)) {
                shapeType = GradientDrawable.OVAL;
            } else if ("line".equals(shapeTypeValue)) {
                shapeType = GradientDrawable.LINE;
            } else if ("ring".equals(shapeTypeValue)) {
                shapeType = GradientDrawable.RING;
            }

            boolean dither = attrs.getAttributeBooleanValue(RES_AUTO, "dither", false);

            if (shapeType == GradientDrawable.RING) {
                // -1 marks "no absolute value", and only then is the matching ratio stored,
                // defaulting to 30.0 for the inner radius and 90.0 for the thickness.
                int value = parseDimension(attrs.getAttributeValue(RES_AUTO, "innerRadius"), -1);
                setReflectField(stateClass, "mInnerRadius", state, value);

                if (value == -1) {
                    setReflectField(stateClass, "mInnerRadiusRatio", state, attrs.getAttributeFloatValue(RES_AUTO, "innerRadiusRatio", 30.0f));
                }

                value = parseDimension(attrs.getAttributeValue(RES_AUTO, "thickness"), -1);
                setReflectField(stateClass, "mThickness", state, value);

                if (value == -1) {
                    setReflectField(stateClass, "mThicknessRatio", state, attrs.getAttributeFloatValue(RES_AUTO, "thicknessRatio", 90.0f));
                }

                setReflectField(stateClass, "mUseLevelForShape", state, attrs.getAttributeBooleanValue(RES_AUTO, "useLevel", true));
            }
            drawable.setShape(shapeType);
            drawable.setDither(dither);

            int type;
            int depth = parser.getDepth() + 1;
            while ((type = parser.next()) != XmlPullParser.END_DOCUMENT &&
                    (type != XmlPullParser.END_TAG || parser.getDepth() >= depth)) {
                if (type != XmlPullParser.START_TAG || parser.getDepth() > depth) {
                    continue;
                }

                String name = parser.getName();
                if (name.equals("size")) {
                    // -1 stands for an unset width or height.
                    int width = parseDimension(attrs.getAttributeValue(RES_AUTO, "width"), -1);
                    int height = parseDimension(attrs.getAttributeValue(RES_AUTO, "height"), -1);
                    drawable.setSize(width, height);

                } else if (name.equals("gradient")) {
                    // Missing colours default to 0, fully transparent.
                    int startColor = parseColorValue(attrs.getAttributeValue(RES_AUTO, "startColor"), 0);
                    boolean hasCenterColor;
                    final String centerColorValue = attrs.getAttributeValue(RES_AUTO, "centerColor");
                    // Only a non-empty centerColor leads to a three-stop gradient below; without
                    // it the gradient has two stops.
                    hasCenterColor = !TextUtils.isEmpty(centerColorValue);
                    int centerColor = parseColorValue(centerColorValue, 0);

                    int endColor = parseColorValue(attrs.getAttributeValue(RES_AUTO, "endColor"), 0);
                    int gradientType = GradientDrawable.LINEAR_GRADIENT;
                    final String gradientValue = attrs.getAttributeValue(RES_AUTO, "type");
                    if (!TextUtils.isEmpty(gradientValue)) {
                        if ("radial".equals(gradientValue)) {
                            gradientType = GradientDrawable.RADIAL_GRADIENT;
                        } else if ("sweep".equals(gradientValue)) {
                            gradientType = GradientDrawable.SWEEP_GRADIENT;
                        }
                    }

                    // Accepts a fraction such as 0.3 or a percentage such as "30%", which
                    // parseFloatValue turns into 0.3; the default 0.5 is the middle.
                    float centerX = parseFloatValue(attrs.getAttributeValue(RES_AUTO, "centerX"), 0.5f);
                    setReflectField(stateClass, "mCenterX", state, centerX);

                    float centerY = parseFloatValue(attrs.getAttributeValue(RES_AUTO, "centerY"), 0.5f);
                    setReflectField(stateClass, "mCenterY", state, centerY);

                    setReflectField(stateClass, "mUseLevel", state, attrs.getAttributeBooleanValue(RES_AUTO, "useLevel", false));
                    setReflectField(stateClass, "mGradient", state, gradientType);

                    if (gradientType == GradientDrawable.LINEAR_GRADIENT) {
                        // The float angle is truncated and reduced mod 360, so 405 becomes 45
                        // (BL_TR). 30 fails the multiple-of-45 check and throws. A negative
                        // multiple such as -90 stays -90, matches no case and leaves the
                        // orientation unchanged.
                        int angle = (int) attrs.getAttributeFloatValue(RES_AUTO, "angle", 0);
                        angle %= 360;

                        if (angle % 45 != 0) {
                            throw new XmlPullParserException(attrs.getPositionDescription() +
                                    "<gradient> tag requires 'angle' attribute to " +
                                    "be a multiple of 45");
                        }

                        switch (angle) {
                            case 0:
                                setReflectField(stateClass, "mOrientation", state, GradientDrawable.Orientation.LEFT_RIGHT);
                                break;
                            case 45:
                                setReflectField(stateClass, "mOrientation", state, GradientDrawable.Orientation.BL_TR);
                                break;
                            case 90:
                                setReflectField(stateClass, "mOrientation", state, GradientDrawable.Orientation.BOTTOM_TOP);
                                break;
                            case 135:
                                setReflectField(stateClass, "mOrientation", state, GradientDrawable.Orientation.BR_TL);
                                break;
                            case 180:
                                setReflectField(stateClass, "mOrientation", state, GradientDrawable.Orientation.RIGHT_LEFT);
                                break;
                            case 225:
                                setReflectField(stateClass, "mOrientation", state, GradientDrawable.Orientation.TR_BL);
                                break;
                            case 270:
                                setReflectField(stateClass, "mOrientation", state, GradientDrawable.Orientation.TOP_BOTTOM);
                                break;
                            case 315:
                                setReflectField(stateClass, "mOrientation", state, GradientDrawable.Orientation.TL_BR);
                                break;
                        }
                    } else {
                        // The radius is read as a plain float without unit conversion; a radial
                        // gradient requires it, while a sweep gradient may go without.
                        final String radiusValue = attrs.getAttributeValue(RES_AUTO, "gradientRadius");
                        if (!TextUtils.isEmpty(radiusValue)) {
                            float radius = parseFloatValue(radiusValue, 0);
                            setReflectField(stateClass, "mGradientRadius", state, radius);
                        } else if (gradientType == GradientDrawable.RADIAL_GRADIENT) {
                            throw new XmlPullParserException(attrs.getPositionDescription() +
                                    "<gradient> tag requires 'gradientRadius' " +
                                    "attribute with radial type");
                        }
                    }

                    if (hasCenterColor) {
                        setReflectField(stateClass, "mColors", state, new int[]{startColor, centerColor, endColor});

                        float[] positions = new float[3];
                        positions[0] = 0.0f;
                        // the middle stop is centerX unless it was left at its default
                        if (centerX != 0.5f) {
                            positions[1] = centerX;
                        } else {
                            positions[1] = centerY;
                        }
                        positions[2] = 1f;
                        setReflectField(stateClass, "mPositions", state, positions);

                    } else {
                        setReflectField(stateClass, "mColors", state, new int[]{startColor, endColor});
                    }

                } else if (name.equals("solid")) {
                    int color = parseColorValue(attrs.getAttributeValue(RES_AUTO, "color"), 0);
                    drawable.setColor(color);

                } else if (name.equals("stroke")) {
                    // The dash width is parsed as an integer pixel size, and a dash is applied
                    // only when it is non-zero, e.g. dashWidth="4dp" together with dashGap="2dp".
                    int width = parseDimension(attrs.getAttributeValue(RES_AUTO, "width"), 0);
                    int color = parseColorValue(attrs.getAttributeValue(RES_AUTO, "color"), 0);
                    float dashWidth = parseDimension(attrs.getAttributeValue(RES_AUTO, "dashWidth"), 0);
                    if (dashWidth != 0.0f) {
                        float dashGap = parseDimension(attrs.getAttributeValue(RES_AUTO, "dashGap"), 0);
                        drawable.setStroke(width, color, dashWidth, dashGap);
                    } else {
                        drawable.setStroke(width, color);
                    }

                } else if (name.equals("corners")) {
                    // Each corner defaults to the shared radius. The per-corner array is set only
                    // when some corner differs, in TL, TR, BR, BL order with x and y per corner:
                    // radius 8 with topLeftRadius 16 gives {16,16,8,8,8,8,8,8}.
                    int radius = parseDimension(attrs.getAttributeValue(RES_AUTO, "radius"), 0);
                    drawable.setCornerRadius(radius);

                    int topLeftRadius = parseDimension(attrs.getAttributeValue(RES_AUTO, "topLeftRadius"), radius);
                    int topRightRadius = parseDimension(attrs.getAttributeValue(RES_AUTO, "topRightRadius"), radius);
                    int bottomLeftRadius = parseDimension(attrs.getAttributeValue(RES_AUTO, "bottomLeftRadius"), radius);
                    int bottomRightRadius = parseDimension(attrs.getAttributeValue(RES_AUTO, "bottomRightRadius"), radius);

                    if (topLeftRadius != radius || topRightRadius != radius ||
                            bottomLeftRadius != radius || bottomRightRadius != radius) {
                        drawable.setCornerRadii(new float[]{
                                topLeftRadius, topLeftRadius,
                                topRightRadius, topRightRadius,
                                bottomRightRadius, bottomRightRadius,
                                bottomLeftRadius, bottomLeftRadius
                        });
                    }
                } else if (name.equals("padding")) {
                    // The same Rect is stored on both the drawable and its state, so getPadding
                    // and drawables created from the state report it.
                    Rect padding = new Rect(
                            parseDimension(attrs.getAttributeValue(RES_AUTO, "left"), 0),
                            parseDimension(attrs.getAttributeValue(RES_AUTO, "top"), 0),
                            parseDimension(attrs.getAttributeValue(RES_AUTO, "right"), 0),
                            parseDimension(attrs.getAttributeValue(RES_AUTO, "bottom"), 0));
                    setReflectField(drawableClass, "mPadding", drawable, padding);
                    setReflectField(stateClass, "mPadding", state, padding);
                } else {
                    Log.w("drawable", "Bad element under <shape>: " + name);
                }
            }

            // Recomputes opacity after every colour and shape setting has been applied.
            invokeReflectMethod(stateClass, "computeOpacity", null, state);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return drawable;
    }

    /**
     * Builds a ScaleDrawable around one inner drawable, taken from the drawable attribute or from
     * the last child element. Without any drawable it throws, and the catch returns the drawable
     * with no child or scale settings.
     */
    private ScaleDrawable parseScaleDrawable(XmlPullParser parser, AttributeSet attrs) {
        ScaleDrawable drawable = null;
        try {
            drawable = (ScaleDrawable) newInstanceByName("android.graphics.drawable.ScaleDrawable");
            setVisible(drawable, attrs.getAttributeBooleanValue(RES_AUTO, "visible", true));

            // Both factors accept "50%" (0.5) or a plain fraction, and default to -1 when missing.
            final float scaleWidth = parseFloatValue(attrs.getAttributeValue(RES_AUTO, "scaleWidth"), -1),
                    scaleHeight = parseFloatValue(attrs.getAttributeValue(RES_AUTO, "scaleHeight"), -1);

            int gravity = Gravity.LEFT;
            final String gravityValue = attrs.getAttributeValue(RES_AUTO, "scaleGravity");
            gravity = parseGravity(gravityValue, gravity);

            boolean useIntrinsicSizeAsMinimum = attrs.getAttributeBooleanValue(RES_AUTO, "useIntrinsicSizeAsMinimum", false);

            Drawable dr = resolveDrawableReference(attrs.getAttributeValue(RES_AUTO, "drawable"));

            int type;
            // Here the depth is the <scale> element's own, so the loop ends at its closing tag;
            // each start tag inside it replaces dr, so the last child wins over the attribute.
            int depth = parser.getDepth();
            while ((type = parser.next()) != XmlPullParser.END_DOCUMENT) {
                if (type == XmlPullParser.END_TAG &&
                        parser.getDepth() <= depth) {
                    break;
                }
                if (type != XmlPullParser.START_TAG) {
                    continue;
                }
                dr = parseDrawableElement(parser, attrs);
            }

            if (dr == null) {
                throw new IllegalArgumentException("No drawable specified for <scale>");
            }

            // The state field is named mState from Lollipop MR1 onward and mScaleState before.
            String fieldName = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1 ? "mState" : "mScaleState";
            Object scaleState = getReflectField(drawable.getClass(), drawable, fieldName);
            Class<?> stateClass = scaleState.getClass();

            setReflectField(stateClass, "mScaleWidth", scaleState, scaleWidth);
            setReflectField(stateClass, "mScaleHeight", scaleState, scaleHeight);
            setReflectField(stateClass, "mGravity", scaleState, gravity);

            setReflectField(stateClass, "mUseIntrinsicSizeAsMin", scaleState, useIntrinsicSizeAsMinimum);

            // From Marshmallow on, the public setDrawable installs the child and its callback;
            // earlier versions need the field write and setCallback done by hand.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                drawable.setDrawable(dr);
            } else {
                setReflectField(stateClass, "mDrawable", scaleState, dr);
                dr.setCallback(drawable);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return drawable;
    }

    /**
     * Builds a ClipDrawable around one inner drawable, which the level then clips. The orientation
     * is vertical only for the exact value "vertical", and the gravity defaults to LEFT.
     */
    private ClipDrawable parseClipDrawable(XmlPullParser parser, AttributeSet attrs) {
        ClipDrawable drawable = null;
        try {
            drawable = (ClipDrawable) newInstanceByName("android.graphics.drawable.ClipDrawable");
            setVisible(drawable, attrs.getAttributeBooleanValue(RES_AUTO, "visible", true));
            int orientation = "vertical".equals(attrs.getAttributeValue(RES_AUTO, "clipOrientation")) ? ClipDrawable.VERTICAL : ClipDrawable.HORIZONTAL;

            int gravity = Gravity.LEFT;
            final String gravityValue = attrs.getAttributeValue(RES_AUTO, "gravity");
            gravity = parseGravity(gravityValue, gravity);

            Drawable dr = resolveDrawableReference(attrs.getAttributeValue(RES_AUTO, "drawable"));

            int type;
            // The element's own depth, so the loop stops at </clip>; a later child replaces an
            // earlier one or the attribute.
            int depth = parser.getDepth();
            while ((type = parser.next()) != XmlPullParser.END_DOCUMENT) {
                if (type == XmlPullParser.END_TAG &&
                        parser.getDepth() <= depth) {
                    break;
                }
                if (type != XmlPullParser.START_TAG) {
                    continue;
                }
                dr = parseDrawableElement(parser, attrs);
            }

            if (dr == null) {
                throw new IllegalArgumentException("No drawable specified for <clip>");
            }

            // The state field name changed in Lollipop MR1, as it did for <scale>.
            String fieldName = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1 ? "mState" : "mClipState";
            Object state = getReflectField(drawable.getClass(), drawable, fieldName);
            Class<?> stateClass = state.getClass();

            setReflectField(stateClass, "mOrientation", state, orientation);
            setReflectField(stateClass, "mGravity", state, gravity);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                drawable.setDrawable(dr);
            } else {
                setReflectField(stateClass, "mDrawable", state, dr);
                dr.setCallback(drawable);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return drawable;
    }

    /**
     * Builds a RotateDrawable whose pivots, degree range and child are written straight into its
     * state. A missing child is logged but still stored as null.
     */
    private RotateDrawable parseRotateDrawable(XmlPullParser parser, AttributeSet attrs) {
        RotateDrawable drawable = null;
        try {
            drawable = new RotateDrawable();
            setVisible(drawable, attrs.getAttributeBooleanValue(RES_AUTO, "visible", true));

            boolean pivotXRel = false, pivotYRel = false;
            float pivotX = 0f, pivotY = 0f;

            final String pivotXStr = attrs.getAttributeValue(RES_AUTO, "pivotX");
            // A missing pivot means the centre: relative, 0.5.
            if (TextUtils.isEmpty(pivotXStr)) {
                pivotXRel = true;
                pivotX = 0.5f;
            } else {
                // "25%" gives a relative pivot of 0.25, while "12" gives an absolute pivot of 12
                // pixels.
                pivotXRel = pivotXStr.endsWith("%");
                pivotX = pivotXRel ? parsePercent(pivotXStr) : Float.valueOf(pivotXStr);
            }

            String pivotYStr = attrs.getAttributeValue(RES_AUTO, "pivotY");
            if (TextUtils.isEmpty(pivotYStr)) {
                pivotYRel = true;
                pivotY = 0.5f;
            } else {
                pivotYRel = pivotYStr.endsWith("%");
                pivotY = pivotYRel ? parsePercent(pivotYStr) : Float.valueOf(pivotYStr);
            }

            // The rotation defaults to a full turn from 0 to 360 degrees.
            final float fromDegrees = attrs.getAttributeFloatValue(RES_AUTO, "fromDegrees", 0.0f),
                fromToDegrees = attrs.getAttributeFloatValue(RES_AUTO, "toDegrees", 360.0f);

            Drawable dr = resolveDrawableReference(attrs.getAttributeValue(RES_AUTO, "drawable"));

            int type;
            int depth = parser.getDepth();
            while ((type = parser.next()) != XmlPullParser.END_DOCUMENT) {
                if (type == XmlPullParser.END_TAG &&
                        parser.getDepth() <= depth) {
                    break;
                }
                if (type != XmlPullParser.START_TAG) {
                    continue;
                }
                dr = parseDrawableElement(parser, attrs);
                if (dr == null) {
                    Log.w("drawable", "Bad element under <rotate>: " + parser.getName());
                }
            }

            if (dr == null) {
                Log.w("drawable", "No drawable specified for <rotate>");
            }

            Object state = getReflectField(drawable.getClass(), drawable, "mState");
            Class<?> stateClass = state.getClass();

            setReflectField(stateClass, "mDrawable", state, dr);
            setReflectField(stateClass, "mPivotXRel", state, pivotXRel);
            setReflectField(stateClass, "mPivotX", state, pivotX);
            setReflectField(stateClass, "mPivotYRel", state, pivotYRel);
            setReflectField(stateClass, "mPivotY", state, pivotY);
            setReflectField(stateClass, "mFromDegrees", state, fromDegrees);
            // The current angle starts at fromDegrees, so the drawable shows the start angle until
            // its level changes.
            setReflectField(stateClass, "mCurrentDegrees", state, fromDegrees);
            setReflectField(stateClass, "mToDegrees", state, fromToDegrees);

            if (dr != null) dr.setCallback(drawable);

        } catch (Exception e) {
            e.printStackTrace();
        }

        return drawable;
    }

    /**
     * Builds the hidden AnimatedRotateDrawable class by name and fills its state. Unlike <rotate>,
     * pivotX and pivotY have no default: a missing one makes endsWith throw, and the catch returns
     * the drawable without the later settings.
     */
    private Drawable parseAnimatedRotateDrawable(XmlPullParser parser, AttributeSet attrs) {
        Drawable drawable = null;
        try {
            drawable = (Drawable) newInstanceByName("android.graphics.drawable.AnimatedRotateDrawable");
            setVisible(drawable, attrs.getAttributeBooleanValue(RES_AUTO, "visible", true));

            boolean pivotXRel = false, pivotYRel = false;
            float pivotX = 0f, pivotY = 0f;

            final String pivotXStr = attrs.getAttributeValue(RES_AUTO, "pivotX");
            pivotXRel = pivotXStr.endsWith("%");
            pivotX = pivotXRel ? parsePercent(pivotXStr) : Float.valueOf(pivotXStr);

            String pivotYStr = attrs.getAttributeValue(RES_AUTO, "pivotY");
            pivotYRel = pivotYStr.endsWith("%");
            pivotY = pivotYRel ? parsePercent(pivotYStr) : Float.valueOf(pivotYStr);

            int framesCount = attrs.getAttributeIntValue(RES_AUTO, "framesCount", 12);
            int frameDuration = attrs.getAttributeIntValue(RES_AUTO, "frameDuration", 150);

            Class<?> drawableClass = drawable.getClass();
            Object state = getReflectField(drawableClass, drawable, "mState");
            Class<?> stateClass = state.getClass();

            setReflectField(stateClass, "mFramesCount", state, framesCount);
            // The per-frame step is one turn divided by the frame count, e.g. 12 frames give 30
            // degrees; this is float division, so a count of 0 gives Infinity rather than an
            // exception.
            setReflectField(drawableClass, "mIncrement", drawable, 360.0f / framesCount);
            setReflectField(stateClass, "mFrameDuration", state, frameDuration);

            Drawable dr = resolveDrawableReference(attrs.getAttributeValue(RES_AUTO, "drawable"));

            int type;
            int depth = parser.getDepth();
            while ((type = parser.next()) != XmlPullParser.END_DOCUMENT) {
                if (type == XmlPullParser.END_TAG &&
                        parser.getDepth() <= depth) {
                    break;
                }
                if (type != XmlPullParser.START_TAG) {
                    continue;
                }
                dr = parseDrawableElement(parser, attrs);
                if (dr == null) {
                    Log.w("drawable", "Bad element under <animated-rotate>: " + parser.getName());
                }
            }

            if (dr == null) {
                Log.w("drawable", "No drawable specified for <animated-rotate>");
            }

            setReflectField(stateClass, "mDrawable", state, dr);
            setReflectField(stateClass, "mPivotXRel", state, pivotXRel);
            setReflectField(stateClass, "mPivotX", state, pivotX);
            setReflectField(stateClass, "mPivotYRel", state, pivotYRel);
            setReflectField(stateClass, "mPivotY", state, pivotY);

            // init() is called after the state fields are set, so it works from the pivot and
            // frame values written above.
            invokeReflectMethod(drawableClass, "init", null, drawable);

            if (dr != null) {
                // The cast is needed because the variable is typed as plain Drawable while the
                // hidden class is its own callback.
                dr.setCallback((Drawable.Callback) drawable);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return drawable;
    }

    /**
     * Builds an AnimationDrawable whose frames are the direct <item> children in document order,
     * each needing a non-negative duration and a drawable from its attribute or a child element.
     */
    private AnimationDrawable parseAnimationListDrawable(XmlPullParser parser, AttributeSet attrs) {
        AnimationDrawable drawable = null;
        try {
            drawable = new AnimationDrawable();
            setVisible(drawable, attrs.getAttributeBooleanValue(RES_AUTO, "visible", true));

            //mAnimationState
            Class<?> drawableClass = drawable.getClass();
            Object state = getReflectField(drawableClass, drawable, "mAnimationState");
            Class<?> stateClass = state.getClass();

            //setVariablePadding
            invokeReflectMethod(stateClass.getSuperclass(), "setVariablePadding", new Class[]{boolean.class}, state, attrs.getAttributeBooleanValue(RES_AUTO, "variablePadding", false));

            // oneshot="true" plays the frames once instead of looping.
            drawable.setOneShot(attrs.getAttributeBooleanValue(RES_AUTO, "oneshot", false));

            int type;
            int depth = parser.getDepth() + 1;
            while ((type = parser.next()) != XmlPullParser.END_DOCUMENT &&
                    (type != XmlPullParser.END_TAG || parser.getDepth() >= depth)) {
                if (type != XmlPullParser.START_TAG) {
                    continue;
                }
                if (parser.getDepth() > depth) {
                    continue;
                }
                if (parser.getName().equals("item")) {
                    int duration = attrs.getAttributeIntValue(RES_AUTO, "duration", -1);
                    if (duration < 0) {
                        throw new XmlPullParserException(
                                parser.getPositionDescription() +
                                        ": <item> tag requires a 'duration' attribute");
                    }

                    Drawable dr = resolveDrawableReference(attrs.getAttributeValue(RES_AUTO, "drawable"));
                    if (dr == null) {
                        do {
                            type = parser.next();
                        } while (type == XmlPullParser.TEXT);
                        if (type != XmlPullParser.START_TAG) {
                            throw new XmlPullParserException(
                                    parser.getPositionDescription() +
                                            ": <item> tag requires a 'drawable' attribute or " +
                                            "child tag defining a drawable");
                        }
                        dr = parseDrawableElement(parser, attrs);
                    }

                    invokeReflectMethod(stateClass, "addFrame", new Class[]{Drawable.class, int.class}, state, dr, duration);

                    if (dr != null) {
                        dr.setCallback(drawable);
                    }
                }
            }

            // Shows frame 0 without starting the animation; starting it is left to the caller.
            invokeReflectMethod(drawableClass,"setFrame",new Class[]{int.class, boolean.class, boolean.class}, drawable, 0, true, false);

        } catch (Exception e) {
            e.printStackTrace();
        }

        return drawable;
    }

    /**
     * Builds an InsetDrawable around one drawable, with each inset converted to pixels and 0 when
     * missing. A missing child is logged and stored as null.
     */
    private InsetDrawable parseInsetDrawable(XmlPullParser parser, AttributeSet attrs) {
        InsetDrawable drawable = null;
        try {
            drawable = (InsetDrawable) newInstanceByName("android.graphics.drawable.InsetDrawable");
            setVisible(drawable, attrs.getAttributeBooleanValue(RES_AUTO, "visible", true));

            int insetLeft = parseDimension(attrs.getAttributeValue(RES_AUTO, "insetLeft"), 0);
            int insetTop = parseDimension(attrs.getAttributeValue(RES_AUTO, "insetTop"), 0);
            int insetRight = parseDimension(attrs.getAttributeValue(RES_AUTO, "insetRight"), 0);
            int insetBottom = parseDimension(attrs.getAttributeValue(RES_AUTO, "insetBottom"), 0);

            Drawable dr = resolveDrawableReference(attrs.getAttributeValue(RES_AUTO, "drawable"));
            // With no drawable attribute the next non-text event must be a child start tag;
            // anything else throws, and the catch returns the drawable without its state filled.
            if (dr == null) {
                int type;
                do {
                    type = parser.next();
                } while (type == XmlPullParser.TEXT);
                if (type != XmlPullParser.START_TAG) {
                    throw new XmlPullParserException(
                            parser.getPositionDescription() +
                                    ": <inset> tag requires a 'drawable' attribute or " +
                                    "child tag defining a drawable");
                }
                dr = parseDrawableElement(parser, attrs);
            }
            if (dr == null) {
                Log.w("drawable", "No drawable specified for <inset>");
            }

            Object state = getReflectField(drawable.getClass(), drawable, "mInsetState");
            Class<?> stateClass = state.getClass();

            setReflectField(stateClass, "mDrawable", state, dr);
            setReflectField(stateClass, "mInsetLeft", state, insetLeft);
            setReflectField(stateClass, "mInsetRight", state, insetRight);
            setReflectField(stateClass, "mInsetTop", state, insetTop);
            setReflectField(stateClass, "mInsetBottom", state, insetBottom);

            if (dr != null) dr.setCallback(drawable);

        } catch (Exception e) {
            e.printStackTrace();
        }

        return drawable;
    }

    private BitmapDrawable parseBitmapDrawable(XmlPullParser parser, AttributeSet attrs) {
        BitmapDrawable drawable = null;
        try {
            drawable = new BitmapDrawable(resources, (Bitmap) null);
            setVisible(drawable, attrs.getAttributeBooleanValue(RES_AUTO, "visible", true));

            String drawableName = null;
            boolean isSystem = false;
            String srcValue = attrs.getAttributeValue(RES_AUTO, "src");
            if (!TextUtils.isEmpty(srcValue)) {
                // Only the two prefixes are accepted: "@drawable/bg" gives "bg" and
                // "@android:drawable/x" gives "x"; any other form leaves the name empty and throws
                // below.
                if (srcValue.startsWith("@drawable/")) {
                    drawableName = srcValue.substring(10);
                } else if (srcValue.startsWith("@android:drawable/")) {
                    drawableName = srcValue.substring(18);
                    isSystem = true;
                }
            }
            Bitmap bitmap = null;
            if (TextUtils.isEmpty(drawableName)) {
                throw new XmlPullParserException(
                        parser.getPositionDescription() +
                                ": <bitmap> requires a valid src attribute");
            }
            if (isSystem) {
                bitmap = BitmapFactory.decodeResource(resources, resources.getIdentifier(drawableName, "drawable", "android"));
            } else {
                int hashKey = drawableName.hashCode();
                // A name that the theme does not list makes drawableFiles.get return null, giving
                // a path ending in "null" whose open fails, so bitmap stays null and the check
                // below throws.
                String filePath = themeInfo.getResourceDir() + "drawable" + File.separator + drawableFiles.get(drawableName);
                bitmap = loadBitmap(filePath, hashKey);
            }
            if (bitmap == null) {
                throw new XmlPullParserException(
                        parser.getPositionDescription() +
                                ": <bitmap> requires a valid src attribute");
            }

            Class<?> drawableClass = drawable.getClass();
            Object state = getReflectField(drawableClass, drawable, "mBitmapState");
            Class<?> stateClass = state.getClass();
            // The bitmap is written to the state and also passed to setBitmap, so the drawable's
            // own fields and its state agree.
            setReflectField(stateClass, "mBitmap", state, bitmap);
            invokeReflectMethod(drawableClass, "setBitmap", new Class[]{Bitmap.class}, drawable, bitmap);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                // Mipmapping defaults to whatever the decoded bitmap already has.
                drawable.setMipMap(attrs.getAttributeBooleanValue(RES_AUTO, "mipMap", bitmap.hasMipMap()));
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                drawable.setAutoMirrored(attrs.getAttributeBooleanValue(RES_AUTO, "autoMirrored", false));
            }

            // Each flag defaults to the paint's current setting, so a missing attribute leaves it
            // unchanged.
            Paint paint = (Paint) getReflectField(stateClass, state, "mPaint");
            paint.setAntiAlias(attrs.getAttributeBooleanValue(RES_AUTO, "antialias", paint.isAntiAlias()));
            paint.setFilterBitmap(attrs.getAttributeBooleanValue(RES_AUTO, "filter", paint.isFilterBitmap()));
            paint.setDither(attrs.getAttributeBooleanValue(RES_AUTO, "dither", paint.isDither()));
            final String gravityValue = attrs.getAttributeValue(RES_AUTO, "gravity");
            // Missing or unrecognised gravity values use FILL, which stretches the bitmap over the
            // bounds.
            int gravity = gravityValue != null ? parseGravity(gravityValue, Gravity.FILL)
                    : Gravity.FILL;
            drawable.setGravity(gravity);
            final String tileModeValue = attrs.getAttributeValue(RES_AUTO, "tileMode");
            final int tileMode;
            // The ordinals follow Shader.TileMode's declaration order (CLAMP 0, REPEAT 1, MIRROR
            // 2), which the switch below maps back; -1 means no tiling.
            if ("clamp".equals(tileModeValue)) {
                tileMode = Shader.TileMode.CLAMP.ordinal();
            } else if ("repeat".equals(tileModeValue)) {
                tileMode = Shader.TileMode.REPEAT.ordinal();
            } else if ("mirror".equals(tileModeValue)) {
                tileMode = Shader.TileMode.MIRROR.ordinal();
            } else {
                tileMode = -1;
            }
            if (tileMode != -1) {
                switch (tileMode) {
                    case 0:
                        drawable.setTileModeXY(Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
                        break;
                    case 1:
                        drawable.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
                        break;
                    case 2:
                        drawable.setTileModeXY(Shader.TileMode.MIRROR, Shader.TileMode.MIRROR);
                        break;
                }
            }

            // Lollipop and Lollipop MR1 rebuild local fields with initializeWithState, while
            // Marshmallow and later use updateLocalState; without this the drawable keeps values
            // derived from its empty constructor.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                invokeReflectMethod(drawableClass, "initializeWithState", new Class[]{stateClass,Resources.class}, drawable, state, resources);
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                invokeReflectMethod(drawableClass, "updateLocalState", new Class[]{Resources.class}, drawable, resources);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return drawable;
    }

    /**
     * Builds a NinePatchDrawable from a <nine-patch> source that must carry nine-patch data. It
     * decodes the image, fills the drawable's NinePatchState through reflection in a way that
     * depends on the API level, and applies tint, alpha and density.
     */
    private NinePatchDrawable parseNinePatchDrawable(XmlPullParser parser, AttributeSet attrs) {
        NinePatchDrawable drawable = null;
        try {
            drawable = (NinePatchDrawable) newInstanceByName("android.graphics.drawable.NinePatchDrawable");
            setVisible(drawable, attrs.getAttributeBooleanValue(RES_AUTO, "visible", true));

            String src = attrs.getAttributeValue(RES_AUTO, "src");
            String drawableName = null;
            boolean isSystem = false;
            if (!TextUtils.isEmpty(src)) {
                if (src.startsWith("@drawable/")) {
                    drawableName = src.substring(10);
                } else if (src.startsWith("@android:drawable/")) {
                    drawableName = src.substring(18);
                    isSystem = true;
                }
            }
            if (TextUtils.isEmpty(drawableName)) {
                throw new XmlPullParserException(
                        parser.getPositionDescription() +
                                ": <bitmap> requires a valid src attribute");
            }

            Rect padding = new Rect();
            Bitmap bitmap = null;
            TypedValue value = new TypedValue();
            int densityDpi = resources.getDisplayMetrics().densityDpi;
            // System images are opened as raw resources so that their nine-patch chunk and padding
            // survive the decode, using the same 480 dpi source density as theme files.
            if (isSystem) {
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inDensity = 480;
                options.inTargetDensity = densityDpi;
                options.inScaled = true;
                InputStream stream = null;
                try {
                    stream = resources.openRawResource(resources.getIdentifier(drawableName, "drawable", "android"), value);
                    bitmap = BitmapFactory.decodeResourceStream(resources, value, stream, padding, options);
                } finally {
                    StreamUtils.closeQuietly(stream);
                }
            } else {
                String filePath = themeInfo.getResourceDir() + "drawable" + File.separator + drawableFiles.get(drawableName);
                bitmap = decodeNinePatchBitmap(filePath, padding);
            }

            if (bitmap == null) {
                throw new XmlPullParserException(
                        parser.getPositionDescription() +
                                ": <nine-patch> requires a valid src attribute");
            } else if (bitmap.getNinePatchChunk() == null) {
                throw new XmlPullParserException(
                        parser.getPositionDescription() +
                                ": <nine-patch> requires a valid 9-patch source image");
            }

            NinePatch ninePatch = new NinePatch(bitmap, bitmap.getNinePatchChunk(), "XML 9-patch");

            Class<?> drawableClass = drawable.getClass();
            String preString = drawableClass.getName();
            // The nested state class is looked up by name from the drawable's own class name.
            Class<?> stateClass = HttpInstrumentation.forName(preString + "$NinePatchState");

            Object mNinePatchState = null;
            // Before Lollipop a new state is built from its (NinePatch, Rect) constructor; from
            // Lollipop on the existing state is changed in place.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                Constructor<?> constructor = stateClass.getDeclaredConstructor(NinePatch.class, Rect.class);
                constructor.setAccessible(true);
                mNinePatchState = constructor.newInstance(ninePatch, padding);
            } else {
                mNinePatchState = getReflectField(drawableClass,drawable,"mNinePatchState");
                setReflectField(stateClass, "mNinePatch",mNinePatchState,ninePatch);
                setReflectField(stateClass, "mPadding",mNinePatchState,padding);
            }

            setReflectField(stateClass, "mDither",mNinePatchState,attrs.getAttributeBooleanValue(RES_AUTO, "dither", false));

            // From Jelly Bean on the state carries optical insets; below Lollipop the Rect stays
            // empty, so they are all zero, and from Lollipop on they are read from the bitmap.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                Rect rect = new Rect();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    invokeReflectMethod(Bitmap.class, "getOpticalInsets",new Class[]{Rect.class},bitmap,rect);
                }
                Class<?> insertClass = HttpInstrumentation.forName("android.graphics.Insets");
                Object objInsert = invokeReflectMethod(insertClass,"of",new Class[]{Rect.class},null,rect);
                setReflectField(stateClass, "mOpticalInsets",mNinePatchState,objInsert);
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                setReflectField(stateClass, "mAutoMirrored",mNinePatchState,attrs.getAttributeBooleanValue(RES_AUTO, "autoMirrored", false));
            }
            // Below Lollipop, setNinePatchState installs the new state and the resources together;
            // the else branch covers everything newer, which needs each piece applied separately.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                invokeReflectMethod(drawableClass,"setNinePatchState",new Class[]{stateClass,Resources.class},drawable,mNinePatchState,resources);
            } else {
                setReflectField(stateClass, "mBaseAlpha",mNinePatchState,attrs.getAttributeFloatValue(RES_AUTO, "alpha", 1.0f));

                // The integer codes are mapped by parseTintMode; any code it does not list becomes
                // SRC_IN.
                final int tintInt = attrs.getAttributeIntValue(RES_AUTO, "tintMode", -1);
                if (tintInt != -1) {
                    setReflectField(stateClass, "mTintMode",mNinePatchState,parseTintMode(tintInt, PorterDuff.Mode.SRC_IN));
                }

                // A missing tint attribute reaches parseColorStateList as null, which yields null,
                // so no tint is stored.
                final ColorStateList tintList = parseColorStateList(attrs.getAttributeValue(RES_AUTO, "tint"));
                if (tintList != null) {
                    setReflectField(stateClass, "mTint",mNinePatchState,tintList);
                }

                drawable.setTargetDensity(resources.getDisplayMetrics().densityDpi);

                setReflectField(drawableClass, "mPadding",drawable,padding);

                Object mTintFilter = getReflectField(drawableClass,drawable,"mTintFilter");
                // updateTintFilter is declared on Drawable, the superclass; its result replaces
                // the drawable's tint filter so that the tint read above takes effect.
                Object val = invokeReflectMethod(drawableClass.getSuperclass(), "updateTintFilter",
                        new Class[]{PorterDuffColorFilter.class,ColorStateList.class,PorterDuff.Mode.class},
                        drawable, mTintFilter, tintList, (PorterDuff.Mode) getReflectField(stateClass, mNinePatchState, "mTintMode"));
                setReflectField(drawableClass, "mTintFilter",drawable,val);

                invokeReflectMethod(drawableClass,"setNinePatch",new Class[]{NinePatch.class},drawable,ninePatch);
            }
            setReflectField(stateClass, "mTargetDensity",mNinePatchState,densityDpi);

        } catch (Exception e) {
            e.printStackTrace();
        }

        return drawable;
    }

    /**
     * Maps the tintMode attribute's integer values to blend modes, e.g. 5 gives SRC_IN; an
     * unlisted value such as 7 returns defaultMode.
     */
    private PorterDuff.Mode parseTintMode(int value, PorterDuff.Mode defaultMode) {
        switch (value) {
            case 3: return PorterDuff.Mode.SRC_OVER;
            case 5: return PorterDuff.Mode.SRC_IN;
            case 9: return PorterDuff.Mode.SRC_ATOP;
            case 14: return PorterDuff.Mode.MULTIPLY;
            case 15: return PorterDuff.Mode.SCREEN;
            case 16: return PorterDuff.Mode.ADD;
            default: return defaultMode;
        }
    }

    private Drawable resolveDrawableReference(String str) {
        Drawable drawable = null;
        try {
            if (str != null) {
                if (str.startsWith("@drawable/")) {
                    str = str.substring(10);
                    drawable = resolveDrawable(new ResourceKey(str, "drawable"));
                    if (drawable == null) {
                        // The app's package name is taken from one of its own resource ids so that
                        // getIdentifier searches the app's resources rather than the system's.
                        drawable = resources.getDrawable(resources.getIdentifier(str, "drawable", context.getResources().getResourcePackageName(R.id.actionBtn)));
                    }
                } else if (str.startsWith("@color/")) {
                    str = str.substring(7);
                    drawable = resolveDrawable(new ResourceKey(str, "color"));
                    if (drawable == null) {
                        drawable = new ColorDrawable(resources.getColor(resources.getIdentifier(str, "color", context.getResources().getResourcePackageName(R.id.actionBtn))));
                    }
                } else if (str.startsWith("@android:drawable/")) {
                    str = str.substring(18);
                    drawable = resources.getDrawable(resources.getIdentifier(str, "drawable", "android"));
                } else if (str.startsWith("@android:color/")) {
                    str = str.substring(15);
                    drawable = new ColorDrawable(resources.getColor(resources.getIdentifier(str, "color", "android")));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return drawable;
    }

    /**
     * Writes Drawable's mVisible field directly, which sets visibility without the
     * visibility-change handling that setVisible(boolean, boolean) performs.
     */
    private void setVisible(Drawable drawable, boolean visible) {
        try {
            final Field field = HttpInstrumentation.forName("android.graphics.drawable.Drawable").getDeclaredField("mVisible");
            field.setAccessible(true);
            field.setBoolean(drawable, visible);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Builds a ColorStateList from a <selector> root. Each direct <item> gives one entry: its
     * state attributes become a signed state set and its other attribute is the colour. The arrays
     * start at 20 slots, grow as needed and are trimmed to the item count at the end.
     */
    private ColorStateList parseColorStateListXml(XmlPullParser parser, AttributeSet attrs)
            throws IOException, XmlPullParserException {
        int type;
        while ((type = parser.next()) != XmlPullParser.START_TAG
                && type != XmlPullParser.END_DOCUMENT) {
            // Seek parser to start tag.
        }

        if (type != XmlPullParser.START_TAG) {
            throw new XmlPullParserException("No start tag found");
        }
        final String name = parser.getName();
        if (!name.equals("selector")) {
            throw new XmlPullParserException(
                    parser.getPositionDescription() + ": invalid drawable tag " + name);
        }

        // Depth of the selector's direct children; deeper elements are ignored.
        int N = parser.getDepth() + 1;

        int[][] stateSpecs = new int[20][];
        int[] colors = new int[stateSpecs.length];
        int listSize = 0;

        while ((type = parser.next()) != XmlPullParser.END_DOCUMENT
                && ((type != XmlPullParser.END_TAG) || (parser.getDepth() >= N))) {

            if (type != XmlPullParser.START_TAG || parser.getDepth() > N || !parser.getName().equals("item")) {
                continue;
            }

            int numAttrs = attrs.getAttributeCount();
            int[] states = new int[numAttrs];
            // Starting colour used only as the default for parseColorValue; an item with no colour
            // attribute is rejected below instead of using it.
            int colorAttr = 0xffff0000;
            int i = 0;

            boolean haveColor = false;

            // Each non-state attribute is parsed as a colour, e.g. state_pressed="true" with
            // color="#123" gives states {state_pressed} and the colour parsed from "#112233".
            for (int j = 0; j < numAttrs; j++) {
                final int stateResId = parseStateAttribute(attrs.getAttributeName(j));
                if (stateResId == 0) {
                    colorAttr = parseColorValue(attrs.getAttributeValue(j), colorAttr);
                    haveColor = true;
                } else {
                    states[i++] = attrs.getAttributeBooleanValue(j, false) ? stateResId : -stateResId;
                }
            }
            states = StateSet.trimStateSet(states, i);

            if (!haveColor) {
                throw new XmlPullParserException(parser.getPositionDescription()
                        + ": <item> tag requires a 'android:color' attribute.");
            }

            // The arrays grow before they become full: with 19 entries, listSize + 1 is 20, which
            // reaches the initial capacity, so both arrays are copied into arrays of
            // ThemeArrayUtils.growSize(20).
            if (listSize + 1 >= stateSpecs.length) {
                final int newSize = com.netease.cloudmusic.theme.core.ThemeArrayUtils.growSize(listSize + 1);
                final int[] newColors = new int[newSize];
                System.arraycopy(colors, 0, newColors, 0, listSize);
                final int[][] newStateSpecs = new int[newSize][];
                System.arraycopy(stateSpecs, 0, newStateSpecs, 0, listSize);
                stateSpecs = newStateSpecs;
                colors = newColors;
            }

            colors[listSize] = colorAttr;
            stateSpecs[listSize] = states;
            listSize++;
        }

        // Copies just the filled entries, so the ColorStateList gets arrays exactly as long as the
        // item count.
        int[] colorArray = new int[listSize];
        int[][] stateSpecArray = new int[listSize][];
        System.arraycopy(colors, 0, colorArray, 0, listSize);
        System.arraycopy(stateSpecs, 0, stateSpecArray, 0, listSize);
        return new ColorStateList(stateSpecArray, colorArray);
    }

    private ColorStateList parseColorStateList(String str) {
        ColorStateList colorStateList = null;
        try {
            if (str.startsWith("#")) {
                colorStateList = ColorStateList.valueOf(parseHexColor(str));
            } else if (str.startsWith("@color/")) {
                str = str.substring(7);
                colorStateList =
                        resolveColorStateList(new ResourceKey(str, "color"));
                if (colorStateList == null) {
                    colorStateList = resources.getColorStateList(resources.getIdentifier(str, "color", context.getResources().getResourcePackageName(R.id.actionBtn)));
                }
            } else if (str.startsWith("@android:color/")) {
                str = str.substring(15);
                colorStateList = resources.getColorStateList(resources.getIdentifier(str, "color", "android"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return colorStateList;
    }

    /**
     * Returns defColor for anything it does not understand. A null string makes startsWith throw,
     * which the catch turns into defColor, so a missing attribute means "use the default".
     */
    private int parseColorValue(String str, final int defColor) {
        int color = defColor;
        try {
            if (str.startsWith("@color/")) {
                str = str.substring(7);
                Integer inTheme = colorValues.get(str);
                // The theme's colors.xml value wins; otherwise the app's colour resource of that
                // name is used, and an unknown name throws into the catch, leaving defColor.
                color = inTheme != null ? inTheme : resources.getColor(resources.getIdentifier(str, "color", context.getResources().getResourcePackageName(R.id.actionBtn)));
            } else if (str.startsWith("#")) {
                color = parseHexColor(str);
            } else if (str.startsWith("@android:color/")) {
                str = str.substring(15);
                color = resources.getColor(resources.getIdentifier(str, "color", "android"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return color;
    }

    /**
     * Expands the short #RGB form by doubling each digit, e.g. "#1a2" becomes "#11aa22"; every
     * other form goes to Color.parseColor unchanged, which throws IllegalArgumentException for
     * anything but #RRGGBB and #AARRGGBB.
     */
    private int parseHexColor(String colorString) {
        int length = colorString.length();
        if (colorString.startsWith("#") && length == 4) {
            StringBuilder builder = new StringBuilder("#");
            for (int i = 1; i < length; i++) {
                char c = colorString.charAt(i);
                builder.append(c).append(c);
            }
            colorString = builder.toString();
        }
        return Color.parseColor(colorString);
    }

    private int parseDimension(String str, final int defVal) {
        int value = defVal;
        try {
            if (!TextUtils.isEmpty(str)) {
                if (str.startsWith("@dimen/")) {
                    str = str.substring(7);
                    Integer dimens = dimenValues.get(str);
                    value = dimens != null ? dimens : resources.getDimensionPixelSize(resources.getIdentifier(str, "dimen", context.getResources().getResourcePackageName(R.id.actionBtn)));
                } else if (str.startsWith("@android:dimen/")) {
                    str = str.substring(15);
                    value = resources.getDimensionPixelSize(resources.getIdentifier(str, "dimen", "android"));
                } else {
                    value = convertDimensionUnit(str);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return value;
    }

    /**
     * Strips the unit suffix, converts with the display metrics and rounds by adding 0.5 before
     * truncating: "16dp" at density 3.0 gives 48, and 10.4px gives 10. A value with no recognised
     * suffix leaves the number empty, so parseFloat throws to the caller.
     */
    private int convertDimensionUnit(String val) {
        int type = -1;
        String numberVal = "";
        if (val.endsWith("px")) {
            numberVal = val.substring(0, val.length() - 2);
            type = TypedValue.COMPLEX_UNIT_PX;
        } else if (val.endsWith("dp")) {
            numberVal = val.substring(0, val.length() - 2);
            type = TypedValue.COMPLEX_UNIT_DIP;
        } else if (val.endsWith("dip")) {
            numberVal = val.substring(0, val.length() - 3);
            type = TypedValue.COMPLEX_UNIT_DIP;
        } else if (val.endsWith("sp")) {
            numberVal = val.substring(0, val.length() - 2);
            type = TypedValue.COMPLEX_UNIT_SP;
        } else if (val.endsWith("pt")) {
            numberVal = val.substring(0, val.length() - 2);
            type = TypedValue.COMPLEX_UNIT_PT;
        } else if (val.endsWith("in")) {
            numberVal = val.substring(0, val.length() - 2);
            type = TypedValue.COMPLEX_UNIT_IN;
        } else if (val.endsWith("mm")) {
            numberVal = val.substring(0, val.length() - 2);
            type = TypedValue.COMPLEX_UNIT_MM;
        }
        // The cast truncates toward zero, so for negative values the 0.5 shifts rather than
        // rounds: -2.7 becomes -2.2 and then -2.
        return (int) (TypedValue.applyDimension(type, Float.parseFloat(numberVal), resources.getDisplayMetrics()) + 0.5);
    }

    /**
     * Accepts a plain float or a percentage; null, empty or unparsable input returns defaultValue,
     * and a parse error is logged.
     */
    private float parseFloatValue(String str, float defaultValue) {
        float value = defaultValue;
        try {
            if (!TextUtils.isEmpty(str)) {
                if (str.endsWith("%")) {
                    value = parsePercent(str);
                } else {
                    value = Float.valueOf(str);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return value;
    }

    private float parsePercent(String str) {
        // Drops the trailing '%' and divides by 100: "25%" gives 0.25.
        return Float.valueOf(str.substring(0, str.length() - 1)) / 100;
    }

    /**
     * Recognises one keyword at a time; a combined value such as "center|top" matches none and
     * returns defaultValue.
     */
    private int parseGravity(String s, int defaultValue) {
        if (!TextUtils.isEmpty(s)) {
            if ("top".equals(s)) {
                return Gravity.TOP;
            } else if ("bottom".equals(s)) {
                return Gravity.BOTTOM;
            } else if ("left".equals(s)) {
                return Gravity.LEFT;
            } else if ("right".equals(s)) {
                return Gravity.RIGHT;
            } else if ("center_vertical".equals(s)) {
                return Gravity.CENTER_VERTICAL;
            } else if ("fill_vertical".equals(s)) {
                return Gravity.FILL_VERTICAL;
            } else if ("center_horizontal".equals(s)) {
                return Gravity.CENTER_HORIZONTAL;
            } else if ("fill_horizontal".equals(s)) {
                return Gravity.FILL_HORIZONTAL;
            } else if ("center".equals(s)) {
                return Gravity.CENTER;
            } else if ("fill".equals(s)) {
                return Gravity.FILL;
            } else if ("clip_vertical".equals(s)) {
                return Gravity.CLIP_VERTICAL;
            } else if ("clip_horizontal".equals(s)) {
                return Gravity.CLIP_HORIZONTAL;
            } else if ("start".equals(s)) {
                return Gravity.START;
            } else if ("end".equals(s)) {
                return Gravity.END;
            }
        }
        return defaultValue;
    }

    private int parseAndroidId(String str) {
        int id = -1;
        if (!TextUtils.isEmpty(str) && str.startsWith("@android:id/")) {
            str = str.substring(12);
            if ("addToDictionary".equals(str)) {
                id = android.R.id.addToDictionary;
            } else if ("background".equals(str)) {
                id = android.R.id.background;
            } else if ("button1".equals(str)) {
                id = android.R.id.button1;
            } else if ("button2".equals(str)) {
                id = android.R.id.button2;
            } else if ("button3".equals(str)) {
                id = android.R.id.button3;
            } else if ("candidatesArea".equals(str)) {
                id = android.R.id.candidatesArea;
            } else if ("checkbox".equals(str)) {
                id = android.R.id.checkbox;
            } else if ("closeButton".equals(str)) {
                id = android.R.id.closeButton;
            } else if ("content".equals(str)) {
                id = android.R.id.content;
            } else if ("copy".equals(str)) {
                id = android.R.id.copy;
            } else if ("copyUrl".equals(str)) {
                id = android.R.id.copyUrl;
            } else if ("custom".equals(str)) {
                id = android.R.id.custom;
            } else if ("cut".equals(str)) {
                id = android.R.id.cut;
            } else if ("edit".equals(str)) {
                id = android.R.id.edit;
            } else if ("empty".equals(str)) {
                id = android.R.id.empty;
            } else if ("extractArea".equals(str)) {
                id = android.R.id.extractArea;
            } else if ("hint".equals(str)) {
                id = android.R.id.hint;
            } else if ("home".equals(str)) {
                id = android.R.id.home;
            } else if ("icon".equals(str)) {
                id = android.R.id.icon;
            } else if ("icon1".equals(str)) {
                id = android.R.id.icon1;
            } else if ("icon2".equals(str)) {
                id = android.R.id.icon2;
            } else if ("input".equals(str)) {
                id = android.R.id.input;
            } else if ("inputArea".equals(str)) {
                id = android.R.id.inputArea;
            } else if ("keyboardView".equals(str)) {
                id = android.R.id.keyboardView;
            } else if ("list".equals(str)) {
                id = android.R.id.list;
            } else if ("message".equals(str)) {
                id = android.R.id.message;
            } else if ("paste".equals(str)) {
                id = android.R.id.paste;
            } else if ("primary".equals(str)) {
                id = android.R.id.primary;
            } else if ("progress".equals(str)) {
                id = android.R.id.progress;
            } else if ("secondaryProgress".equals(str)) {
                id = android.R.id.secondaryProgress;
            } else if ("selectAll".equals(str)) {
                id = android.R.id.selectAll;
            } else if ("selectedIcon".equals(str)) {
                id = android.R.id.selectedIcon;
            } else if ("selectTextMode".equals(str)) {
                id = android.R.id.selectTextMode;
            } else if ("startSelectingText".equals(str)) {
                id = android.R.id.startSelectingText;
            } else if ("stopSelectingText".equals(str)) {
                id = android.R.id.stopSelectingText;
            } else if ("summary".equals(str)) {
                id = android.R.id.summary;
            } else if ("switchInputMethod".equals(str)) {
                id = android.R.id.switchInputMethod;
            } else if ("tabcontent".equals(str)) {
                id = android.R.id.tabcontent;
            } else if ("tabhost".equals(str)) {
                id = android.R.id.tabhost;
            } else if ("tabs".equals(str)) {
                id = android.R.id.tabs;
            } else if ("text1".equals(str)) {
                id = android.R.id.text1;
            } else if ("text2".equals(str)) {
                id = android.R.id.text2;
            } else if ("title".equals(str)) {
                id = android.R.id.title;
            } else if ("toggle".equals(str)) {
                id = android.R.id.toggle;
            } else if ("widget_frame".equals(str)) {
                id = android.R.id.widget_frame;
            }
        }
        return id;
    }

    /**
     * Returns the attribute id for a recognised state name and 0 otherwise; the selector parsers
     * read 0 as "this attribute carries the drawable or colour".
     */
    private int parseStateAttribute(String stateName) {
        int state = 0;
        if ("state_focused".equals(stateName)) {
            state = android.R.attr.state_focused;
        } else if ("state_window_focused".equals(stateName)) {
            state = android.R.attr.state_window_focused;
        } else if ("state_enabled".equals(stateName)) {
            state = android.R.attr.state_enabled;
        } else if ("state_checkable".equals(stateName)) {
            state = android.R.attr.state_checkable;
        } else if ("state_checked".equals(stateName)) {
            state = android.R.attr.state_checked;
        } else if ("state_selected".equals(stateName)) {
            state = android.R.attr.state_selected;
        } else if ("state_pressed".equals(stateName)) {
            state = android.R.attr.state_pressed;
        } else if ("state_activated".equals(stateName)) {
            state = android.R.attr.state_activated;
        } else if ("state_active".equals(stateName)) {
            state = android.R.attr.state_active;
        } else if ("state_single".equals(stateName)) {
            state = android.R.attr.state_single;
        } else if ("state_first".equals(stateName)) {
            state = android.R.attr.state_first;
        } else if ("state_middle".equals(stateName)) {
            state = android.R.attr.state_middle;
        } else if ("state_last".equals(stateName)) {
            state = android.R.attr.state_last;
        } else if ("state_accelerated".equals(stateName)) {
            state = android.R.attr.state_accelerated;
        } else if ("state_hovered".equals(stateName)) {
            state = android.R.attr.state_hovered;
        } else if ("state_drag_can_accept".equals(stateName)) {
            state = android.R.attr.state_drag_can_accept;
        } else if ("state_drag_hovered".equals(stateName)) {
            state = android.R.attr.state_drag_hovered;
        }
        return state;
    }

    private Object getReflectField(Class<?> clazz, Object o, String name) {
        // Argument order is (class, object, name), which differs from setReflectField's (class,
        // name, object, value).
        return ReflectUtils.getField(clazz, o, name);
    }

    private void setReflectField(Class<?> clazz, String name, Object o, Object value) {
        // The value is passed as Object, so primitive values arrive boxed.
        ReflectUtils.setField(clazz, name, o, value);
    }

    private Object invokeReflectMethod(Class<?> clazz, String name, Class<?>[] parameterTypes, Object o, Object... args) {
        // Passing null as parameterTypes selects a method with no parameters, as for
        // ensurePadding, computeOpacity and init.
        return ReflectUtils.invokeMethod(clazz, name, parameterTypes, o, args);
    }

    /**
     * Looks the class up by name and makes its no-argument constructor accessible, which lets the
     * parsers create hidden drawable classes and ones whose no-argument constructors are not
     * public.
     */
    private Object newInstanceByName(String className) throws ClassNotFoundException, IllegalAccessException, InstantiationException, NoSuchMethodException, InvocationTargetException {
        Class<?> clazz = HttpInstrumentation.forName(className);
        Constructor<?> constructor = clazz.getDeclaredConstructor();
        constructor.setAccessible(true);
        return constructor.newInstance();
    }

    /**
     * Pairs a resource entry name such as "toolbar_bg" with its type such as "drawable" or
     * "color"; the resolve methods key their lookups on the name and branch on the type.
     */
    static class ResourceKey {
        String name, type;

        public ResourceKey(String name, String type) {
            this.name = name;
            this.type = type;
        }
    }


    public boolean needsTint() {
        // Same answer as needsIconTint.
        return needsIconTint();
    }

    public int toNightColor(int color) {
        // Applies the night table even outside night mode, exactly like getNightColor.
        return getNightColor(color);
    }
}
