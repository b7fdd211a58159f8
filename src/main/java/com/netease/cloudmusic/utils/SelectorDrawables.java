package com.netease.cloudmusic.utils;

import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;

import com.netease.cloudmusic.NeteaseMusicApplication;

import java.util.ArrayList;
import java.util.List;

/**
 * Resources selector generators.
 *
 */
public class SelectorDrawables {
    /**
     * Image resources selector generator. States are checked in the order pressed, selected, focused, normal.
     *
     * @param pressed Pressed(state_pressed) res id.
     * @param selected Selected(state_selected) res id.
     * @param focused Focused(state_focused) res id.
     * @param normal Normal res id.
     * @return State drawable.
     */
    public static StateListDrawable createSelector(int pressed, int selected, int focused, int normal) {
        // StateListDrawable uses the first state set that matches, so the order of addState calls
        // sets priority. The empty set matches every state and must come last. Ids of 0 or less
        // are skipped; normal is always added.
        StateListDrawable res = new StateListDrawable();
        Resources rs = NeteaseMusicApplication.getInstance().getResources();

        if (pressed > 0) res.addState(new int[]{ android.R.attr.state_pressed }, rs.getDrawable(pressed));
        if (selected > 0) res.addState(new int[]{ android.R.attr.state_selected }, rs.getDrawable(selected));
        if (focused > 0) res.addState(new int[]{ android.R.attr.state_focused }, rs.getDrawable(focused));

        res.addState(new int[]{}, rs.getDrawable(normal));
        return res;
    }

    /**
     * Image resources selector generator. States are checked in the order pressed, selected, focused, normal.
     *
     * @param pressed Pressed(state_pressed) drawable.
     * @param selected Selected(state_selected) drawable.
     * @param focused Focused(state_focused) drawable.
     * @param normal Normal drawable.
     * @return State drawable.
     */
    public static StateListDrawable createSelector(Drawable pressed, Drawable selected, Drawable focused, Drawable normal) {
        StateListDrawable res = new StateListDrawable();

        // A null drawable skips its state; normal is added unchecked.
        if (pressed != null) res.addState(new int[]{ android.R.attr.state_pressed }, pressed);
        if (selected != null) res.addState(new int[]{ android.R.attr.state_selected }, selected);
        if (focused != null) res.addState(new int[]{ android.R.attr.state_focused }, focused);

        res.addState(new int[]{}, normal);
        return res;
    }

    /**
     * Image resources selector generator. States are checked in the order pressed and selected, selected,
     * pressed, disabled, normal.
     *
     * @param normal Normal res id.
     * @param pressed Pressed res id.
     * @param selected Selected res id.
     * @param pesSelected Pressed and selected res id.
     * @param disabled Disabled res id.
     * @return State drawable.
     */
    public static StateListDrawable createEnabledSelector(int normal, int pressed, int selected, int pesSelected, int disabled) {
        StateListDrawable res = new StateListDrawable();
        Resources rs = NeteaseMusicApplication.getInstance().getResources();

        // Every pressed or selected set includes state_enabled, so a disabled view falls through
        // to the disabled entry. Without a pesSelected id, a pressed and selected view shows the
        // selected image, since that set comes before pressed.
        if (pesSelected > 0) res.addState(new int[]{ android.R.attr.state_enabled, android.R.attr.state_selected, android.R.attr.state_pressed }, rs.getDrawable(pesSelected));
        if (selected > 0) res.addState(new int[]{ android.R.attr.state_enabled, android.R.attr.state_selected }, rs.getDrawable(selected));
        if (pressed > 0) res.addState(new int[]{ android.R.attr.state_enabled, android.R.attr.state_pressed }, rs.getDrawable(pressed));
        // A negative attribute matches when the state is absent, here any view that is not
        // enabled.
        if (disabled > 0) res.addState(new int[]{ -android.R.attr.state_enabled }, rs.getDrawable(disabled));

        res.addState(new int[]{}, rs.getDrawable(normal));
        return res;
    }

    /**
     * Image resources selector generator. States are checked in the order pressed and selected, selected,
     * pressed, disabled, normal.
     *
     * @param normal Normal drawable.
     * @param pressed Pressed drawable.
     * @param selected Selected drawable.
     * @param pesSelected Pressed and selected drawable.
     * @param disabled Disabled drawable.
     * @return State drawable.
     */
    public static StateListDrawable createEnabledSelector(Drawable normal, Drawable pressed, Drawable selected, Drawable pesSelected, Drawable disabled) {
        StateListDrawable res = new StateListDrawable();

        // Same order and rules as the id version, with null drawables skipped.
        if (pesSelected != null) res.addState(new int[]{ android.R.attr.state_enabled, android.R.attr.state_selected, android.R.attr.state_pressed }, pesSelected);
        if (selected != null) res.addState(new int[]{ android.R.attr.state_enabled, android.R.attr.state_selected }, selected);
        if (pressed != null) res.addState(new int[]{ android.R.attr.state_enabled, android.R.attr.state_pressed }, pressed);
        if (disabled != null) res.addState(new int[]{ -android.R.attr.state_enabled }, disabled);

        res.addState(new int[]{}, normal);
        return res;
    }

    /**
     * Text color selector generator.
     *
     * @param pressed Pressed color.
     * @param selected Selected color.
     * @param normal Normal color.
     * @return ColorStateList The color list.
     */
    public static ColorStateList createColorSelector(int pressed, int selected, int normal) {
        List<int[]> states = new ArrayList<int[]>();
        List<Integer> colors = new ArrayList<Integer>();

        // A color of 0 skips the state, so fully transparent 0x00000000 cannot be used for pressed
        // or selected.
        if (pressed != 0) {
            states.add(new int[]{ android.R.attr.state_pressed });
            colors.add(pressed);
        }

        if (selected != 0) {
            states.add(new int[]{ android.R.attr.state_selected });
            colors.add(selected);
        }

        // The catch-all comes last. Both lists are then copied into the arrays ColorStateList
        // takes, kept in step index by index.
        states.add(new int[]{});
        colors.add(normal);

        int[][] states2 = new int[states.size()][];
        for (int i = 0; i < states2.length; ++i) states2[i] = states.get(i);

        int[] colors2 = new int[colors.size()];
        for (int i = 0; i < colors2.length; ++i) colors2[i] = colors.get(i);

        return new ColorStateList(states2, colors2);
    }

    /**
     * Text color selector generator.
     *
     * @param disabled Disabled text color.
     * @param enabled Normal text color.
     * @return ColorStateList The color list.
     */
    public static ColorStateList createEnabledColorSelector(int disabled, int enabled) {
        // Disabled comes first; the empty set after it matches every enabled view.
        int[][] states = new int[][] {
                new int[] { -android.R.attr.state_enabled }, // disabled
                new int[] {} // enabled
        };

        int[] colors = new int[] {
                disabled,
                enabled
        };

        return new ColorStateList(states, colors);
    }

    public static StateListDrawable createStateDrawable(int pressed, int selected, int focused, int normal) {
        return createSelector(pressed, selected, focused, normal);
    }

    public static StateListDrawable createStateListDrawable(int pressed, int selected, int focused, int normal) {
        return createSelector(pressed, selected, focused, normal);
    }

    public static StateListDrawable getSelectorDrawable(int pressed, int selected, int focused, int normal) {
        return createSelector(pressed, selected, focused, normal);
    }

    public static StateListDrawable createStateDrawable(Drawable normal, Drawable pressed, Drawable selected, Drawable pesSelected, Drawable disabled) {
        return createEnabledSelector(normal, pressed, selected, pesSelected, disabled);
    }

    public static ColorStateList createColorStateList(int pressed, int selected, int normal) {
        return createColorSelector(pressed, selected, normal);
    }

    public static ColorStateList createColorStateList(int disabled, int enabled) {
        return createEnabledColorSelector(disabled, enabled);
    }

    public static ColorStateList createColorSelector(int disabled, int enabled) {
        return createEnabledColorSelector(disabled, enabled);
    }

    public static ColorStateList getTextColor(int disabled, int enabled) {
        return createEnabledColorSelector(disabled, enabled);
    }

    public static StateListDrawable create(int pressed, int selected, int focused, int normal) {
        return createSelector(pressed, selected, focused, normal);
    }

    public static StateListDrawable createCheckableSelector(int normal, int pressed, int selected, int pesSelected, int disabled) {
        return createEnabledSelector(normal, pressed, selected, pesSelected, disabled);
    }

    // createStateDrawable and createDrawableSelector with five resources: the names the share and theme pages use.
    public static StateListDrawable createStateDrawable(int normal, int pressed, int selected, int pesSelected, int disabled) {
        return createEnabledSelector(normal, pressed, selected, pesSelected, disabled);
    }

    public static StateListDrawable createDrawableSelector(int normal, int pressed, int selected, int pesSelected, int disabled) {
        return createEnabledSelector(normal, pressed, selected, pesSelected, disabled);
    }

    public static StateListDrawable createResourceSelector(int pressed, int selected, int focused, int normal) {
        return createSelector(pressed, selected, focused, normal);
    }

    public static StateListDrawable createDrawableSelector(Drawable pressed, Drawable selected, Drawable focused, Drawable normal) {
        return createSelector(pressed, selected, focused, normal);
    }

    public static ColorStateList createTextColor(int disabled, int enabled) {
        return createEnabledColorSelector(disabled, enabled);
    }
}
