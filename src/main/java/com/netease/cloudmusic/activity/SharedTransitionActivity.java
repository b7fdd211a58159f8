/*
 * Base activity for screens that may open with a shared-element transition, switched on by the
 * PL_AL_TRANSITION intent extra. onCreate reads the flag and builds the transition before
 * super.onCreate, then sets the layout from applyTheme(). setContentView themes the toolbar,
 * applies the status bar mode and finally calls initContentViews. When enabled, the enter
 * transition waits for the decor view's first pre-draw, and the mini bar becomes an extra shared
 * element while it is visible. The registered PlaylistDetailFragment is told to load its cover
 * when the transition ends.
 */
package com.netease.cloudmusic.activity;

import android.annotation.TargetApi;
import android.app.SharedElementCallback;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.view.animation.FastOutSlowInInterpolator;
import android.transition.ArcMotion;
import android.transition.Transition;
import android.transition.TransitionSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.RelativeLayout;

import com.facebook.drawee.drawable.ScalingUtils;
import com.facebook.drawee.view.DraweeTransition;
import com.netease.cloudmusic.NeteaseMusicApplication;
import com.netease.cloudmusic.PlaybackDialogs;
import com.netease.cloudmusic.coolpad.R;
import com.netease.cloudmusic.fragment.PlaylistDetailFragment;
import com.netease.cloudmusic.theme.core.ThemeResourceManager;
import com.netease.cloudmusic.theme.core.ThemeUtils;
import com.netease.cloudmusic.utils.DeviceUtils;
import com.netease.cloudmusic.utils.NeteaseMusicUtils;
import com.netease.cloudmusic.utils.TransitionUtils;

import java.util.List;
import java.util.Map;

public abstract class SharedTransitionActivity extends MiniPlayerBaseActivity {
    /**
     * Read from the intent in onCreate; setSharedTransitionEnabled can switch it off later, and
     * the element-mapping callback checks it at mapping time.
     */
    protected boolean transitionEnabled = false;
    /**
     * Receives forceCoverLoad when the enter transition ends; it may stay null, in which case
     * nothing is called.
     */
    private PlaylistDetailFragment transitionListener;

    @Override
    protected void updatePlaybackInfo(long musicId, int isPlay, long position) {
        super.updatePlaybackInfo(musicId, isPlay, position);
    }

    /**
     * Returns the layout id that onCreate passes to setContentView.
     */
    public abstract int applyTheme();

    /**
     * Finds the content views once the layout from applyTheme() is set.
     */
    protected abstract void initContentViews();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Read before setupSharedElementTransition and super.onCreate, so the flag is ready when
        // the transition is built.
        transitionEnabled = getIntent().getBooleanExtra("PL_AL_TRANSITION", false);
        setupSharedElementTransition();
        super.onCreate(savedInstanceState);
        // Goes through the override below, so toolbar setup and initContentViews run right after
        // the layout is inflated.
        setContentView(applyTheme());
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        setupToolbar();
        applyStatusBarMode(true);
        initContentViews();
    }

    @Override
    protected void setupToolbar() {
        super.setupToolbar();
        // In night mode the navigation icon is mutated before tinting, so the tint stays on this
        // drawable instance, and the title and subtitle colors are set.
        if (getThemeManager().isNightMode()) {
            ThemeResourceManager manager = getThemeManager();
            Drawable drawable = toolbarView.getNavigationIcon();
            if (drawable != null) {
                drawable = drawable.mutate();
                ThemeUtils.tintDrawable(drawable, manager.getToolbarIconColor());
            }
            toolbarView.setTitleTextColor(getToolbarTitleColor());
            toolbarView.setSubtitleTextColor(getToolbarSubtitleColor());
        }
        applyToolbarStyle(toolbarView);
        toolbarView.setSubtitleTextAppearance(this, R.style.Rcmd_Toolbar_SubTitle);
        // From KitKat on, the toolbar gets the status bar height as extra top padding and the same
        // amount of extra height, e.g. a 24px status bar adds 24px to each; the cast requires a
        // RelativeLayout parent.
        if (DeviceUtils.isKitKatOrLater()) {
            toolbarView.setPadding(toolbarView.getPaddingLeft(),
                    NeteaseMusicUtils.getStatusBarHeight(this),
                    toolbarView.getPaddingRight(),
                    toolbarView.getPaddingBottom());
            RelativeLayout.LayoutParams layoutParams
                    = (RelativeLayout.LayoutParams) toolbarView.getLayoutParams();
            layoutParams.height += NeteaseMusicUtils.getStatusBarHeight(this);
        }
    }

    @Override
    protected boolean isToolbarThemed() {
        return getThemeManager().isNightMode();
    }

    @Override
    protected boolean isSwipeBackEnabled() {
        return false;
    }

    @Override
    protected void attachHiddenView() {
        // hiddenView is added straight to the decor view rather than to the content layout, and it
        // starts gone.
        ViewGroup rootView = (ViewGroup) getWindow().getDecorView();
        rootView.addView(hiddenView);
        hiddenView.setVisibility(View.GONE);
    }

    public void setToolbarAlpha(float alpha) {
        // Alpha from 0 to 1 maps onto 0 to 255 with truncation, e.g. 0.5 gives 127.
        getToolbar().getBackground().setAlpha((int) (255 * alpha));
    }

    public boolean isSharedTransitionEnabled() {
        return transitionEnabled;
    }

    @TargetApi(21)
    public void setSharedTransitionEnabled(boolean enabled) {
        // Only a change from enabled to disabled clears the four window shared-element
        // transitions; enabling again sets the flag but does not rebuild them.
        if (transitionEnabled && !enabled) {
            getWindow().setSharedElementEnterTransition(null);
            getWindow().setSharedElementReturnTransition(null);
            getWindow().setSharedElementExitTransition(null);
            getWindow().setSharedElementReenterTransition(null);
        }
        transitionEnabled = enabled;
    }

    public void setTransitionListener(PlaylistDetailFragment listener) {
        transitionListener = listener;
    }

    @TargetApi(21)
    public void setupSharedElementTransition() {
        if (isSharedTransitionEnabled()) {
            // Both start and end use center-crop scaling, and the path follows an arc with
            // fast-out-slow-in easing.
            TransitionSet transition = DraweeTransition.createTransitionSet(ScalingUtils.ScaleType.CENTER_CROP,
                    ScalingUtils.ScaleType.CENTER_CROP);
            transition.setPathMotion(new ArcMotion());
            transition.setInterpolator(new FastOutSlowInInterpolator());
            getWindow().setSharedElementEnterTransition(transition);
            setEnterSharedElementCallback(new SharedElementCallback() {
                @Override
                public void onMapSharedElements(List<String> names, Map<String, View> sharedElements) {
                    // The flag is read at mapping time, so turning it off after onCreate empties
                    // both collections and no element is shared.
                    if (transitionEnabled) {
                        // While the mini bar is visible, it is added under its transition name
                        // unless that name is already mapped, keeping names and sharedElements in
                        // step.
                        if (isMiniBarVisible()) {
                            if (sharedElements != null
                                    && !sharedElements.containsKey(NeteaseMusicApplication.getInstance()
                                    .getString(R.string.transitionNameMiniBar))) {
                                sharedElements.put(NeteaseMusicApplication.getInstance()
                                        .getString(R.string.transitionNameMiniBar), getVisibleMiniBar());
                                if (names != null) {
                                    names.add(NeteaseMusicApplication.getInstance()
                                            .getString(R.string.transitionNameMiniBar));
                                }
                            }
                        }
                    } else {
                        if (names != null) {
                            names.clear();
                        }
                        if (sharedElements != null) {
                            sharedElements.clear();
                        }
                    }
                }
            });

            // The listener goes on the transition just set, and it removes itself on end or
            // cancel, so it fires at most once.
            Transition enter = getWindow().getSharedElementEnterTransition();
            if (enter != null) {
                enter.addListener(new Transition.TransitionListener() {
                    @Override
                    public void onTransitionStart(Transition transition) {
                    }

                    @Override
                    public void onTransitionEnd(Transition transition) {
                        transition.removeListener(this);
                        if (transitionListener == null) {
                            return;
                        }
                        transitionListener.forceCoverLoad();
                    }

                    @Override
                    public void onTransitionCancel(Transition transition) {
                        // A cancelled transition removes the listener without forcing the cover
                        // load.
                        transition.removeListener(this);
                    }

                    @Override
                    public void onTransitionPause(Transition transition) {
                    }

                    @Override
                    public void onTransitionResume(Transition transition) {
                    }
                });
            }
            final View decorView = getWindow().getDecorView();
            if (decorView != null) {
                // Postponed until the decor view's first pre-draw, so the views are laid out
                // before the transition starts; the listener removes itself, so this happens once.
                postponeEnterTransition();
                decorView.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                    @TargetApi(21)
                    @Override
                    public boolean onPreDraw() {
                        try {
                            decorView.getViewTreeObserver().removeOnPreDrawListener(this);
                            // Not started if the window is gone or the activity is finishing.
                            if (getWindow() != null && !isFinishing()) {
                                startPostponedEnterTransition();
                            }
                        } catch (Throwable throwable) {
                            // Any error while starting shows a toast, finishes the activity and
                            // calls TransitionUtils.disableTransitionAnim.
                            PlaybackDialogs.showToastMessage("transition enter anim error, please try again");
                            finish();
                            TransitionUtils.disableTransitionAnim();
                        }
                        // Returning true lets this frame draw.
                        return true;
                    }
                });
            }
        }
    }

}
