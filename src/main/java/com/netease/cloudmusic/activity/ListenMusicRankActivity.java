/*
 * Shows a user's listening rank in two tabs, each a RankMusicListFragment built with a "type"
 * argument. Launch and relaunch intents carry userId, nickname, limit and an optional page index
 * into handleIntent. handleIntent reloads, retitles, shows a toast or shows the limit view, and
 * returns true only when the pages should be rebuilt. onNewIntent acts on that result, while
 * onCreate ignores it and selects selectedTab anyway. Playback changes are pushed to every loaded
 * tab fragment.
 */
package com.netease.cloudmusic.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.View;

import com.netease.cloudmusic.PlaybackDialogs;
import com.netease.cloudmusic.coolpad.R;
import com.netease.cloudmusic.fragment.RankMusicListFragment;
import com.netease.cloudmusic.session.SessionManager;
import com.netease.cloudmusic.utils.LogWriter;
import com.netease.cloudmusic.utils.StringUtils;

/**
 * 听歌排行
 */
public class ListenMusicRankActivity extends TabPagerActivity {

    /**
     * Id of the user whose rank is shown. An intent without the extra yields 0, which handleIntent
     * treats as no user.
     */
    private long userId;
    private String nickname;
    /**
     * Tab 0 passes type 1 and tab 1 passes type 0; these static fields are shared by every
     * instance.
     */
    public static int typeFirst = 1;
    public static int typeSecond = 0;
    private View limitView;
    private boolean firstPageLoaded;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout is set here, so limitView can only be looked up after this call, and
        // handleIntent needs limitView to exist.
        setupTabPagerWithLayout(R.string.playListListenRankNobody, R.array.listenMusicRankTitle, new RankPagerAdapter(getSupportFragmentManager()), R.layout.activity_listenmusicrank);
        limitView = findViewById(R.id.profileListenRankLimit);
        setLimitView(limitView);
        // The result is ignored on first launch; selectTab uses the selectedTab that handleIntent
        // set from SELECT_PAGE_INDEX, which defaults to 0.
        handleIntent(getIntent());
        selectTab(selectedTab);
    }

    public int bindViews() {
        return getCurrentTab() == 0 ? typeFirst : typeSecond;
    }

    class RankPagerAdapter extends FragmentPagerAdapter{

        public RankPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            Bundle args = new Bundle();
            args.putInt("type", position == 0 ? typeFirst : typeSecond);
            return Fragment.instantiate(ListenMusicRankActivity.this, RankMusicListFragment.class.getName(), args);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Titles and page count come from the same string array, so there is one page per
            // entry.
            return getResources().getStringArray(R.array.listenMusicRankTitle)[position];
        }

        @Override
        public int getCount() {
            return getResources().getStringArray(R.array.listenMusicRankTitle).length;
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes later getIntent calls see the new extras.
        setIntent(intent);
        if (handleIntent(intent)) {
            // A true result means the user may be viewed, so the limit view is hidden before every
            // tab is refreshed for the new user.
            notifyPagerListViews(false);
            if (viewPager != null) {
                for (int i = 0; i < viewPager.getAdapter().getCount(); i++){
                    refreshTabFragment(i);
                }
                selectTab(selectedTab);
            }
        }
    }

    public void logMiniBarClick(String nickname){
        ListenMusicRankActivity.this.nickname = nickname;
        // With a blank nickname the title falls back to the string that names nobody.
        ListenMusicRankActivity.super.setTitle(isNicknameEmpty() ? getString(R.string.playListListenRankNobody) : getString(R.string.playListListenRank,nickname));
    }

    public void setTabStripVisible(boolean isShow){
        if (tabStrip != null){
            tabStrip.setVisibility(isShow ? View.VISIBLE : View.GONE);
        }
    }

    public boolean getShareBitmap() {
        return tabStrip.getVisibility() == View.VISIBLE;
    }

    public void applyTheme() {
        viewPager.setCurrentItem(1);
    }


    public boolean isNicknameEmpty(){
        return StringUtils.isBlank(nickname);
    }

    private boolean handleIntent(Intent intent) {
        long userId = intent.getLongExtra("userId", 0);
        int pageIndex = intent.getIntExtra("SELECT_PAGE_INDEX",0);
        // For the user already shown, the current tab reloads with the extras (an empty Bundle
        // when there are none). It returns false if the requested page is already current, and
        // otherwise goes on to switch pages.
        if (userId == ListenMusicRankActivity.this.userId){
            if (getTabFragment(selectedTab) != null)
                getTabFragment(selectedTab).reload(intent.getExtras() == null ? new Bundle() : intent.getExtras());
            if(getCurrentTab() == pageIndex) return false;
        }
        String nickname = intent.getStringExtra("nickname");
        ListenMusicRankActivity.this.userId = userId;
        selectedTab = pageIndex;
        // A blank nickname keeps the previous title.
        if (StringUtils.isNotBlank(nickname)){
            logMiniBarClick(nickname);
        }
        if (ListenMusicRankActivity.this.userId == 0){
            PlaybackDialogs.showToastResId(R.string.resourceNotFound);
            return false;
        }
        boolean isLimit = intent.getBooleanExtra("limit", false);
        // Other users' ranks are only shown when the "limit" extra allows it
        if (!isLimit){
            // Viewing one's own profile is always allowed: with limit false, a signed-in user 42
            // opening user 42 gets true.
            isLimit = SessionManager.getInstance().getProfile().getUserId() == ListenMusicRankActivity.this.userId;
        }

        if (!isLimit) {
            // The limit view is shown and false is returned, so onNewIntent skips the refresh.
            notifyPagerListViews(true);
            return false;
        }
        return true;
    }

    public void notifyPagerListViews(boolean isLimit){
        limitView.setVisibility(isLimit ? View.VISIBLE : View.GONE);
    }

    /**
     * The privacy note shows only when the other user keeps their ranking private
     */
    private void setLimitView(View limitView) {
        // The view starts hidden; notifyPagerListViews(true) in handleIntent is what shows it.
        limitView.setVisibility(View.GONE);
    }

    /**
     * Once a page has loaded (or failed), an empty first page no longer jumps to the second
     */
    public void setPlayingState(boolean loaded) {
        firstPageLoaded = loaded;
    }

    public boolean isEmptyTipShown() {
        return firstPageLoaded;
    }

    public long getUserId2() {
        return userId;
    }

    public static void start(Context context, long userId, String nickname, boolean isLimit) {
        Intent intent = new Intent(context, ListenMusicRankActivity.class);
        intent.putExtra("userId", userId);
        intent.putExtra("nickname", nickname);
        intent.putExtra("limit", isLimit);
        // REORDER_TO_FRONT brings a running instance forward, so a repeat launch arrives at
        // onNewIntent rather than onCreate.
        intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        context.startActivity(intent);
    }

    public static void startWithTarget(Context context, long userId, String nickname, boolean isLimit, int selectTabIndex,long musicId) {
        Intent intent = new Intent(context, ListenMusicRankActivity.class);
        intent.putExtra("userId", userId);
        intent.putExtra("nickname", nickname);
        intent.putExtra("limit", isLimit);
        intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        intent.putExtra("SELECT_PAGE_INDEX", selectTabIndex);
        // TARGET_MUSIC_ID is not read in this class; it rides in the extras that handleIntent
        // hands to reload.
        intent.putExtra("TARGET_MUSIC_ID", musicId);
        context.startActivity(intent);
    }

    @Override
    public void onPageSelected(int position){
        super.onPageSelected(position);
        LogWriter.logEvent(position == 0 ? "m11a" : "m11b");
        refreshTabFragment(position);
    }

    @Override
    protected void updatePlaybackInfo(long lastMusicId, int latestMusicEvent, long currentMusicId) {
        // The loop is bounded by the ViewPager's child count rather than the adapter count. The
        // cast holds because getItem only creates RankMusicListFragment, and fragments that have
        // not loaded are skipped.
        for (int i = 0; viewPager != null && i < viewPager.getChildCount(); i++) {
            RankMusicListFragment playlistFragment = (RankMusicListFragment) getTabFragment(i);
            if (playlistFragment != null && playlistFragment.isLoaded()) {
                playlistFragment.updateMusicState(lastMusicId, latestMusicEvent, currentMusicId);
            }
        }
    }
}
