/*
 * Hosts a three-tab pager of social pages (timeline at index 0, nearby at 1, friend
 * recommendations at 2) and manages the controls around them: a floating send button that may
 * first appear as a guide with a hint label, dot badges on the tabs driven by push messages and
 * nearby-track results, a themed toast view, and viewing-time logging for the timeline.
 * onCreateView builds the button, toast, tabs and a location callback. Later calls arrive through
 * the public entry points, which route into badge, reload and profile updates. Child pages are
 * found by the pager adapter's fragment tags, so each may be null until the pager creates it.
 * Location fixes start an async nearby-tracks request, and its result decides whether the nearby
 * badge shows.
 */
package com.netease.cloudmusic.fragment;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.graphics.ColorUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.netease.cloudmusic.NeteaseMusicApplication;
import com.netease.cloudmusic.PlaybackDialogs;
import com.netease.cloudmusic.ThemeColorUtils;
import com.netease.cloudmusic.activity.MainActivity;
import com.netease.cloudmusic.activity.ShareActivity;
import com.netease.cloudmusic.adapter.TrackAdapter;
import com.netease.cloudmusic.coolpad.R;
import com.netease.cloudmusic.data.api.ApiClient;
import com.netease.cloudmusic.meta.NearbyTrack;
import com.netease.cloudmusic.meta.Profile;
import com.netease.cloudmusic.meta.PushMessage;
import com.netease.cloudmusic.session.SessionManager;
import com.netease.cloudmusic.task.NeteaseAsyncTask;
import com.netease.cloudmusic.theme.core.ThemeResourceManager;
import com.netease.cloudmusic.theme.core.ThemeUtils;
import com.netease.cloudmusic.theme.ui.CustomThemeIconFABImageView;
import com.netease.cloudmusic.theme.ui.CustomThemeTextView;
import com.netease.cloudmusic.theme.ui.MessageBubbleWithNumber;
import com.netease.cloudmusic.ui.BadgeView;
import com.netease.cloudmusic.ui.NeteaseMusicViewPager;
import com.netease.cloudmusic.ui.PagerSlidingTabStrip;
import com.netease.cloudmusic.utils.AppPreferences;
import com.netease.cloudmusic.utils.LocationHelper;
import com.netease.cloudmusic.utils.LogWriter;
import com.netease.cloudmusic.utils.NeteaseMusicUtils;
import com.netease.cloudmusic.utils.ViewRevealUtils;

import io.codetail.widget.RevealFrameLayout;

import java.util.ArrayList;
import java.util.List;

public class PublicListenFragment extends TabPagerFragment {

    /**
     * Styled by applyToastStyle, and hidden together with the button when the user leaves the
     * timeline.
     */
    private TextView toastView;
    /**
     * The three tab badges start null; updateBadgeView creates each one the first time it must
     * show.
     */
    private BadgeView timelineBadge;
    private BadgeView nearbyBadge;
    private BadgeView friendBadge;

    /**
     * Sized to the tab count in onCreateView; updateBadgeView records a tab's text view here when
     * it builds that tab's badge.
     */
    private TextView[] tabTextViews;

    /**
     * Points to the guide's button while the guide is shown, then to the plain button that
     * initSendTrackButton inflates.
     */
    private CustomThemeIconFABImageView sendTrackButton;
    /**
     * Set only on the guide path and nulled once the guide container is removed; later code checks
     * it for null.
     */
    private CustomThemeTextView sendTrackHint;

    private LocationHelper.LocationCallback locationListener;
    /**
     * Location setting as read at view creation; shouldReload and loadData compare it with the
     * current setting to detect that location was switched off.
     */
    private boolean wasLocationEnabled = false;

    /**
     * Page order here must match the indices used by getTimelineFragment, getNearbyFragment and
     * getFriendFragment.
     */
    private class PublicListenPagerAdapter extends FragmentPagerAdapter {

        public PublicListenPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            BaseFragment fragment = null;
            switch (position) {
                // Any index other than 1 or 2 falls back to the timeline page.
                case 0:
                default:
                    fragment = new FriendTrackFragment();
                    break;
                case 1:
                    fragment = new NearbyFragment();
                    break;
                case 2:
                    fragment = new FriendRecommendFragment();
                    break;
            }
            return fragment;
        }

        @Override
        public int getCount() {
            // tabTitles is set in onCreateView before this adapter is attached, so count and
            // titles follow the string array.
            return tabTitles.length;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return tabTitles[position];
        }
    }

    /**
     * Tints the dot drawable on the right of the badge (compound drawable index 2) with the
     * current bubble colour; a null badge or a missing drawable is skipped.
     */
    private void applyBadgeBackground(BadgeView badgeView) {
        if(badgeView != null){
            Drawable bubbleDrawable = badgeView.getCompoundDrawables()[2];
            if (bubbleDrawable != null) {
                ThemeUtils.setDrawableColor(bubbleDrawable, MessageBubbleWithNumber.getBubbleBg());
            }
        }
    }

    @Override
    public void applyTheme() {
        super.applyTheme();
        // Badges that have not been created yet are null and are skipped by applyBadgeBackground.
        BadgeView[] badgeViews = new BadgeView[]{friendBadge, timelineBadge, nearbyBadge};
        for (BadgeView badgeView : badgeViews) {
            applyBadgeBackground(badgeView);
        }
    }

    /**
     * Inflates the plain button from its stub and gives it the non-guide background. A ViewStub
     * can be inflated only once, so this must run at most once per view.
     */
    private void initSendTrackButton(View rootView) {
        if (rootView != null) {
            ViewStub trackGuideContainerStub = (ViewStub) rootView.findViewById(R.id.trackSendBtn);
            View trackGuideContainer = trackGuideContainerStub.inflate();
            sendTrackButton = (CustomThemeIconFABImageView) trackGuideContainer.findViewById(R.id.sendNewTrack);
            sendTrackButton.setBackgroundDrawable(createSendButtonBackground(false));
        }
    }

    /**
     * Used in both guide and plain modes. A click logs an event and opens the share screen only
     * when checkLoginRequired returns false.
     */
    private void bindSendTrackButton() {
        sendTrackButton.setVisibility(View.VISIBLE);
        sendTrackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TrackAdapter.logEvent(1, "e1146");
                if (!PlaybackDialogs.checkLoginRequired(getActivity())) {
                    ShareActivity.launch(getActivity(), null, -1, -2147483648L, "", 3, true);
                }
            }
        });
    }

    /**
     * 结束引导，改用普通的发布动态按钮，并沿用引导容器的边距
     */
    private void showSendTrackButton() {
        // Clearing the preference first makes later isShowSendTrackGuide checks take the non-guide
        // branches.
        AppPreferences.dismissSendTrackGuide();
        // Replaces sendTrackButton with the newly inflated plain button, so the layout params read
        // below belong to the new button.
        initSendTrackButton(getView());
        bindSendTrackButton();
        View trackGuideContainer = getView().findViewById(R.id.sendNewTrackHintContainer);
        ViewGroup.MarginLayoutParams rlp = (ViewGroup.MarginLayoutParams) trackGuideContainer.getLayoutParams();
        ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) sendTrackButton.getLayoutParams();
        // Copies the guide container's margins so the plain button sits where the guide did,
        // including any mini-bar offset set by updateSendButtonMargin.
        mlp.setMargins(rlp.leftMargin, rlp.topMargin, rlp.rightMargin, rlp.bottomMargin);

        ((ViewGroup) getView()).removeView(trackGuideContainer);
        // The guide container is removed just before this, after its margins were read; nulling
        // the hint keeps later code from touching the detached view.
        sendTrackHint = null;

        FriendTrackFragment fragment = getTimelineFragment();
        if (fragment != null) {
            // Lets the timeline list drive the button, but only if that page already exists.
            fragment.attachFab(sendTrackButton);
        }
        // Scroll behaviour is switched on 200 ms later, and only if the view is still attached.
        sendTrackButton.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!isActivityGone() && sendTrackButton != null) {
                    sendTrackButton.setEnableScroll(true);
                }
            }
        }, 200L);
        // The button belongs to the timeline tab, so it is hidden when another tab is showing.
        if (getCurrentIndex() != 0) {
            sendTrackButton.setVisibility(View.GONE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_publiclisten, container, false);
        View trackGuideContainer;

        // Guide mode uses the guide stub, which holds a button and a hint label; otherwise the
        // plain stub is used. Either way sendTrackButton is non-null after this block, which the
        // margin update below relies on.
        boolean showGuide = AppPreferences.isShowSendTrackGuide();
        if (showGuide) {
            ViewStub trackGuideContainerStub = (ViewStub) rootView.findViewById(R.id.trackGuideContainer);
            trackGuideContainer = trackGuideContainerStub.inflate();

            sendTrackButton = (CustomThemeIconFABImageView) trackGuideContainer.findViewById(R.id.sendNewTrack);
            sendTrackHint = (CustomThemeTextView) trackGuideContainer.findViewById(R.id.sendNewTrackTextHint);
            sendTrackHint.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Tapping the hint acts like tapping the button.
                    sendTrackButton.performClick();
                }
            });

            sendTrackButton.setBackgroundDrawable(createSendButtonBackground(true));
            sendTrackHint.setBackgroundDrawable(createSendButtonBackground(true));
        } else {
            initSendTrackButton(rootView);
        }
        bindSendTrackButton();
        // Scroll-driven behaviour stays off while the guide is showing; showSendTrackButton
        // enables it later.
        sendTrackButton.setEnableScroll(!showGuide);

        // Extra bottom margin is added when the activity's mini player bar is visible.
        updateSendButtonMargin(((MainActivity) getActivity()).isMiniBarVisible());

        toastView = (TextView) rootView.findViewById(R.id.trackToast);
        applyToastStyle(toastView);

        setTabTitles(NeteaseMusicApplication.getInstance()
                .getResources().getStringArray(R.array.publicListenStrings));
        setTabStrip((PagerSlidingTabStrip) rootView.findViewById(R.id.tabLayout));
        setViewPager((NeteaseMusicViewPager) rootView.findViewById(R.id.publiclisten_pager));
        setPagerAdapter(new PublicListenPagerAdapter(getChildFragmentManager()));

        initTabs(0);
        // Must follow setTabTitles so the array gets one slot per tab.
        tabTextViews = new TextView[tabTitles.length];
        wasLocationEnabled = NeteaseMusicUtils.isLocationEnabled();
        initLocationListener();
        return rootView;
    }

    /**
     * Double.MIN_VALUE marks a missing fix. When either coordinate carries it, the last saved
     * location is used instead. If that location is null, has fewer than two values, or is marked
     * too, no request is made.
     */
    private void initLocationListener() {
        locationListener = new LocationHelper.LocationCallback() {
            @Override
            public void onLocation(double latitude, double longitude) {
                if (latitude == Double.MIN_VALUE || longitude == Double.MIN_VALUE) {
                    double[] latlng = LocationHelper.getInstance().loadLocation();
                    if (latlng == null || latlng.length < 2
                            || latlng[0] == Double.MIN_VALUE || latlng[1] == Double.MIN_VALUE) {
                        return;
                    }
                    latitude = latlng[0];
                    longitude = latlng[1];
                }
                fetchNearbyTracks(latitude, longitude);
            }
        };
    }

    /**
     * Entering the timeline always shows the button. Leaving it hides the button, hint and toast
     * only once the guide is finished, so a running guide stays visible on other tabs.
     */
    private void updateGuideVisibility(boolean isTimeLine) {
        if (isTimeLine) {
            sendTrackButton.setVisibility(View.VISIBLE);
        } else {
            if (!AppPreferences.isShowSendTrackGuide()) {
                // Clears the animation on both the hint's container and the hint before hiding it,
                // so a running reveal does not make it visible again.
                if (sendTrackHint != null) {
                    ((View) sendTrackHint.getParent()).clearAnimation();
                    sendTrackHint.clearAnimation();
                    sendTrackHint.setVisibility(View.GONE);
                }
                sendTrackButton.setVisibility(View.GONE);
                toastView.setVisibility(View.GONE);
                toastView.clearAnimation();
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Logs only while the timeline is the page being viewed; stopTrackingTime also returns
        // early when no start time is recorded.
        if (isTrackingAvailable()) {
            stopTrackingTime();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        startTrackingTime();
    }

    /**
     * System.nanoTime value at which timeline viewing began; 0 means not tracking.
     */
    private long trackingStartNanos = 0L;
    private boolean tracking = false;

    public void setTracking(boolean tracking) {
        this.tracking = tracking;
    }

    public boolean isTracking() {
        return tracking;
    }

    /**
     * This and the following public methods are thin entry points that forward to the handlers
     * further down.
     */
    public void onPageHidden() {
        stopTrackingTime();
    }

    public void onPageShown() {
        refreshAfterPush();
    }

    public boolean needsReload() {
        return needsTimelineLoad();
    }

    public void updateTrackLike(String itemId, int commentCount, boolean liked) {
        updateTimelineLike(itemId, commentCount, liked);
    }

    public void onPushMessage(PushMessage msg) {
        updateBadges(msg);
    }

    public void onProfileUpdated(Profile profile, int rsCode) {
        onProfileLoaded(profile, rsCode);
    }

    public void onFollowChanged(Profile profile) {
        updateProfile(profile);
    }

    /**
     * Logs the elapsed time in whole seconds, truncated: a start 90.7 s ago logs "90". Resetting
     * the start to 0 keeps a second call from logging again.
     */
    public void stopTrackingTime() {
        if (getTimelineFragment() == null || trackingStartNanos == 0L) {
            return;
        }

        LogWriter.logWithArgs("view", "id", "tracktimeline", "is_subpage", "1", "time",
                (System.nanoTime() - trackingStartNanos) / 1000000000L + "");
        trackingStartNanos = 0L;
        tracking = false;
    }

    /**
     * Counting starts only when the timeline page exists, it is the shown inner tab, and the
     * activity's current tab is 2.
     */
    public void startTrackingTime() {
        if (isTrackingAvailable()) {
            trackingStartNanos = System.nanoTime();
            tracking = true;
        }
    }

    private boolean isTrackingAvailable(){
        return getTimelineFragment() != null && getCurrentIndex() == 0
                && ((MainActivity) getActivity()).getCurrentTab() == 2;
    }

    @Override
    public void onPageSelected(int position) {
        // Each branch logs a page event, starts or stops time tracking and updates the send
        // button. The friends tab also passes the stored push message to the friend page's badges.
        super.onPageSelected(position);
        //发布动态页打点
        if (position == 1) {
            LogWriter.logEvent("e111");
            stopTrackingTime();
            updateGuideVisibility(false);
        } else if (position == 0) {
            LogWriter.logEvent("e110");
            startTrackingTime();
            updateGuideVisibility(true);
            refreshSendTrackButton();
        } else if (position == 2) {
            stopTrackingTime();
            LogWriter.logEvent("e112");
            updateGuideVisibility(false);
            if(SessionManager.getInstance().hasNewSocialPush()) {
                PushMessage pushMessage = (PushMessage)SessionManager.getInstance().get("pushNewAll");
                getFriendFragment().updateBadges(pushMessage);
            }
        }
        reportPageType(position);
        // The chosen page is reloaded on every selection.
        refreshPage(position);
    }

    /**
     * Used by onPageShown: asks the send button to show, restarts time tracking and reports the
     * current page type.
     */
    public void refreshAfterPush(){
        refreshSendTrackButton();
        startTrackingTime();
        reportPageType(getCurrentIndex());
    }

    /**
     * Only the timeline and nearby tabs report a type; index 2 logs nothing.
     */
    private void reportPageType(int currentIndex){
        if (currentIndex == 0) {
            LogWriter.logWithArgs("page", "type", "timeline");
        } else if (currentIndex == 1) {
            LogWriter.logWithArgs("page", "type", "neighbor");
        }
    }

    @Override
    protected boolean isActivityGone() {
        // Also counts the fragment as gone when it is detached or has no view, so callbacks posted
        // on the button can return early after teardown.
        return super.isActivityGone() || !isAdded() || getView() == null;
    }

    /**
     * A page the pager has not created yet is skipped.
     */
    @Override
    public void refreshPage(int position) {
        BaseFragment fragment = getPage(position);
        if (fragment != null) {
            fragment.reload(null);
        }
    }

    /**
     * Night mode uses a fixed colour and other modes use the theme colour. The alpha is applied
     * only outside the guide, for example alpha 242 on the plain button.
     */
    private int resolveTextColor(boolean isGuide, int alpha){
        int textColor;
        if (isNightMode()) {
            textColor = -7590354;
        } else {
            textColor = getThemeManager().getThemeColor();
        }
        if(!isGuide){
            textColor = ColorUtils.setAlphaComponent(textColor, alpha);
        }
        return textColor;
    }

    public Drawable createSendButtonBackground(boolean isGuide) {
        boolean isDarkMode = isNightMode();
        // The guide background has no shadow and no pressed state. The plain one gets a 1 dp
        // shadow and a pressed drawable filled with the pressed variant of the fill colour.
        int btnShadowWidth = isGuide ? 0 : NeteaseMusicUtils.dpToPx(1.0f);
        // Half of the button-size dimension is passed to createRoundDrawable.
        int btnSize = NeteaseMusicUtils.getDimensionPixelSize(R.dimen.sendNewTrackActionBtnSize) / 2;
        int textColor = getResources().getColor(isDarkMode ? R.color.snedTrackTextColor : R.color.theme_color_fff);
        int fillColor = resolveTextColor(isGuide, 242);
        int strokeColor = ThemeColorUtils.getPressedColor(fillColor);
        return NeteaseMusicUtils.createStateListDrawable(getActivity(),
                NeteaseMusicUtils.createRoundDrawable(btnShadowWidth, btnSize, textColor, fillColor),
                isGuide ? null : NeteaseMusicUtils.createRoundDrawable(btnShadowWidth, btnSize, textColor, strokeColor),
                null, null, null);
    }

    /**
     * While the guide is shown, or when the button sits in a RevealFrameLayout, the margin goes on
     * the button's parent; otherwise it goes on the button itself. Example: with base margin m and
     * bar height h, a visible mini bar gives a bottom margin of m + h, and a hidden one gives just
     * m.
     */
    public void updateSendButtonMargin(boolean isVisible) {
        View marginView;
        if (AppPreferences.isShowSendTrackGuide() || sendTrackButton.getParent() instanceof RevealFrameLayout) {
            marginView = (View) sendTrackButton.getParent();
        } else {
            marginView = sendTrackButton;
        }
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) marginView.getLayoutParams();
        int margin = NeteaseMusicApplication.getInstance().getResources().getDimensionPixelSize(R.dimen.trackSendBtnMargin);
        int marginBottom = margin;
        if (isVisible) {
            marginBottom += NeteaseMusicApplication.getInstance().getResources().getDimensionPixelSize(R.dimen.miniPlayerBarContentHeight);
        }
        params.setMargins(margin, 0, 0, marginBottom);
        marginView.setLayoutParams(params);
    }

    public void scheduleSendGuide() {
        // A Boolean tag of true marks the guide as already scheduled, so repeated calls schedule
        // the sequence only once per button.
        if (AppPreferences.isShowSendTrackGuide()
                && !(sendTrackButton.getTag() instanceof Boolean && (Boolean) sendTrackButton.getTag())) {
            sendTrackButton.setTag(true);
            // Sequence: after 1 s the hint is revealed from the button. 3.5 s after the reveal
            // ends, the hint is hidden again and showSendTrackButton swaps in the plain button.
            // Each step stops if the fragment has gone.
            sendTrackButton.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (isActivityGone()) {
                        return;
                    }

                    ViewRevealUtils.createShowAnimator(sendTrackHint)
                            .setAnchor(sendTrackButton).setEndListener(new ViewRevealUtils.OnRevealEndListener() {
                        @Override
                        public void onRevealEnd() {
                            if (isActivityGone()) {
                                return;
                            }

                            sendTrackButton.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if (isActivityGone()) {
                                        return;
                                    }

                                    // If the hint is already hidden or removed there is nothing to
                                    // animate, so the plain button is shown directly.
                                    if (sendTrackHint == null || sendTrackHint.getVisibility() == View.GONE) {
                                        showSendTrackButton();
                                    } else {
                                        ViewRevealUtils.createHideAnimator(sendTrackHint)
                                                .setAnchor(sendTrackButton).setEndListener(new ViewRevealUtils.OnRevealEndListener() {
                                            @Override
                                            public void onRevealEnd() {
                                                if (isActivityGone()) {
                                                    return;
                                                }

                                                showSendTrackButton();
                                            }
                                        }).start();
                                    }
                                }
                            }, 3500);
                        }
                    }).start();
                }
            }, 1000);
        }
    }

    /**
     * Rebuilds this fragment's theme-dependent drawables, then asks each existing child page to
     * refresh; pages not created yet are skipped.
     */
    public void refreshTheme(){
        applyTheme();
        applyToastStyle(toastView);
        boolean showSendGuide = AppPreferences.isShowSendTrackGuide();
        sendTrackButton.setBackgroundDrawable(createSendButtonBackground(showSendGuide));
        if(showSendGuide && sendTrackHint != null){
            // The hint exists only in guide mode, so it is restyled only then.
            sendTrackHint.setBackgroundDrawable(createSendButtonBackground(showSendGuide));
        }
        if(getTimelineFragment() != null) {
            getTimelineFragment().refreshList();
        }
        if(getNearbyFragment() != null) {
            getNearbyFragment().refreshSkin();
        }
        if(getFriendFragment() != null) {
            getFriendFragment().onThemeChanged();
        }
    }

    /**
     * Static, so it can style any given TextView. Custom themes get a layered shape whose inner
     * layer is tinted with the theme colour at alpha 200 in night mode and 77 otherwise. The
     * official themes get a fixed drawable.
     */
    public static void applyToastStyle(TextView trackToast) {
        ThemeResourceManager themeManager = NeteaseMusicApplication.getInstance().getThemeManager();
        if (!themeManager.isOfficialRed() && !themeManager.isOfficialWhite()) {
            //套版
            trackToast.setBackgroundResource(R.drawable.track_toast_shape);
            LayerDrawable background = (LayerDrawable) trackToast.getBackground();
            GradientDrawable drawable = (GradientDrawable) background.findDrawableByLayerId(R.id.realToastBg);
            drawable.setColor(ColorUtils.setAlphaComponent(themeManager.getThemeColor(),
                    themeManager.isNightMode() ? 200 : 77));
        } else {
            //默认样式
            trackToast.setBackgroundResource(R.drawable.act_blk_poptip);
        }
    }


    /**
     * False when the timeline page does not exist yet.
     */
    public boolean needsTimelineLoad() {
        FriendTrackFragment fragment = getTimelineFragment();
        return fragment != null ? fragment.needsInitialLoad() : false;
    }

    public void updateTimelineLike(String itemId, int commentCount, boolean liked) {
        FriendTrackFragment timeline = getTimelineFragment();
        // Skipped when the page or its view is absent, since updateLikeState changes its list.
        if (timeline != null && timeline.getView() != null) {
            timeline.updateLikeState(itemId, commentCount, liked);
        }
    }

    /**
     * These casts assume the adapter's fixed page order; each returns null until the pager has
     * created that page.
     */
    public FriendTrackFragment getTimelineFragment() {
        return (FriendTrackFragment)getPage(0);
    }

    public NearbyFragment getNearbyFragment() {
        return (NearbyFragment)getPage(1);
    }

    public FriendRecommendFragment getFriendFragment() {
        return (FriendRecommendFragment)getPage(2);
    }

    @Override
    public BaseFragment getPage(int position) {
        // Uses the tag FragmentPagerAdapter gives its fragments ("android:switcher:" plus the
        // pager id and the position), so it finds only pages the adapter has already added.
        return (BaseFragment)getChildFragmentManager().findFragmentByTag("android:switcher:" +
                R.id.publiclisten_pager + ":" + position);
    }

    @Override
    public void onTabUnselected(View tabLayout, int position) {
        // When the user leaves the timeline tab, the timeline either starts refreshing or resets
        // its list state, chosen by isNearbyBadgeShown.
        if (tabLayout != null) {
            if (position == 0) {
                if (isNearbyBadgeShown()) {
                    getTimelineFragment().startRefreshing();
                } else {
                    getTimelineFragment().resetListState();
                }
            }
        }
    }

    /**
     * 异步任务
     */
    public class NearbyTracksTask extends NeteaseAsyncTask<Void, Void, List<NearbyTrack>> {
        private double lat;
        private double lon;

        public NearbyTracksTask(Context context, BaseFragment fragment, double lat, double lon) {
            super(context, fragment);
            this.lat = lat;
            this.lon = lon;
        }

        /**
         * Runs off the main thread, requesting nearby tracks for the stored coordinates with the
         * third argument passed as is; onResult hands the list to onTracksLoaded.
         */
        @Override
        protected List<NearbyTrack> runInBackground(Void... params) {
            ApiClient instance = ApiClient.getInstance();
            return instance.getNearbyTracks(lat, lon, 3);
        }

        @Override
        protected void onResult(List<NearbyTrack> nearbyTracks) {
            onTracksLoaded(nearbyTracks);
        }

        protected void onTracksLoaded(List<NearbyTrack> arr) {
            // A null or empty result hides the nearby badge.
            if (arr == null || arr.size() == 0) {
                hideNearbyBadge();
                return;
            }
            // compare tracks
            boolean needShowStar = false;
            // Each fetched track is looked up in the nearby page's list by link and tips.
            // needShowStar becomes true as soon as one fetched track has no match, and the outer
            // loop stops there. Example: fetched A and B, local list only A; A matches and gives
            // false, B does not and gives true, so showNearbyTracks runs. With no nearby page or
            // an empty local list, the whole result goes to showNearbyTracks.
            if (getNearbyFragment() != null) {
                List<NearbyTrack> list = getNearbyFragment().getMusicTracks();
                // 本地列表是空的
                if (list == null || list.size() == 0) {
                    showNearbyTracks(arr);
                } else {
                    boolean isSame = false;
                    outter:
                    for (NearbyTrack tmpNear : arr) {
                        if (needShowStar) {
                            break outter;
                        }
                        isSame = false;
                        for (NearbyTrack nearbyTrack : list) {
                            if ((tmpNear.getLink().equals(nearbyTrack.getLink()))
                                    && tmpNear.getTips().equals(nearbyTrack.getTips())) {
                                isSame = false;
                                break;
                            } else {
                                isSame = true;
                            }
                        }
                        needShowStar = isSame;
                    }
                    if (needShowStar) {
                        showNearbyTracks(arr);
                    } else {
                        //本身是隐藏的，或者没有新Banner
                        hideNearbyBadge();
                    }
                }

            } else {
                showNearbyTracks(arr);
            }
        }
    }

    /**
     * Marked coordinates are ignored. A new request starts only when no task is running: an
     * earlier finished task is cancelled and replaced, while a running one is left alone and this
     * call is dropped.
     */
    private void fetchNearbyTracks(double lat, double lon) {
        if (lat == Double.MIN_VALUE || lon == Double.MIN_VALUE) {
            return;
        }
        if (nearbyTask == null || nearbyTask.getStatus() != AsyncTask.Status.RUNNING) {
            if (nearbyTask != null) {
                nearbyTask.cancel(true);
            }
            nearbyTask = new NearbyTracksTask(getActivity(), this, lat, lon);
            nearbyTask.doExecute();
        }
    }

    public boolean hasTopicPending() {
        return ((MainActivity) getActivity()).isTopicPending();
    }

    public void openMainSettings() {
        ((MainActivity) getActivity()).clearTopicPending();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Asks the send button to show again each time the fragment resumes.
        refreshSendTrackButton();
    }

    public boolean isLoggedIn() {
        return !NeteaseMusicUtils.isAnonymous();
    }

    /**
     * The timeline has shown its first page: the send button may appear now.
     */
    public void onFirstLoadFinished() {
        refreshSendTrackButton();
    }

    /**
     * Shows the plain button only after the guide is finished and while the timeline tab is
     * selected.
     */
    public void refreshSendTrackButton() {
        if (!AppPreferences.isShowSendTrackGuide() && sendTrackButton != null && getCurrentIndex() == 0) {
            sendTrackButton.show(false);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removes the location callback and drops pending posts on the button, so delayed guide
        // steps do not run after teardown.
        LocationHelper.getInstance().removeCallback(locationListener);
        if (sendTrackButton != null) {
            sendTrackButton.removeCallbacks(null);
        }
    }

    /**
     * True when a push event is pending while the message bubble is shown, or when a topic is
     * pending.
     */
    private boolean hasPendingPush() {
        return (((MainActivity)getActivity()).isMessageBubbleShown() &&
                SessionManager.getInstance().hasPushEvent()) || hasTopicPending();
    }

    private boolean hasPendingSocialPush() {
        return ((MainActivity)getActivity()).isMessageBubbleShown() &&
                SessionManager.getInstance().hasNewSocialPush();
    }

    /**
     * Defaults to true. A pending push, or location having been switched off since view creation,
     * keeps it true, and the second case also resets timeline paging. Otherwise, when no social
     * push is pending, the result is true only if the timeline page is missing or empty. A pending
     * social push keeps the default.
     */
    @Override
    public boolean shouldReload(Bundle data) {
        boolean shouldRefresh = true;
        if (hasPendingPush() || (!NeteaseMusicUtils.isLocationEnabled() && wasLocationEnabled)) {
            if (!NeteaseMusicUtils.isLocationEnabled() && wasLocationEnabled) {
                FriendTrackFragment fragment = getTimelineFragment();
                if (fragment != null) {
                    fragment.resetPaging();
                }
            }
        } else if (!hasPendingSocialPush()) {
            FriendTrackFragment timeline = getTimelineFragment();
            shouldRefresh = timeline == null || timeline.isDataEmpty();
        }
        return shouldRefresh;
    }

    @Override
    public void loadData(Bundle data) {
        // Location switched off since creation: the flag is cleared so this branch runs only once,
        // and the timeline is reloaded if it is shown, otherwise the nearby page.
        if (!NeteaseMusicUtils.isLocationEnabled() && wasLocationEnabled) {
            wasLocationEnabled = false;
            BaseFragment page = getPage(getCurrentIndex() == 0 ? 0 : 1);
            if (page != null) {
                page.reload(null);
            }
            return;
        } else if (!hasPendingPush() && hasPendingSocialPush()) {
            if (hasPendingSocialPush()) {
                setCurrentIndex(2);
            }
            return;
        }

        // Every other case returns to the timeline. It is reloaded here only when it was already
        // selected; otherwise only the index changes.
        int oldCurrentIndex = getCurrentIndex();
        setCurrentIndex(0);
        if (oldCurrentIndex == 0) {
            FriendTrackFragment fragment = getTimelineFragment();
            if (fragment != null) {
                fragment.reload(null);
            }
        }
    }

    /**
     * Fetched from the activity on each call, unlike the nearbyBadge field that hideNearbyBadge
     * uses.
     */
    private BadgeView getNearbyBadge() {
        return ((MainActivity) getActivity()).bindViews();
    }

    public void clearNearbyBadge() {
        if (getNearbyBadge() != null) {
            getNearbyBadge().hideBadge(false);
        }
    }

    public void hideNearbyBadge() {
        if (nearbyBadge != null && nearbyBadge.isShown()) {
            nearbyBadge.hideBadge(false);
        }
    }

    /**
     * Zeroes the stored push's event count and hides the timeline badge. The activity's nearby
     * badge is cleared too once the friend and celebrity counts are also zero. Does nothing when
     * no push message is stored.
     */
    public void clearTimelineBadge() {
        PushMessage m = (PushMessage) SessionManager.getInstance().get("pushNewAll");
        if (m != null) {
            m.setEvent(0);
            if (timelineBadge != null) {
                timelineBadge.hideBadge(false);
            }

            //检查是否可以清除Nearby角标
            int celebrities = m.getCelebrityCount();
            int friends = m.getNewFiendCount();
            if (celebrities + friends == 0) {
                clearNearbyBadge();
            }
        }
    }

    /**
     * Mirror of clearTimelineBadge: zeroes the friend and celebrity counts, hides the friend
     * badge, and clears the activity's nearby badge when the event count is already zero.
     */
    public void clearFriendBadge() {
        PushMessage m = (PushMessage) SessionManager.getInstance().get("pushNewAll");
        if (m != null) {
            m.setCelebrityCount(0);
            m.setNewFiendCount(0);
            if (friendBadge != null) {
                friendBadge.hideBadge(false);
            }
            if(m.getEvent() == 0) {
                clearNearbyBadge();
            }
        }
    }

    public void showNearbyTracks(List<NearbyTrack> arr) {
        if (arr == null || arr.size() == 0) {
            return;
        }

        // Entries that are null, have banner id 0 or have a null link are skipped. The rest go to
        // the preference check as id strings, and the nearby tab badge shows only if that check
        // reports a new banner.
        List<String> bannerList = new ArrayList<String>();
        for (NearbyTrack nt : arr) {
            if (nt == null || nt.getNearByBannerId() == 0
                    || nt.getLink() == null) {
                continue;
            }
            bannerList.add(nt.getNearByBannerId() + "");
        }

        if (AppPreferences.hasNewNearByBanner(bannerList)) {
            updateBadgeView(1, nearbyBadge, true);
        }

    }

    public void setTimelineBadgeVisible(boolean val){
        updateBadgeView(0, timelineBadge, val);
    }

    public void setFriendBadgeVisible(boolean val){
        updateBadgeView(2, friendBadge, val);
    }

    /**
     * On show, the badge is created on first use. This needs the tab view to be a TextView; the
     * code widens and centres that view, sets the dot drawable, and stores the badge in the field
     * for its position so later calls reuse it. On hide, only an existing badge is acted on.
     */
    private void updateBadgeView(int position, BadgeView badgeView, boolean val){
        if(val){
            View targetView = getTabView(position);
            if (badgeView == null && targetView != null && targetView instanceof TextView) {
                if (tabTextViews != null && position < tabTextViews.length) {
                    tabTextViews[position] = (TextView) targetView;
                }
                // The badge is attached to the tab view; the other arguments are passed to
                // BadgeView as they stand.
                badgeView = new BadgeView(getActivity(), targetView, 7, NeteaseMusicUtils.dpToPx(20.0f));
                ((FrameLayout.LayoutParams) targetView.getLayoutParams()).width = FrameLayout.LayoutParams.MATCH_PARENT;
                ((FrameLayout.LayoutParams) targetView.getLayoutParams()).gravity = Gravity.CENTER;
                badgeView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.actionbar_menu_dot, 0);
                badgeView.setBackgroundColor(Color.TRANSPARENT);
                applyBadgeBackground(badgeView);
                switch (position){
                    case 0:
                        timelineBadge = badgeView;
                        break;
                    case 1:
                        nearbyBadge = badgeView;
                        break;
                    case 2:
                        friendBadge = badgeView;
                        break;
                }
            }
            if (badgeView != null) {
                // A badge that is already visible is not shown again.
                if (!badgeView.isShown()) {
                    badgeView.showBadge(true);
                }
            }
        } else {
            if (badgeView != null) {
                badgeView.hide();
            }
        }
    }

    /**
     * Example: event 0 with 2 new friends and 1 celebrity hides the timeline badge and shows the
     * friend badge. The friend page also gets the message, but only while its tab is selected. A
     * null message changes nothing.
     */
    public void updateBadges(PushMessage msg){
        if(msg != null) {
            setTimelineBadgeVisible(msg.getEvent() > 0);
            setFriendBadgeVisible((msg.getNewFiendCount() + msg.getCelebrityCount()) > 0);
            if(getCurrentIndex() == 2 && getFriendFragment() != null) {
                getFriendFragment().updateBadges(msg);
            }
        }
    }

    /**
     * Only marks the friend page for reload; the profile and code are not used here.
     */
    public void onProfileLoaded(Profile profile, int rsCode) {
        if(getFriendFragment() != null) {
            getFriendFragment().setNeedReload(true);
        }
    }

    /**
     * Passes the profile to each existing child page so the names shown in them follow the change.
     */
    public void updateProfile(Profile profile) {
        if(getFriendFragment() != null) {
            FriendRecommendFragment fragment = getFriendFragment();
            fragment.updateProfileAlias(profile);
        }
        if(getTimelineFragment() != null) {
            getTimelineFragment().updateUserProfile(profile);
        }
        if(getNearbyFragment() != null) {
            getNearbyFragment().updateUserAlias(profile);
        }
    }

    private NearbyTracksTask nearbyTask = null;

    /**
     * True only when the timeline badge exists and is shown.
     */
    public boolean isNearbyBadgeShown() {
        return timelineBadge != null && timelineBadge.isShown();
    }

    public TextView getToastView() {
        return toastView;
    }

    public CustomThemeIconFABImageView getSendTrackButton() {
        return sendTrackButton;
    }

    // 上次刷新时间
    public long lastRefreshTime = 0;

    /**
     * Wall-clock milliseconds that refreshLocation compares against; 0 means no request has been
     * made yet.
     */
    public void setLastRefreshTime(long time) {
        this.lastRefreshTime = time;
    }

    // 每半个小时最多刷新一次地理位置
    public void refreshLocation() {
        // Requests location on the first call, then at most once per 30 * 60 * 1000 = 1,800,000 ms
        // (30 minutes). The callback then calls fetchNearbyTracks.
        if (lastRefreshTime == 0 || System.currentTimeMillis() - lastRefreshTime > 30 * 60 * 1000) {
            lastRefreshTime = System.currentTimeMillis();
            addLocationListener(locationListener);
        }
    }

    public void addLocationListener(LocationHelper.LocationCallback listener) {
        LocationHelper.getInstance().addCallback(listener);
    }

    /** The shown tab's index (2 is the friends page), under the name the friends page calls. */
    public int getPageType() {
        return getCurrentIndex();
    }
}
