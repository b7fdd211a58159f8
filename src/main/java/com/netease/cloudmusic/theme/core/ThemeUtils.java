/*
 * Static helpers that colour drawables and views from ThemeResourceManager's night mode, theme
 * colour and white-theme state. Most of the tint helpers end in tintDrawable, which mutates the
 * drawable before colouring it. Private framework fields, such as edge effects and the toolbar's
 * collapse button, are reached by reflection and skipped when they are absent. Theme change
 * listeners are wrapped in local broadcast receivers that listen for ACTION_CHANGED_THEME and are
 * kept in a weak map until they are removed.
 */
package com.netease.cloudmusic.theme.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.graphics.ColorUtils;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.EdgeEffect;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.netease.cloudmusic.NeteaseMusicApplication;
import com.netease.cloudmusic.theme.listener.ThemeChangeListener;
import com.netease.cloudmusic.utils.ReflectUtils;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Tints images and views for the current theme.
 */
public class ThemeUtils {
    public static final String ACTION_CHANGED_THEME = "com.netease.cloudmusic.action.CHANGED_THEME";
    private static final int NIGHT_ICON_COLOR = 0xFFADAEB3;
    /**
     * Keys are held weakly, so a listener that is never removed does not keep its map entry alive;
     * the receiver stays registered until removeThemeListener runs.
     */
    private static final Map<ThemeChangeListener, BroadcastReceiver> listeners = new WeakHashMap<ThemeChangeListener, BroadcastReceiver>();

    private static ThemeResourceManager theme() {
        return NeteaseMusicApplication.getInstance().getThemeManager();
    }

    public static Drawable tintDrawable(Drawable drawable, int color) {
        if (drawable != null) {
            // mutate keeps the filter off other drawables loaded from the same resource, which
            // would otherwise share state with this one.
            drawable.mutate().setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
        return drawable;
    }

    public static Drawable tintDrawable(Drawable drawable) {
        return applyThemeTint(drawable);
    }

    public static Drawable tintDrawable(Drawable drawable, ColorStateList colors) {
        if (drawable == null) {
            return null;
        }
        // The wrapped drawable can be a different object, so callers must use the return value and
        // not the drawable they passed in.
        Drawable wrapped = DrawableCompat.wrap(drawable.mutate());
        DrawableCompat.setTintList(wrapped, colors);
        return wrapped;
    }

    public static Drawable setDrawableColor(Drawable drawable, int color) {
        return tintDrawable(drawable, color);
    }

    public static Drawable setColorFilter(Drawable drawable, int color) {
        return tintDrawable(drawable, color);
    }

    /** Tints the images on all sides of a TextView */
    public static void tintDrawables(TextView view, int color) {
        for (Drawable d : view.getCompoundDrawables()) {
            tintDrawable(d, color);
        }
    }

    public static Drawable getTintedDrawable(int resId, int color) {
        return tintDrawable(NeteaseMusicApplication.getInstance().getResources().getDrawable(resId), color);
    }

    public static Drawable getThemedDrawable(int resId, int color) {
        return getTintedDrawable(resId, color);
    }

    /** A colour resource at the given alpha (0-255) */
    public static int getColorWithAlpha(int colorRes, int alpha) {
        // For example, alpha 128 gives the resource colour at about half opacity.
        return ColorUtils.setAlphaComponent(theme().getColor(colorRes), alpha);
    }

    /** Tints with the theme colour; with the night icon colour in night mode */
    public static Drawable applyThemeTint(Drawable drawable) {
        // Night mode always wins over the theme colour.
        return tintDrawable(drawable, theme().isNightMode() ? NIGHT_ICON_COLOR : theme().getThemeColor());
    }

    public static Drawable applyThemeTint(Drawable drawable, int color) {
        return tintDrawable(drawable, theme().isNightMode() ? NIGHT_ICON_COLOR : color);
    }

    /** Darkens an image in night mode */
    public static Drawable applyNightFilter(Drawable drawable) {
        if (drawable != null && theme().isNightMode()) {
            // SRC_ATOP lays half-transparent black only over the opaque pixels, so transparent
            // areas stay clear.
            drawable.mutate().setColorFilter(0x80000000, PorterDuff.Mode.SRC_ATOP);
        }
        return drawable;
    }

    public static Drawable applyNightMode(Drawable drawable) {
        return applyNightFilter(drawable);
    }

    public static int getThemedColor(int color) {
        return theme().getThemedColor(color);
    }

    /** The status bar colour: darkened under the white theme so that its text can be read */
    public static int getStatusBarColor(int color) {
        // Mixes in 20% black; pure white 0xFFFFFFFF becomes 0xFFCCCCCC, since 255 * 0.8 = 204.
        return theme().isOfficialWhite() ? ColorUtils.blendARGB(color, 0xFF000000, 0.2f) : color;
    }

    public static void applyBackground(View view, int color) {
        view.setBackgroundColor(color);
    }

    /** Carousel dots: the chosen one in the theme colour */
    public static void applyTheme(ViewGroup dotLayout) {
        // The selected dot gets the full colour, and the others get alpha 0x4D, about 30% of 255.
        int color = theme().isNightMode() ? NIGHT_ICON_COLOR : theme().getThemeColor();
        for (int i = 0; i < dotLayout.getChildCount(); i++) {
            Drawable background = dotLayout.getChildAt(i).getBackground();
            if (background != null) {
                // The empty state set comes last, so any dot that is not selected falls through to
                // the faded colour.
                dotLayout.getChildAt(i).setBackgroundDrawable(tintDrawable(background, new ColorStateList(new int[][]{{android.R.attr.state_selected}, {}},
                        new int[]{color, ColorUtils.setAlphaComponent(color, 0x4D)})));
            }
        }
    }

    public static void applyTheme(ThemeResourceManager theme, SearchView searchView) {
        tintSearchView(searchViewColor(theme), searchView);
    }

    private static int searchViewColor(ThemeResourceManager theme) {
        // White icons on a coloured toolbar; the toolbar's own icon colour under night mode or the
        // white theme.
        return theme.isNightMode() || theme.isOfficialWhite() ? theme.getToolbarIconColor() : 0xFFFFFFFF;
    }

    /** The search view and the toolbar's collapse arrow that stands before it while it is expanded */
    public static void applySearchViewTheme(Toolbar toolbar, SearchView searchView) {
        applyTheme(theme(), searchView);
        // This is a private Toolbar field; it gives null when the toolbar is null, and the
        // collapse arrow is then left as it is.
        Object collapse = toolbar == null ? null : ReflectUtils.getField(Toolbar.class, toolbar, "mCollapseButtonView");
        if (collapse instanceof ImageView) {
            tintDrawable(((ImageView) collapse).getDrawable(), searchViewColor(theme()));
        }
    }

    public static void tintSearchView(Toolbar toolbar, SearchView searchView) {
        applySearchViewTheme(toolbar, searchView);
    }

    private static void tintSearchView(int color, SearchView searchView) {
        EditText text = (EditText) searchView.findViewById(android.support.v7.appcompat.R.id.search_src_text);
        if (text != null) {
            text.setTextColor(color);
            // The hint uses the same colour at alpha 0xF5, just under full.
            text.setHintTextColor(ColorUtils.setAlphaComponent(color, 0xF5));
        }
        // Only children found as ImageViews are tinted; missing buttons are skipped.
        for (int id : new int[]{android.support.v7.appcompat.R.id.search_close_btn, android.support.v7.appcompat.R.id.search_button,
                android.support.v7.appcompat.R.id.search_mag_icon, android.support.v7.appcompat.R.id.search_go_btn}) {
            View icon = searchView.findViewById(id);
            if (icon instanceof ImageView) {
                tintDrawable(((ImageView) icon).getDrawable(), color);
            }
        }
    }

    /** A round icon button: tinted with the theme colour, darker when pressed */
    public static void applyTextIconTheme(TextView view, int size, boolean night) {
        // Passing night as true forces the night colour, whatever the current mode.
        int color = night || theme().isNightMode() ? NIGHT_ICON_COLOR : theme().getThemeColor();
        for (Drawable d : view.getCompoundDrawables()) {
            if (d != null) {
                // setCompoundDrawables uses the bounds as they stand, so each drawable gets a
                // size-by-size square first.
                d.setBounds(0, 0, size, size);
                tintDrawable(d, color);
            }
        }
        // Setting the same drawables again makes the view lay out with the new bounds.
        view.setCompoundDrawables(view.getCompoundDrawables()[0], view.getCompoundDrawables()[1],
                view.getCompoundDrawables()[2], view.getCompoundDrawables()[3]);
    }

    /** A list item's background: a translucent mask when pressed */
    public static Drawable createItemBackground(Context context, int height, boolean night) {
        boolean dark = night || theme().isNightMode();
        StateListDrawable drawable = new StateListDrawable();
        // A dark mask would not show on a dark page, so night mode uses 0x0D white; other pages
        // use 0x19 black.
        drawable.addState(new int[]{android.R.attr.state_pressed}, new ColorDrawable(dark ? 0x0DFFFFFF : 0x19000000));
        // The empty state matches everything, so it must be added after the pressed state or it
        // would win every time.
        drawable.addState(new int[]{}, new ColorDrawable(0));
        return drawable;
    }

    public static Drawable createListItemBackground(Context context, int height, boolean night) {
        return createItemBackground(context, height, night);
    }

    public static void setListItemBackground(View view, int type, boolean night) {
        view.setBackgroundDrawable(createItemBackground(view.getContext(), view.getHeight(), night));
    }

    /** The edge effect at a list's ends in the theme colour */
    public static void applyThemeColor(AbsListView listView, int color) {
        tintEdgeEffects(listView, AbsListView.class, new String[]{"mEdgeGlowTop", "mEdgeGlowBottom"}, color);
    }

    public static void tintViewPager(View viewPager, int color) {
        tintEdgeEffects(viewPager, android.support.v4.view.ViewPager.class, new String[]{"mLeftEdge", "mRightEdge"}, color);
    }

    /**
     * Each field is looked up on owner, the class that declares it, not on the view's subclass.
     */
    private static void tintEdgeEffects(View view, Class<?> owner, String[] fieldNames, int color) {
        for (String name : fieldNames) {
            try {
                Field field = owner.getDeclaredField(name);
                field.setAccessible(true);
                Object edge = field.get(view);
                // Fields that are null or of another type are left alone.
                if (edge instanceof EdgeEffect) {
                    ((EdgeEffect) edge).setColor(color);
                }
            } catch (Exception e) {
                // Versions without the field keep the system colour
            }
        }
    }

    /** Tells the listener when the theme switches */
    public static void addThemeListener(Context context, final ThemeChangeListener listener) {
        // The receiver keeps a strong reference to the listener, so the listener lives as long as
        // the receiver is registered.
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                listener.onThemeChanged();
            }
        };
        synchronized (listeners) {
            // Adding the same listener again replaces its map entry, but the earlier receiver
            // stays registered.
            listeners.put(listener, receiver);
        }
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, new IntentFilter(ACTION_CHANGED_THEME));
    }

    public static void removeThemeListener(Context context, ThemeChangeListener listener) {
        BroadcastReceiver receiver;
        synchronized (listeners) {
            // The receiver is taken out under the lock and unregistered outside it; a listener
            // that was never added does nothing.
            receiver = listeners.remove(listener);
        }
        if (receiver != null) {
            LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
        }
    }
}
