/*
 * Builds the view-and-name pairs for shared-element activity transitions and decides whether such
 * transitions run at all. createTransitionPairs first asks isSharedElementTransitionEnabled, which
 * combines a stored preference, an API-level window and a device check. When any of these fails,
 * or no views are given, it returns an empty array. Otherwise it names and pairs the given views,
 * plus the system bar backgrounds and any visible mini bar.
 */
package com.netease.cloudmusic.utils;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.support.v4.util.Pair;
import android.view.View;
import android.view.Window;

import com.netease.cloudmusic.activity.MiniPlayerBaseActivity;
import com.netease.cloudmusic.coolpad.R;
import com.netease.cloudmusic.ui.NeteaseMusicSimpleDraweeView;

import java.util.ArrayList;
import java.util.List;

public class TransitionUtils {

    /**
     * Create an array of Pairs for use in an ActivityOptions. Important for
     * creating the correct array in case of shared element transitions
     *
     * @param context The context of the start Activity for the transition
     * @param views   If not null, all of the views to make translating. Can be empty
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public static final Pair[] createTransitionPairs(Context context, View... views) {
        // Returns an empty array rather than null when transitions are off or no views are given.
        if (!isSharedElementTransitionEnabled() || views == null || views.length == 0) {
            return new Pair[0];
        }

        List<Pair<View, String>> viewList = new ArrayList<Pair<View, String>>();
        for (View view : views) {
            // Cover views without a transition name get the shared cover name so they can be
            // matched; a null entry fails instanceof here and is then skipped by the null check
            // below.
            if (view instanceof NeteaseMusicSimpleDraweeView && view.getTransitionName() == null) {
                NeteaseMusicUtils.log(">>>>>> TransitionHelper", (Object) view.getContext().getClass().getName());
                view.setTransitionName(context.getString(R.string.transitionNameCover));
            }

            if (view != null && view.getTransitionName() != null) {
                Pair<View, String> pair = Pair.create(view, view.getTransitionName());
                viewList.add(pair);
            }
        }

        // Pair status bar and navigation bar in every time
        View statusBar = ((Activity) context).findViewById(android.R.id.statusBarBackground);
        if (statusBar != null) {
            viewList.add(Pair.create(statusBar, Window.STATUS_BAR_BACKGROUND_TRANSITION_NAME));
        }
        View navigationBar = ((Activity) context).findViewById(android.R.id.navigationBarBackground);
        // The navigation bar is paired only when visible, while the status bar is paired whenever
        // it exists.
        if (navigationBar != null && navigationBar.getVisibility() == View.VISIBLE) {
            viewList.add(Pair.create(navigationBar, Window.NAVIGATION_BAR_BACKGROUND_TRANSITION_NAME));
        }

        // miniBar 需要在每次跳转的时候转换
        if (context instanceof MiniPlayerBaseActivity) {
            final View miniBar = ((MiniPlayerBaseActivity) context).getVisibleMiniBar();
            if (miniBar != null) {
                // The mini bar's name is set again on every call before pairing, so it always
                // carries the same transition name.
                miniBar.setTransitionName(context.getString(R.string.transitionNameMiniBar));
                Pair<View, String> pair = Pair.create(miniBar, miniBar.getTransitionName());
                viewList.add(pair);
            }
        }

        return viewList.toArray(new Pair[viewList.size()]);
    }

    public static final boolean isSharedElementTransitionEnabled() {
        int sdkVersion = Build.VERSION.SDK_INT;
        // Shared elements run only from API 21 through 23 inclusive, with the preference on and
        // the device not excluded.
        return isTransitionAnimEnabled() && sdkVersion <= Build.VERSION_CODES.M && sdkVersion >= Build.VERSION_CODES.LOLLIPOP
                && !isProblematicDevice();
    }

    private static final boolean isProblematicDevice() {
        // Defaults to true, so a null model or manufacturer treats the device as excluded;
        // otherwise the lowercased strings are matched against fixed substrings, where one rule
        // needs both a model match and a manufacturer match.
        boolean isMz = true;
        String model = Build.MODEL;
        String bd = Build.MANUFACTURER;
        if (model != null && bd != null) {
            model = model.toLowerCase();
            bd = bd.toLowerCase();
            isMz = (model.contains("redmi") && bd.contains("xiaomi"))
                    || bd.contains("nubia")
                    || bd.contains("meizu");
        }
        return isMz;
    }

    public static void disableTransitionAnim() {
        // Writes false under the same key that isTransitionAnimEnabled reads; apply updates the
        // in-memory value at once and persists it asynchronously.
        AppPreferences.getPreferences().edit().putBoolean("transitionAnimSetting", false).apply();
    }

    public static boolean isTransitionAnimEnabled() {
        // A missing key defaults to true, so transitions stay on until disableTransitionAnim is
        // called.
        return AppPreferences.getPreferences().getBoolean("transitionAnimSetting", true);
    }
}
