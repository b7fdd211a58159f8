/*
 * Shows one artist's page: a collapsible header with a background image and subscribe and profile
 * buttons, above a four-tab pager of fragments (songs, albums, MVs and artist info) that each hold
 * a list with id pagerListview. The artist id comes from the intent, both in onCreate and in
 * onNewIntent, and a new id resets the header and every page. Each time a page is selected,
 * bindViews moves the touch and scroll listeners to that page's list. Pulling that list down grows
 * the header between minHeaderHeight and maxHeaderHeight, and scrolling it shrinks the header
 * toward the tab strip, fading the buttons and darkening the toolbar's ParallaxDrawable
 * background. Tab counts, the artist, concert alerts and the background URL are pushed in through
 * public methods.
 */
package com.netease.cloudmusic.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v7.widget.Toolbar;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.imagepipeline.bitmaps.PlatformBitmapFactory;
import com.facebook.imagepipeline.core.ExecutorSupplier;
import com.netease.cloudmusic.NeteaseMusicApplication;
import com.netease.cloudmusic.PlaybackDialogs;
import com.netease.cloudmusic.coolpad.R;
import com.netease.cloudmusic.data.api.ApiClient;
import com.netease.cloudmusic.fragment.ArtistAlbumFragment;
import com.netease.cloudmusic.fragment.ArtistDetailFragment;
import com.netease.cloudmusic.fragment.ArtistInfoFragment;
import com.netease.cloudmusic.fragment.ArtistMvListFragment;
import com.netease.cloudmusic.fragment.ArtistSongListFragment;
import com.netease.cloudmusic.fragment.BaseFragment;
import com.netease.cloudmusic.fragment.PlayListMusicFragment;
import com.netease.cloudmusic.meta.Artist;
import com.netease.cloudmusic.meta.MusicInfo;
import com.netease.cloudmusic.meta.virtual.ConcertInfo;
import com.netease.cloudmusic.meta.virtual.PlayExtraInfo;
import com.netease.cloudmusic.task.ArtistSubscribeTask;
import com.netease.cloudmusic.task.CollectTask;
import com.netease.cloudmusic.task.NeteaseAsyncTask;
import com.netease.cloudmusic.theme.core.ThemeUtils;
import com.netease.cloudmusic.theme.ui.MessageBubbleWithNumber;
import com.netease.cloudmusic.ui.BadgeView;
import com.netease.cloudmusic.ui.HeightAnimations;
import com.netease.cloudmusic.ui.NeteaseMusicViewPager;
import com.netease.cloudmusic.ui.PagerListView;
import com.netease.cloudmusic.ui.PagerSlidingTabStrip;
import com.netease.cloudmusic.ui.drawable.ParallaxDrawable;
import com.netease.cloudmusic.utils.DeviceUtils;
import com.netease.cloudmusic.utils.FrescoImageHelper;
import com.netease.cloudmusic.utils.ImageUrlUtils;
import com.netease.cloudmusic.utils.LogWriter;
import com.netease.cloudmusic.utils.NeteaseMusicUtils;
import com.netease.cloudmusic.utils.StringUtils;

import java.util.List;

/**
 * Pages hold their own lists. The activity keeps header size and touch state in fields that are
 * shared by whichever page is current.
 */
public class ArtistActivity extends TabPagerActivity {

    /**
     * Pager positions. The adapter, the fragment lookups and the per-tab logging all rely on this
     * order.
     */
    private static final int TAB_INDEX_DETAIL = 0;
    private static final int TAB_INDEX_ALBUM = 1;
    private static final int TAB_INDEX_MV = 2;
    private static final int TAB_INDEX_INFO = 3;

    /**
     * Titles handed to setTabTitles. The album and MV slots are later replaced with "title count"
     * strings by updateTabCounts.
     */
    private String[] tabTitles2 = new String[4];

    private long artistId;

    private View headerView;
    private ImageView backgroundImage;

    /**
     * Height the header may not shrink below, minus the tab strip's height. Set from
     * getStatusBarOffset in onCreate.
     */
    private int tabBarHeight;
    /**
     * Last scroll state reported by the current page's list.
     */
    private int scrollState;
    /**
     * Y of the previous touch event. Zero means no previous point, so the next move only records
     * its position; onScroll resets it to zero when no drag is running.
     */
    private float lastTouchY;

    /**
     * True while the touch handler is resizing the header by hand, so onScroll leaves the header
     * alone during that time.
     */
    private boolean isDragging = false;
    /**
     * Set when the artist has a profile account. Only then does updateHeaderAlpha show or fade the
     * profile button.
     */
    private boolean hasProfileHomePage;
    private int maxHeaderHeight;
    private int minHeaderHeight;

    private TextView subscribeButton;
    private TextView profileHomePageButton;

    private BadgeView countBadge;

    /**
     * Darkness last applied to the toolbar background. setBackgroundProgress compares against it
     * to skip repeats.
     */
    private float backgroundProgress;

    /**
     * Every pager fragment is cast to this type in onNewIntent, so each page must implement it.
     * reset is called there when a different artist is loaded.
     */
    public interface BackStackListener {
        public void reset();

        /**
         * The page's own reset, which reset leads to.
         */
        public void resetState();
    }

    /**
     * Call again after each page change: both loops attach listeners only to the current page's
     * list and clear them on the rest.
     */
    public void bindViews(){
        updateTouchListeners();
        updateScrollListeners();
    }

    /**
     * Pops the fragment back stack first, such as the song list added by showInfoFragment, and
     * only falls back to the default back handling when that stack is empty. An
     * IllegalStateException from the pop is swallowed, so that back press then does nothing.
     */
    @Override
    public void handleBack() {
        if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
            try {
                getSupportFragmentManager().popBackStack();
            } catch (IllegalStateException e){}
        } else {
            super.handleBack();
        }
    }

    @Override
    public void setSupportActionBar(Toolbar toolbar) {
        super.setSupportActionBar(toolbar);
        // Night theme recolours the toolbar right after it is installed.
        if (getThemeConfig().isNightTheme()) {
            applyToolbarTheme();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_artist_page);
        setTitle(R.string.artist);
        // Slot order must match the TAB_INDEX constants, since the adapter and updateTabCounts
        // index the same positions.
        tabTitles2[0] = getResources().getString(R.string.artistTOP50);
        tabTitles2[1] = getResources().getString(R.string.album);
        tabTitles2[2] = getResources().getString(R.string.mv);
        tabTitles2[3] = getResources().getString(R.string.artistDetail);

        subscribeButton = (TextView) findViewById(R.id.subscribeBtn);
        // Subscribing needs a logged-in user, otherwise the login screen opens. The task's
        // callback calls getShareBitmap to redraw the button from the artist's new subscribed
        // state. Nothing happens before the detail fragment has loaded an artist.
        subscribeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LogWriter.logEvent("i115");
                final Artist artist = getArtist();
                if (artist!=null) {
                    if (!NeteaseMusicUtils.needLogin()) {
                        new ArtistSubscribeTask(ArtistActivity.this, artist, new CollectTask.CollectCallback() {
                            @Override
                            public void onResult(int code) {
                                getShareBitmap();
                            }
                        }, true).doExecute(new Void[0]);
                    } else {
                        LoginActivity.start(ArtistActivity.this);
                    }
                }
            }
        });
        headerView = findViewById(R.id.artistHeader);
        backgroundImage = (ImageView) findViewById(R.id.artistBackground);
        profileHomePageButton = (TextView) findViewById(R.id.profileHomePageBtn);
        // Hidden until updateTabCounts reports a profile id above zero.
        profileHomePageButton.setVisibility(View.GONE);
        profileHomePageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LogWriter.logEvent("i115");
                Artist artist = getArtist();
                if (artist!=null) {
                    ProfileActivity.startWithUserId(ArtistActivity.this, artist.getAccountId());
                }
            }
        });

        profileHomePageButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.profile_btn_icn_artist, 0, 0, 0);
        profileHomePageButton.setBackgroundResource(R.drawable.header_action_bg);
        profileHomePageButton.setText(R.string.openProfileHomePage);

        if(getThemeConfig().isNightTheme()) {
            profileHomePageButton.getBackground().mutate().setAlpha(153);
            ThemeUtils.tintDrawable(profileHomePageButton.getCompoundDrawables()[0], -5394765);
        }

        // Builds the pager and tab strip. It must run before the header sizing below, which reads
        // the views it sets up.
        setupViews();

        // The collapsed-but-open header height: the background's minimum plus the action bar, plus
        // the status bar on KitKat and later, where the status bar is translucent. For example 160
        // + 144 + 72 = 376 px.
        minHeaderHeight = getResources().getDimensionPixelSize(R.dimen.artistBgMinHeight) + NeteaseMusicUtils.getActionBarHeight(this) +
                (DeviceUtils.isKitKatOrLater() ? NeteaseMusicUtils.getStatusBarHeight(this) : 0);
        // First bound for pulling the header down. scaleBackground narrows it again once a
        // background bitmap is known.
        maxHeaderHeight = getMaxHeaderHeight();

        headerView.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, minHeaderHeight));
        tabBarHeight = getStatusBarOffset();
        // Runs last because it needs backgroundImage and minHeaderHeight. For a valid id it also
        // installs the toolbar's ParallaxDrawable, which setBackgroundProgress later casts to.
        loadArtistFromIntent();
    }

    /**
     * Before KitKat the status bar is not drawn under the layout, so only the action bar height
     * counts. Otherwise NeteaseMusicUtils.getActionBarHeightWithStatusBar is used.
     */
    private int getStatusBarOffset() {
        return !DeviceUtils.isKitKatOrLater() ? NeteaseMusicUtils.getActionBarHeight(this) :
                NeteaseMusicUtils.getActionBarHeightWithStatusBar(this);
    }

    /**
     * Order matters: titles, pager and strip are handed to the base class before the adapter and
     * the default tabs are attached.
     */
    private void setupViews() {
        setTabTitles(tabTitles2);
        setViewPager((NeteaseMusicViewPager) findViewById(R.id.viewPager));
        setTabStrip((PagerSlidingTabStrip) findViewById(R.id.tabLayout));
        setPagerAdapter(new ArtistPagerAdapter(getSupportFragmentManager()));

        setupDefaultTabs();
    }

    /**
     * Positions 0 to 3 each create a fresh fragment of their tab's class, and any other position
     * yields null. FragmentPagerAdapter keeps created fragments under its own tags, which
     * setPlaylistButtonVisibility looks up.
     */
    class ArtistPagerAdapter extends FragmentPagerAdapter {

        public ArtistPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            Fragment fragment = null;
            switch (position) {
                case TAB_INDEX_DETAIL:
                    fragment = ArtistDetailFragment.instantiate(ArtistActivity.this, ArtistDetailFragment.class.getName(),
                            null);
                    break;
                case TAB_INDEX_ALBUM:
                    fragment = ArtistAlbumFragment.instantiate(ArtistActivity.this, ArtistAlbumFragment.class.getName(),
                            null);
                    break;
                case TAB_INDEX_MV:
                    fragment = ArtistMvListFragment.instantiate(ArtistActivity.this, ArtistMvListFragment.class.getName(),
                            null);
                    break;
                case TAB_INDEX_INFO:
                    fragment = ArtistInfoFragment.instantiate(ArtistActivity.this, ArtistInfoFragment.class.getName(),
                            null);
                default:
                    break;
            }
            return fragment;
        }

        @Override
        public int getCount() {
            // Uses the base class's tabTitles array, which setTabTitles filled from tabTitles2, so
            // the page count follows the four titles.
            return tabTitles.length;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return tabTitles[position];
        }
    }

    /**
     * Called once the detail data arrives. It refreshes the subscribe button, shows the profile
     * button only for an id above zero, and rewrites the album and MV titles with their counts.
     * Each title is then restyled from its third character to the end, in a theme grey at 10 dip,
     * before it is pushed to the strip.
     */
    public void updateTabCounts(int albumCount, int mvCount, long artistProfileId) {
        getShareBitmap();

        if (artistProfileId > 0) {
            hasProfileHomePage = true;
            profileHomePageButton.setVisibility(View.VISIBLE);
        } else {
            hasProfileHomePage = false;
            profileHomePageButton.setVisibility(View.GONE);
        }
        tabTitles2[TAB_INDEX_ALBUM] = getString(R.string.album) + " " + albumCount;
        tabTitles2[TAB_INDEX_MV] = getString(R.string.mv) + " " + mvCount;
        NeteaseMusicApplication.getInstance().getThemeManager();
        // Only positions 1 and 2 (album and MV) carry counts.
        for (int i = 1; i <= 2; i++) {
            SpannableString spannableString = new SpannableString(tabTitles2[i]);
            spannableString.setSpan(new ForegroundColorSpan(getThemeConfig().getThemeColor(R.color.theme_color_c5_888)),
                    2, tabTitles2[i].length(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            spannableString.setSpan(new AbsoluteSizeSpan(10, true), 2, tabTitles2[i].length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            setTabTitle(i, spannableString);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent must come first, because loadArtistFromIntent reads the id from getIntent().
        setIntent(intent);
        // Only a different, valid artist goes down this path. The header is returned to its
        // collapsed size at full alpha, both buttons are hidden until new data arrives, and every
        // created page is told to reset.
        if (loadArtistFromIntent()) {
            headerView.getLayoutParams().height = minHeaderHeight;
            updateHeaderAlpha(1f, minHeaderHeight);
            hasProfileHomePage = false;
            subscribeButton.setVisibility(View.GONE);
            if(profileHomePageButton!=null) {
                profileHomePageButton.setVisibility(View.GONE);
            }
            for (int i = 0; i < viewPager.getAdapter().getCount(); ++i) {
                BaseFragment fragment = setPlaylistButtonVisibility(i);
                if (fragment != null) {
                    ((BackStackListener) fragment).reset();
                }
            }
            // Switching tabs lets onPageSelected reload the detail page. If it is already current
            // there is no page change, so it is reloaded here directly.
            if (getCurrentTab() != TAB_INDEX_DETAIL) {
                selectTab(TAB_INDEX_DETAIL);
            } else {
                BaseFragment fragment = setPlaylistButtonVisibility(TAB_INDEX_DETAIL);
                if (fragment != null) {
                    fragment.reload(null);
                }
            }
        }
    }

    /**
     * Reads the artist id from the intent; returns true when another artist was loaded.
     **/
    private boolean loadArtistFromIntent() {
        // Three outcomes. An id of zero or below shows a toast and finishes, returning false. The
        // same id returns false, but if a target music id is present it selects the detail tab and
        // reloads it with the intent extras. A new id swaps in the default background, installs it
        // as the toolbar background and returns true.
        boolean isSameArtist = false, isNeedReloadBackground = false;
        long prevId = artistId;
        artistId = getIntent().getLongExtra("artistId", 0);
        if (artistId <= 0) {
            PlaybackDialogs.showToastRes(this, R.string.artistCantFind);
            finish();
        } else if (prevId == artistId) {
            isSameArtist = true;
            if (getIntent().getLongExtra("TARGET_MUSIC_ID", 0) != 0) {
                selectTab(TAB_INDEX_DETAIL);
                BaseFragment artistFragment = setPlaylistButtonVisibility(TAB_INDEX_DETAIL);
                // Assumes the detail fragment already exists, which holds when the same artist was
                // loaded before.
                artistFragment.reload(getIntent().getExtras());
            }
        } else {
            Drawable background = getResources().getDrawable(R.drawable.default_artist_ban);
            // scaleBackground is called for its side effect of resetting maxHeaderHeight to this
            // image's proportions; it hands back the same bitmap.
            backgroundImage.setImageBitmap(scaleBackground(((BitmapDrawable) background).getBitmap()));
            applyBlur(((BitmapDrawable) backgroundImage.getDrawable()).getBitmap());
            isNeedReloadBackground = true;
        }
        return !isSameArtist && isNeedReloadBackground;
    }

    /**
     * Despite its name it only refreshes the subscribe button: check icon and "collected" text
     * when the artist is subscribed, add icon and "collect" otherwise. It does nothing while
     * getArtist is null.
     */
    public void getShareBitmap() {
        Artist artist = getArtist();
        if (artist != null) {
            subscribeButton.setVisibility(View.VISIBLE);
            subscribeButton.setCompoundDrawablesWithIntrinsicBounds(artist.isSubscribed() ?
                    R.drawable.profile_btn_icn_check : R.drawable.profile_btn_icn_add, 0, 0, 0);
            subscribeButton.setBackgroundResource(R.drawable.header_action_bg);
            subscribeButton.setText(artist.isSubscribed() ? R.string.collected : R.string.collect);
            if(getThemeConfig().isNightTheme()) {
                subscribeButton.getBackground().mutate().setAlpha(153);
                 ThemeUtils.tintDrawable(subscribeButton.getCompoundDrawables()[0], -5394765);
            }
        }
    }

    public int getTabStripHeight() {
        return tabStrip.getHeight();
    }

    public int getHeaderHeight() {
        return headerView.getLayoutParams().height;
    }

    public long getArtistId() {
        return artistId;
    }

    /**
     * Null until the detail page's fragment has been created by the pager.
     */
    public Artist getArtist() {
        ArtistDetailFragment artistFragment = (ArtistDetailFragment) setPlaylistButtonVisibility(TAB_INDEX_DETAIL);
        return artistFragment == null ? null : artistFragment.getArtist();
    }

    /**
     * Loads the artist's background from url. A blank url first pins maxHeaderHeight to
     * minHeaderHeight, so the header cannot be pulled open. The request asks for a thumbnail of
     * screen width by the maximum header height. The listener is tied to this activity's
     * lifecycle, and when the bitmap is ready it replaces the image, recomputes maxHeaderHeight
     * from the bitmap's proportions and rebuilds the toolbar background from it.
     */
    public void logMiniBarClick(String url) {
        int targetWidth = getResources().getDisplayMetrics().widthPixels, targetHeight = getMaxHeaderHeight();
        if (StringUtils.isBlank(url)) {
            maxHeaderHeight = minHeaderHeight;
        }
        url = ImageUrlUtils.getThumbnailUrlNoQuality(url, targetWidth, targetHeight);
        FrescoImageHelper.checkImageCached(url, new FrescoImageHelper.LifecycleImageListener(this) {
            @Override
            public void onBitmapReady(Bitmap bitmap, PlatformBitmapFactory bitmapFactory, ExecutorSupplier executorSupplier) {
                backgroundImage.setImageBitmap(scaleBackground(bitmap));
                applyBlur(bitmap);
            }
        });
    }

    /**
     * The badge is built once, anchored to the info tab's view, as a tinted dot with a transparent
     * background. Later calls just show it again. If the tab view does not exist yet, nothing is
     * created.
     */
    public void showCountBadge() {
        View tabView = getTabView(TAB_INDEX_INFO);
        if (countBadge == null) {
            if (tabView != null) {
                countBadge = new BadgeView(this, tabView);
                countBadge.setBadgeMargins(NeteaseMusicUtils.dpToPx(4.0F), NeteaseMusicUtils.dpToPx(9.0F));
                countBadge.setBadgePosition(2);
                ((FrameLayout.LayoutParams) tabView.getLayoutParams()).width = FrameLayout.LayoutParams.MATCH_PARENT;
                ((FrameLayout.LayoutParams) tabView.getLayoutParams()).gravity = Gravity.CENTER;
                Drawable unreadDot = getResources().getDrawable(R.drawable.actionbar_menu_dot);
                ThemeUtils.tintDrawable(unreadDot ,MessageBubbleWithNumber.getBubbleBg());

                countBadge.setCompoundDrawablesWithIntrinsicBounds(null,null,unreadDot,null);
                countBadge.setBackgroundColor(Color.TRANSPARENT);
                countBadge.showBadge(true);
            }
        } else {
            countBadge.showBadge(true);
        }
    }

    /**
     * Hands the concert info to the info page if it exists. Unread info is marked read at once
     * when the info tab is on screen; otherwise it raises the badge, which onPageSelected clears
     * when that tab is opened.
     */
    public void updateConcertBadge(ConcertInfo info) {
        final ArtistInfoFragment infoPage = (ArtistInfoFragment) setPlaylistButtonVisibility(TAB_INDEX_INFO);
        if (infoPage != null) {
            infoPage.showConcertInfo(info, artistId);
        }
        if (info != null && !info.isHasRead()) {
            if (getCurrentTab() == TAB_INDEX_INFO) {
                markConcertRead(artistId);
            } else {
                showCountBadge();
            }
        }
    }

    /**
     * The API call runs through NeteaseAsyncTask.submit rather than inline on the caller's thread.
     */
    public void markConcertRead(final long artistId) {
        NeteaseAsyncTask.submit(new Runnable() {
            @Override
            public void run() {
                ApiClient.getInstance().markConcertRead(artistId);
            }
        });
    }

    /**
     * Needs an existing badge, as onPageSelected checks first. Dropping the reference makes the
     * next showCountBadge build a new one.
     */
    public void dismissCountBadge(final long artistId) {
        markConcertRead(artistId);
        countBadge.hideBadge(countBadge.isShown());
        countBadge = null;
    }

    /**
     * Sets maxHeaderHeight to the bitmap's height when scaled to screen width, capped by
     * getMaxHeaderHeight. For example, width 1080 and a 640×480 bitmap give 810; with a cap of 600
     * the result is 600.
     */
    private Bitmap scaleBackground(Bitmap bm) {
        int winWidth = getResources().getDisplayMetrics().widthPixels;
        maxHeaderHeight = Math.min(getMaxHeaderHeight(), (int) (winWidth * 1.0 / bm.getWidth() * bm.getHeight()));
        return bm;
    }

    /**
     * The smaller of three times the minimum background height and three quarters of the screen
     * height. For example, 200 px and 1920 px give min(600, 1440) = 600.
     */
    private int getMaxHeaderHeight() {
        return (int) Math.min(getResources().getDimension(R.dimen.artistBgMinHeight) * 3,
                getResources().getDisplayMetrics().heightPixels * 3 / 4);
    }

    /**
     * Lets a downward drag on the current page's list grow the header, and animates it back on
     * release. The list's first row's first child is a placeholder kept at the header's height, so
     * the content stays just below the header. Pages whose fragment or view does not exist yet are
     * skipped.
     */
    private void updateTouchListeners() {
        for (int i = 0; i < viewPager.getAdapter().getCount(); ++i) {
            final Fragment fragment = setPlaylistButtonVisibility(i);
            if (fragment == null || fragment.getView() == null) {
                continue;
            }
            final PagerListView listView = (PagerListView) fragment.getView().findViewById(R.id.pagerListview);
            if (i == viewPager.getCurrentItem()) {
                listView.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View view, MotionEvent motionEvent) {
                        switch (motionEvent.getAction()) {
                            // On release an expanded header and its placeholder both animate back
                            // to minHeaderHeight over 300 ms.
                            case MotionEvent.ACTION_UP:
                                isDragging = false;
                                if (headerView.getLayoutParams().height > minHeaderHeight) {
                                    HeightAnimations.HeightAnimation headerAnim = HeightAnimations.createHeightAnimation(headerView, 300, minHeaderHeight);
                                    headerView.startAnimation(headerAnim);
                                    if (listView.getChildAt(0) != null) {
                                        View placeHolder = ((ViewGroup) listView.getChildAt(0)).getChildAt(0);
                                        HeightAnimations.HeightAnimation holderAnim = HeightAnimations.createHeightAnimation(placeHolder, 300, minHeaderHeight);
                                        placeHolder.startAnimation(holderAnim);
                                    }
                                }
                                break;
                            case MotionEvent.ACTION_DOWN:
                                lastTouchY = motionEvent.getY();
                                break;
                            case MotionEvent.ACTION_CANCEL:
                                isDragging = false;
                                break;
                            case MotionEvent.ACTION_MOVE:
                                final float currentY = motionEvent.getY();
                                // No previous point yet, which happens after onScroll cleared it,
                                // so this event only records the position and moves nothing.
                                if (lastTouchY == 0) {
                                    lastTouchY = currentY;
                                    break;
                                }
                                int delta = (int) (currentY - lastTouchY);
                                lastTouchY = currentY;
                                isDragging = false;
                                // A delta of zero or more means the finger moved down. The header
                                // grows only if it is within its bounds and the list's first row
                                // sits flush at the top. The event is consumed so the list does
                                // not scroll at the same time. Example: min 500, max 800, header
                                // 780 and a delta of 40 give 820, clamped to 800.
                                if (delta >= 0) {
                                    // With no rows there is no placeholder to resize, so the move
                                    // is swallowed.
                                    if (listView.getChildAt(0) == null) {
                                        return true;
                                    }
                                    if (!(headerView.getLayoutParams().height < minHeaderHeight) && !(headerView.getLayoutParams().height > maxHeaderHeight) && !(listView.getChildAt(0).getTop() != 0)) {
                                        isDragging = true;
                                        ViewGroup.LayoutParams headerParam = headerView.getLayoutParams();
                                        headerParam.height += delta;
                                        if (headerView.getLayoutParams().height > maxHeaderHeight) {
                                            headerView.getLayoutParams().height = maxHeaderHeight;
                                        }
                                        headerView.requestLayout();
                                        if (headerView.getLayoutParams().height > minHeaderHeight) {
                                            View placeHolder = ((ViewGroup) listView.getChildAt(0)).getChildAt(0);
                                            placeHolder.getLayoutParams().height = headerView.getLayoutParams().height;
                                            placeHolder.requestLayout();
                                        }

                                        return true;
                                    }
                                } else {
                                    if (headerView.getLayoutParams().height > minHeaderHeight) {
                                        isDragging = true;
                                        ViewGroup.LayoutParams headerParam = headerView.getLayoutParams();
                                        headerParam.height += delta;
                                        if (headerView.getLayoutParams().height < minHeaderHeight) {
                                            headerView.getLayoutParams().height = minHeaderHeight;
                                        }
                                        headerView.requestLayout();
                                        if (headerView.getLayoutParams().height > minHeaderHeight) {
                                            View placeHolder = ((ViewGroup) listView.getChildAt(0)).getChildAt(0);
                                            placeHolder.getLayoutParams().height = headerView.getLayoutParams().height;
                                            placeHolder.requestLayout();
                                            return true;
                                        }
                                    }
                                }
                                break;
                        }

                        return false;
                    }
                });
            } else {
                listView.setOnTouchListener(null);
            }
        }
    }

    /**
     * Only the current page drives the header from its scroll position. When that scroll settles,
     * every other created page's list is placed so that row 1 starts just below the header,
     * keeping their tops in step with the header when the user switches tabs.
     */
    private void updateScrollListeners() {
        for (int i = 0; i < viewPager.getAdapter().getCount(); ++i) {
            BaseFragment fragment = setPlaylistButtonVisibility(i);
            if (fragment == null || fragment.getView() == null) {
                continue;
            }
            ListView listView = (ListView) fragment.getView().findViewById(R.id.pagerListview);
            if (i == viewPager.getCurrentItem()) {
                listView.setOnScrollListener(new AbsListView.OnScrollListener() {
                    @Override
                    public void onScrollStateChanged(AbsListView absListView, int scrollState) {
                        ArtistActivity.this.scrollState = scrollState;
                        if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                            for (int j = 0; j < viewPager.getAdapter().getCount(); ++j) {
                                if (j != viewPager.getCurrentItem()) {
                                    BaseFragment baseFragment = setPlaylistButtonVisibility(j);
                                    if (baseFragment == null || baseFragment.getView() == null) {
                                        continue;
                                    }
                                    ListView list = (ListView) baseFragment.getView().findViewById(R.id.pagerListview);
                                    // Lists still showing their first row are realigned, and when
                                    // the header is taller than the tab strip every list is
                                    // realigned.
                                    if (list.getFirstVisiblePosition() == 0 || headerView.getLayoutParams().height > tabStrip.getHeight()) {
                                        list.setSelectionFromTop(1, headerView.getLayoutParams().height);
                                    }
                                }
                            }
                        }
                    }

                    @Override
                    public void onScroll(AbsListView absListView, int firstVisibleItem, int i1, int i2) {
                        // While the touch handler resizes the header, scrolling must not fight it.
                        // Otherwise the touch point is cleared so the next drag starts fresh.
                        if (!isDragging) {
                            lastTouchY = 0;
                            updateHeaderOnScroll(firstVisibleItem, absListView);
                        }
                    }
                });
            } else {
                listView.setOnScrollListener(null);
            }
        }
    }

    /**
     * While row 0 is visible the header is minHeaderHeight plus that row's top, which goes
     * negative as it scrolls away. Past row 0 it is pinned to the collapsed size, tabBarHeight
     * plus the strip's height, and it is always clamped between the two. Example: min 600, tabBar
     * 200, strip 100 and a top of -150 give 450 and alpha (450-300)/300 = 0.5. The background then
     * gets darkness 0.5 and offset 350.
     */
    public void updateHeaderOnScroll(int index, AbsListView absListView) {
        ViewGroup.LayoutParams params = headerView.getLayoutParams();
        if (index == 0) {
            params.height = minHeaderHeight + (absListView.getChildAt(0) != null ? absListView.getChildAt(0).getTop() : 0);
        } else {
            params.height = tabBarHeight + tabStrip.getHeight();
        }
        if (params.height < tabBarHeight + tabStrip.getHeight()) {
            params.height = tabBarHeight + tabStrip.getHeight();
        } else if (params.height > minHeaderHeight) {
            params.height = minHeaderHeight;
        }
        headerView.setLayoutParams(params);
        float maxAlpha = minHeaderHeight - tabBarHeight - tabStrip.getHeight();
        float currentAlpha = (params.height - tabBarHeight - tabStrip.getHeight()) * 1.0f / maxAlpha;
        updateHeaderAlpha(currentAlpha, params.height - tabStrip.getHeight());
    }

    /**
     * The background darkens as the header collapses (1 - alpha). At alpha 0 both buttons hide;
     * otherwise they show and fade with alpha, the profile button only when the artist has one.
     */
    private void updateHeaderAlpha(float alpha, float offsetHeight) {
        setBackgroundAlpha(1 - alpha, offsetHeight);
        if (alpha == 0) {
            subscribeButton.setVisibility(View.GONE);
            if(hasProfileHomePage) {
                profileHomePageButton.setVisibility(View.GONE);
            }
        } else {
            subscribeButton.setVisibility(View.VISIBLE);
            if(hasProfileHomePage) {
                profileHomePageButton.setVisibility(View.VISIBLE);
                profileHomePageButton.setAlpha(alpha);
            }
            subscribeButton.setAlpha(alpha);
        }
    }

    /**
     * REORDER_TO_FRONT brings a running instance forward instead of stacking a new one, so a
     * second artist arrives through onNewIntent.
     */
    public static void start(Context context, long artistId) {
        Intent intent = new Intent(context, ArtistActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        intent.putExtra("artistId", artistId);
        context.startActivity(intent);
    }

    /** start under the name the song identify page calls. */
    public static void startWithTargetMusic(Context context, long artistId, long targetMusicId) {
        Intent intent = new Intent(context, ArtistActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        intent.putExtra("artistId", artistId);
        intent.putExtra("TARGET_MUSIC_ID", targetMusicId);
        context.startActivity(intent);
    }

    @Override
    public BaseFragment setPlaylistButtonVisibility(int position) {
        String tag = "android:switcher:" + R.id.viewPager + ":" + position;
        return (BaseFragment) getSupportFragmentManager().findFragmentByTag(tag);
    }

    public int getMinHeaderHeight() {
        return minHeaderHeight;
    }

    /**
     * Moves the listeners to the new page, reloads it, and lines its list up under the header when
     * the header is taller than the strip or the list is at its top. It then logs per-tab events.
     * Opening the info tab reports a concert impression and logs "alert" 1 if a badge was pending,
     * clearing it, or 0 otherwise.
     */
    @Override
    public void onPageSelected(int position) {
        super.onPageSelected(position);
        bindViews();

        BaseFragment fragment = setPlaylistButtonVisibility(position);
        if (fragment != null) {
            fragment.reload(null);
        }
        BaseFragment currentFragment = setPlaylistButtonVisibility(getCurrentTab());
        if (currentFragment != null && currentFragment.getView() != null) {
            PagerListView listView = (PagerListView) currentFragment.getView().findViewById(R.id.pagerListview);
            if (headerView.getLayoutParams().height > tabStrip.getHeight() || listView.getFirstVisiblePosition() == 0) {
                listView.setSelectionFromTop(1, headerView.getLayoutParams().height);
            }
        }

        if (position == TAB_INDEX_ALBUM) {
            LogWriter.logEvent("i112");
        } else if (position == TAB_INDEX_INFO) {
            LogWriter.logEvent("i113");

            if (fragment != null && fragment instanceof ArtistInfoFragment) {
                ((ArtistInfoFragment) fragment).reportConcertImpression();
            }

            if (countBadge != null) {
                dismissCountBadge(artistId);
                LogWriter.logEvent("i1131");
                LogWriter.logWithArgs("page"
                        , new Object[] {"type", "artistinfo"
                                , "id", "" + artistId
                                , "alert", "1"});
            } else {
                LogWriter.logWithArgs("page"
                        , new Object[] {"type", "artistinfo"
                                , "id", "" + artistId
                                , "alert", "0"});
            }
        } else if (position == TAB_INDEX_MV) {
            LogWriter.logEvent("i161");
        }
    }

    public ArtistDetailFragment getArtistFragment() {
        return (ArtistDetailFragment) setPlaylistButtonVisibility(TAB_INDEX_DETAIL);
    }

    @Override
    protected void updatePlaybackInfo(long repeatType, int shuffleMode, long state) {
        ArtistDetailFragment fragment = getArtistFragment();
        // Skipped until the detail page has loaded its songs.
        if (fragment != null && fragment.isLoaded()) {
            fragment.updateMusicState(repeatType, shuffleMode, state);
        }
    }

    @Override
    protected boolean isTranslucentToolbar() {
        return false;
    }

    @Override
    protected boolean isImmersiveToolbar() {
        return false;
    }

    @Override
    public void setContentView(int layoutResID) {
        // Padding is applied right after inflation, so it acts on the toolbar from this layout.
        super.setContentView(layoutResID);
        applyStatusBarPadding();
    }

    @Override
    protected void applyStatusBarPadding() {
        super.applyStatusBarPadding();

        // On KitKat and later the status bar is translucent, so the toolbar is padded down by its
        // height and grown by the same amount. This keeps the toolbar's content below the status
        // bar without shrinking its usable height.
        if (DeviceUtils.isKitKatOrLater()) {
            setTranslucentStatusBar(true);

            toolbar.setPadding(toolbar.getPaddingLeft(), NeteaseMusicUtils.getStatusBarHeight(this),
                    toolbar.getPaddingRight(), toolbar.getPaddingBottom());
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) toolbar.getLayoutParams();
            params.height += NeteaseMusicUtils.getStatusBarHeight(this);
        }
    }

    /**
     * Replaces the toolbar background with a ParallaxDrawable of the bitmap and forces the last
     * darkness back onto it, since the new drawable starts without it, at the collapsed offset
     * minHeaderHeight.
     */
    public void applyBlur(Bitmap bitmap) {
        DeviceUtils.setBackgroundDrawableKeepPadding(toolbar, new ParallaxDrawable(bitmap, 1));
        setBackgroundProgress(backgroundProgress, true, minHeaderHeight);
    }

    public void setBackgroundAlpha(float progress, float height) {
        setBackgroundProgress(progress, false, height);
    }

    /**
     * Needs the toolbar background to be a ParallaxDrawable, which applyBlur installs. Unless
     * forced, a call with the same progress returns without touching it, even if height changed.
     */
    public void setBackgroundProgress(float progress, boolean forceApply, float height) {
        if (backgroundProgress != progress || forceApply) {
            backgroundProgress = progress;
            ((ParallaxDrawable) getToolbar().getBackground()).setOffset(height);
            ((ParallaxDrawable) getToolbar().getBackground()).setDarkness(progress);
        }
    }

    /**
     * Both delegate to the detail page and return null while it does not exist.
     */
    public List<MusicInfo> getMusicList() {
        return getArtistFragment() != null ? getArtistFragment().getCurrentSongs() : null;
    }

    @Override
    public PlayExtraInfo getPlayExtraInfo() {
        return getArtistFragment() != null ? getArtistFragment().getPlayExtraInfo() : null;
    }

    private ArtistSongListFragment infoFragment;

    /**
     * Overlays a new song list fragment on artistContainer and puts it on the back stack, so
     * handleBack pops it before leaving the activity. commitAllowingStateLoss lets the commit go
     * through even after the activity's state was saved.
     */
    public void showInfoFragment() {
        infoFragment = (ArtistSongListFragment) Fragment.instantiate(this, ArtistSongListFragment.class.getName(), null);
        getSupportFragmentManager().beginTransaction().add(R.id.artistContainer, infoFragment, PlayListMusicFragment.TAG)
                .addToBackStack(null)
                .commitAllowingStateLoss();
    }
}
