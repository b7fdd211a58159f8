/*
 * Shows friends' tracks in a pull-to-refresh paged list, folds in the user's own posts still
 * queued in PostStatusManager, and keeps a serialized copy of refreshed results on disk. A refresh
 * either restores the disk copy through CacheLoadTask and then reloads, or reloads directly. The
 * DataLoader's fetchList calls the API, merges pending posts and builds a toast message by
 * comparing ids with the shown tracks. onDataLoaded then sets the empty footer, shows the toast
 * and marks the end of paging. Ten seconds after onStop, adapter items are parked in pendingTracks
 * together with the scroll position, and restoreScrollPosition or getTrackList puts them back. The
 * first refresh waits on a contact-permission dialog whose answer is stored in preferences under a
 * signed-in or anonymous user id.
 */
package com.netease.cloudmusic.fragment;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.TranslateAnimation;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.netease.cloudmusic.AppConstants;
import com.netease.cloudmusic.NeteaseMusicApplication;
import com.netease.cloudmusic.PlaybackDialogs;
import com.netease.cloudmusic.activity.MainActivity;
import com.netease.cloudmusic.activity.UserTrackActivity;
import com.netease.cloudmusic.adapter.TrackAdapter;
import com.netease.cloudmusic.coolpad.R;
import com.netease.cloudmusic.data.api.ApiClient;
import com.netease.cloudmusic.meta.PageValue;
import com.netease.cloudmusic.meta.Profile;
import com.netease.cloudmusic.meta.UserTrack;
import com.netease.cloudmusic.meta.virtual.InviteFriendEntry;
import com.netease.cloudmusic.module.poststatus.PostStatusManager;
import com.netease.cloudmusic.exception.ApiException;
import com.netease.cloudmusic.session.SessionManager;
import com.netease.cloudmusic.task.NeteaseAsyncTask;
import com.netease.cloudmusic.theme.ui.CustomThemeIconFABImageView;
import com.netease.cloudmusic.ui.NeteaseSwipeToRefresh;
import com.netease.cloudmusic.ui.PagerListView;
import com.netease.cloudmusic.ui.dialog.DialogHelper;
import com.netease.cloudmusic.utils.AppPreferences;
import com.netease.cloudmusic.utils.LogWriter;
import com.netease.cloudmusic.utils.NeteaseMusicUtils;
import com.netease.cloudmusic.utils.StreamUtils;
import com.netease.cloudmusic.utils.StringUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.StreamCorruptedException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class FriendTrackFragment extends BaseStatusFragment implements SwipeRefreshLayout.OnRefreshListener {

    /**
     * Header row that is visible only while PostStatusManager reports pending posts; tapping it
     * opens the current user's drafts.
     */
    private View postFailHeaderView;
    /**
     * Anonymity captured at view creation; onRefresh compares it with the current state to force a
     * plain reload after switching from anonymous to signed in.
     */
    private boolean lastAnonymous;

    public CustomThemeIconFABImageView getFab() {
       return getMainPage().getSendTrackButton();
    }

    public TextView getToastView() {
        return getMainPage().getToastView();
    }

    private TranslateAnimation showToastAnimation;
    private TranslateAnimation hideToastAnimation;
    private TextView toastText;
    private NeteaseSwipeToRefresh refreshLayout;
    private LinearLayout emptyView;
    /**
     * Paging cursor filled in by getFriendTracks: its long value is the next-page cursor and
     * isHasMore decides markNoMoreData; resetPaging clears it.
     */
    private PageValue pageInfo = new PageValue();
    private Handler handler;
    /**
     * Stays true until the first successful load; CacheLoadTask reads the disk cache only while it
     * is true.
     */
    private boolean firstPage = true;
    /**
     * Written by fetchList during a pull-to-refresh and read in onDataLoaded; null or blank means
     * no toast is shown.
     */
    private SpannableString toastMessage;
    private PagerListView.DataLoader<UserTrack> dataLoader;
    private CacheLoadTask loadTask;
    /**
     * False from the moment showToast starts until the hide runnable finishes, so a second toast
     * cannot start mid-animation.
     */
    private boolean toastHidden = true;
    private int scrollIndex;
    private int scrollTop;
    /**
     * Tracks taken off the adapter by saveCacheRunnable; they return to the list through
     * getTrackList or restoreScrollPosition.
     */
    private List<UserTrack> pendingTracks = new ArrayList<UserTrack>();
    /**
     * Set only when items are parked; restoreScrollPosition acts only while it is true, then
     * resets it.
     */
    private volatile boolean cacheRestored = false;
    /**
     * Posted 10 s after onStop: empties the adapter but keeps its items in pendingTracks, with the
     * first visible position and the top offset of the first child view. If the adapter is already
     * empty or the list view is null, it does nothing.
     */
    private Runnable saveCacheRunnable = new Runnable() {
        @Override
        public void run() {
            if (!adapter.isEmpty() && pagerListView != null) {
                cacheRestored = true;
                scrollIndex = pagerListView.getFirstVisiblePosition();
                scrollTop = pagerListView.getChildAt(0) != null ? pagerListView.getChildAt(0).getTop() : 0;
                pendingTracks.clear();
                pendingTracks.addAll(adapter.getItems());
                adapter.clearItems();
            }
        };
    };


    @Override
    int getInsertIndex() {
        return 0;
    }

    /**
     * Builds the list with its header, empty footer and loading footer, wires the adapter and the
     * DataLoader, and records the anonymity state for onRefresh.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, final Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_refreshlist, container, false);
        // The toast view belongs to the parent page, not to this layout, so its click handler
        // switches the parent page to tab 2.
        toastText = getToastView();
        toastText.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                LogWriter.logEvent("e1130");
                if (getMainPage() != null) {
                    getMainPage().switchTab(2);
                }
            }
        });
        refreshLayout = (NeteaseSwipeToRefresh) root.findViewById(R.id.refreshLayout);
        refreshLayout.setOnRefreshListener(this);
        pagerListView = (PagerListView<UserTrack>) root.findViewById(R.id.refreshListview);
        refreshLayout.setListView(pagerListView);

        // The parent page owns the FAB; when scrolling stops while the parent is tracking, the
        // flag is cleared and the event is logged once.
        getFab().bindListView(pagerListView, new CustomThemeIconFABImageView.ScrollListener() {
            @Override
            public void onScrollStop(int scrollY) {
                if (getMainPage().isTracking()) {
                    LogWriter.logWithArgs("upslide", new Object[] { "type", "focus" });
                    getMainPage().setTracking(false);
                }
            }

            @Override
            public void onScrollStart(int scrollY) {
            }
        }, null);
        pagerListView.addEmptyToast();
        initEmptyToast(pagerListView.getEmptyToast());

        pagerListView.disableAutoLoad();
        pagerListView.setHeaderDividersEnabled(false);
        // The empty view is a permanent footer: it is hidden by a large negative top padding
        // instead of being removed, and showEmptyPadding gives it a real padding again.
        emptyView = (LinearLayout) inflater.inflate(R.layout.focus_empty_view, null);

        pagerListView.addFooterView(emptyView);
        hideEmptyPadding();
        pagerListView.addLoadingFooter();
        // Only postFailTrackHeader gets a click listener; the header is added as not selectable,
        // so list item clicks don't reach it.
        View contentView = inflater.inflate(R.layout.post_fail_track_header, null);
        postFailHeaderView = contentView.findViewById(R.id.postFailTrackHeader);
        updateHeaderVisibility();
        postFailHeaderView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                TrackAdapter.logEvent(1, "e1149");
                UserTrackActivity.launch(getActivity(), SessionManager.getInstance().getUserId(), UserTrackFragment.TYPE_DRAFT);
            }
        });
        pagerListView.addHeaderView(contentView, null, false);
        adapter = new TrackAdapter(getActivity());
        pagerListView.setAdapter(adapter);
        adapter.setMode(1);
        adapter.setListView(pagerListView);
        // Cancelling a load also stops the refresh spinner, so it doesn't stay visible.
        pagerListView.setOnCancelListener(new PagerListView.CancelListener() {

            @Override
            public void onCancel() {
                stopRefreshing();

            }
        });

        // startTime is shared between fetchList and both result callbacks so that each logs the
        // load duration.
        dataLoader = new PagerListView.DataLoader<UserTrack>() {
            private long startTime = 0;
            @Override
            public void onDataLoaded(PagerListView<UserTrack> listView, List<UserTrack> e) {
                // Duration in seconds is nanoseconds divided by 1e9; for example 1,500,000,000 ns
                // is logged as 1.5.
                LogWriter.logWithArgs("data", new Object[]{
                        "type", "focus",
                        "datareturn", 1,
                        "count", e.size(),
                        "isstay", stopped2 ? 0 : 1,
                        "time", (float) (System.nanoTime() - startTime) / 1000000000f
                });
                stopRefreshing();
                getMainPage().setTimelineBadgeVisible(false);
                getMainPage().clearTimelineBadge();
                // The preference is cleared after the first successful load; it is never set back
                // to true here.
                if (AppPreferences.getPreferences().getBoolean("needDisplayExpertPrompt", true)) {
                    AppPreferences.getPreferences().edit().putBoolean("needDisplayExpertPrompt", false).apply();
                }
                // The empty footer is padded into view only when both the adapter and the returned
                // page are empty.
                if (adapter.isEmpty() && e.size() == 0) {
                    showEmptyPadding();
                } else {
                    hideEmptyPadding();
                }
                // The toast is shown only while the parent page is on tab 0.
                if (toastMessage != null && !StringUtils.isBlank(toastMessage.toString()) && getMainPage().getCurrentTab() == 0) {
                    showToast(toastMessage);
                }

                // The end-of-data marker depends on pageInfo, which getFriendTracks filled in
                // during fetchList.
                if (!pageInfo.isHasMore()) {
                    pagerListView.markNoMoreData();
                }
                firstPage = false;
                // On the first load the parent page is told to schedule its send guide, refresh
                // the location and finish its first-load handling.
                if (pagerListView.isFirstLoad()) {
                    getMainPage().scheduleSendGuide();
                    getMainPage().refreshLocation();
                    notifyFirstLoadFinished();
                }
            }

            @Override
            public List<UserTrack> fetchList() {
                List<UserTrack> list;
                startTime = System.nanoTime();
                // Next page: the pageInfo cursor is used, and pending posts between this page and
                // the last shown track are merged in. First page: cursor -1, and every pending
                // post newer than the page's oldest item is merged in.
                if (!adapter.isEmpty() && !pagerListView.isFirstLoad()) {
                    list = ApiClient.getInstance().getFriendTracks(pageInfo.getLongValue(), false, 10, pageInfo);
                    list = mergeTracks(list, getTrackList() != null && getTrackList().size() > 0 ? getTrackList().get(getTrackList().size() - 1) : null, false);
                } else {
                    list = ApiClient.getInstance().getFriendTracks(-1L, isLoggedIn(), 10, pageInfo);
                    list = mergeTracks(list, null, true);
                }
                List<UserTrack> cachedTracks = null;

                // The comparison with shown tracks runs only during a pull-to-refresh. Example:
                // shown ids {1,2,3} and fetched ids {4,2,1} give newTrackCount 1, the "updated N"
                // message with 1, and a saveCache of the fetched list.
                if (refreshLayout.isRefreshing()) {
                    cachedTracks = getTrackList();
                    if (cachedTracks != null && cachedTracks.size() != 0) {
                        if (list != null && list.size() != 0) {
                            int newTrackCount = 0;
                            if (list != null && list.size() != 0) {
                                Set<Long> trackIds = new HashSet<Long>();
                                for (UserTrack userTrack : cachedTracks) {
                                    if (userTrack != null) {
                                        trackIds.add(userTrack.getId());
                                    }
                                }
                                for (UserTrack userTrack : list) {
                                    if (userTrack != null) {
                                        if (!trackIds.contains(userTrack.getId())) {
                                            newTrackCount++;
                                        }
                                    }

                                }
                                if (newTrackCount == 0) {

                                    // A refresh with nothing new shows a one-time recommend
                                    // message when the profile follows nobody. The underline
                                    // starts after the first full-width comma; if there is no
                                    // comma, indexOf gives -1 and the underline covers the whole
                                    // string. The flag is then set false, so later refreshes get
                                    // the plain message.
                                    if (AppPreferences.getPreferences().getBoolean("needDisplayRecommendToast", true)
                                            && SessionManager.getInstance().getProfile() != null
                                            && SessionManager.getInstance().getProfile().getFollows() == 0) {
                                        toastMessage = new SpannableString(getString(R.string.noNewFriendTrack2));
                                        toastMessage.setSpan(new UnderlineColorSpan(), toastMessage.toString().indexOf("，") + 1, toastMessage.toString().length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                                        AppPreferences.getPreferences().edit().putBoolean("needDisplayRecommendToast", false).apply();
                                    } else {
                                        toastMessage = new SpannableString(getString(R.string.noNewFriendTrack));
                                    }

                                } else {
                                    toastMessage = new SpannableString(getString(R.string.updateNFriendTrack, newTrackCount));
                                    saveCache(list);

                                }
                            } else {
                                toastMessage = new SpannableString(getString(R.string.noNewFriendTrack));
                            }
                        } else {
                            toastMessage = new SpannableString(getString(R.string.noNewFriendTrack));
                        }
                    } else if(list!= null && list.size() != 0) {
                        int newTrackCount = list.size();
                        toastMessage = new SpannableString(getString(R.string.updateNFriendTrack, newTrackCount));
                        saveCache(list);
                    } else {
                        toastMessage = null;
                    }

                } else {
                    // Loads that are not pull-to-refreshes (paging, reloads) clear any message so
                    // no stale toast appears.
                    toastMessage = null;
                }

                return list;
            }

            @Override
            public void onLoadError(Throwable e) {
                LogWriter.logWithArgs("data", new Object[]{
                        "type", "focus",
                        "datareturn", "0",
                        "count", "0",
                        "isstay", stopped2 ? "0" : "1",
                        "time", (float) (System.nanoTime() - startTime) / 1000000000f,
                });
                stopRefreshing();
                if (ApiException.isNetworkError(e)) {
                    if (adapter.isEmpty()) {

                        pagerListView.showEmptyResourceWithState(R.string.noNetworkRetryToast2, true);
                    } else {
                        pagerListView.resetEmptyToast();
                        PlaybackDialogs.showToastRes(getActivity(), R.string.noNetwork);
                    }

                } else {
                    if (adapter.isEmpty()) {

                        pagerListView.showEmptyResourceWithState(R.string.loadFailClick, true);
                    } else {
                        pagerListView.resetEmptyToast();
                        PlaybackDialogs.showToastRes(getActivity(), R.string.loadFail);
                    }
                }

            }
        };
        pagerListView.setDataLoader(dataLoader);
        handler = new Handler();
        lastAnonymous = NeteaseMusicUtils.isAnonymous();
        return root;
    }

    /**
     * Runs loadTracksInBackground and then addTracksToList. The disk copy is read only when the
     * adapter is empty, firstPage is true and the user is not anonymous, and it is merged with
     * pending posts before replacing the adapter. reloadData runs afterwards whether or not the
     * cache loaded, so cached items show only until network results arrive.
     */
    public class CacheLoadTask extends NeteaseAsyncTask<Void, Void, List<UserTrack>> {

        private List<UserTrack> cachedTracks;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        public CacheLoadTask(Context context) {
            super(context);
        }

        @Override
        protected List<UserTrack> loadTracksInBackground(Void... params) {
            if (adapter.isEmpty() && firstPage && !NeteaseMusicUtils.isAnonymous()) {
                cachedTracks = loadCachedTracks();
            }
            return cachedTracks;
        }

        @Override
        protected void onTaskError(Throwable e) {
            super.onTaskError(e);
        }

        @Override
        protected void addTracksToList(List<UserTrack> tracks) {
            // Errors from the merge or the replace are printed and swallowed, so reloadData still
            // runs.
            try {
                if (cachedTracks != null && cachedTracks.size() != 0) {
                    adapter.replaceAll(mergeTracks(cachedTracks, cachedTracks.get(cachedTracks.size() - 1), true));
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
            reloadData();
        }
    }

    /**
     * When tracks are parked: on a thread other than the main one, returns a new list of shown
     * items followed by parked ones without touching the adapter. On the main thread, moves the
     * parked items into the adapter and notifies before returning. Either way, callers see the
     * parked tracks.
     */
    @Override
    public List<UserTrack> getTrackList() {
        if (pendingTracks.size() > 0) {
            if (Looper.myLooper() != Looper.getMainLooper()) {
                List<UserTrack> all = new ArrayList<UserTrack>();
                List<UserTrack> shown = super.getTrackList();
                if (shown != null) {
                    all.addAll(shown);
                }
                all.addAll(pendingTracks);
                return all;
            }
            adapter.getItems().addAll(pendingTracks);
            pendingTracks.clear();
            notifyListChanged();
        }
        return super.getTrackList();
    }

    /**
     * Called when the view is created and on every queue broadcast, so the header follows the
     * pending post count.
     */
    private void updateHeaderVisibility() {
        postFailHeaderView
                .setVisibility(PostStatusManager.getInstance().getPendingCount() > 0 ? View.VISIBLE : View.GONE);
    }

    /**
     * Reads the file written by saveCache. Any failure, including a missing file or a class
     * mismatch, returns null, which CacheLoadTask treats as no cache. Both streams are closed
     * quietly in every case.
     */
    private List<UserTrack> loadCachedTracks() {
        List<UserTrack> result = null;
        FileInputStream in = null;
        ObjectInputStream oln = null;
        try {
            File cachePath = new File(AppConstants.CACHE_DIR, "newTrackCache");
            in = new FileInputStream(cachePath);
            oln = new ObjectInputStream(in);

            result = (List<UserTrack>) oln.readObject();

            return result;

        } catch (StreamCorruptedException e) {
            e.printStackTrace();
            return null;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
            return null;
        } catch (Throwable e) {
            e.printStackTrace();
            return null;
        } finally {
            StreamUtils.closeQuietly(in);
            StreamUtils.closeQuietly(oln);
        }
    }

    /**
     * Underline span that also sets a fixed ARGB text colour; showToast looks for this span to
     * decide whether the toast is clickable and how long it stays up.
     */
    class UnderlineColorSpan extends UnderlineSpan {
        @Override
        public void updateDrawState(TextPaint tp) {
            super.updateDrawState(tp);
            tp.setColor(0xFF336EA9);
        }
    }

    /**
     * True when there is no data; otherwise true only until the first page has loaded.
     */
    public boolean needsInitialLoad() {
        return isDataEmpty()?true:firstPage;
    }
    
    public void resetListState() {
        pagerListView.scrollToTop();
    }

    /**
     * Copies the profile's alias onto each track posted by that user id. A null profile, user id 0
     * or a missing adapter is ignored, and the adapter is notified only if something changed.
     */
    public void updateUserProfile(Profile profile) {
        if (profile == null || profile.getUserId() == 0L || adapter == null) {
            return;
        }
        boolean dataSetChanged = false;
        for (UserTrack track : (List<UserTrack>) adapter.getItems()) {
            if (track != null && track.getUser() != null && track.getUser().getUserId() == profile.getUserId()) {
                track.getUser().setAlias(profile.getAlias());
                dataSetChanged = true;
            }
        }
        if (dataSetChanged) {
            adapter.notifyDataSetChanged();
        }
    }
    
    /**
     * Clears every handler callback, including toast hiding and saveCacheRunnable, so none runs
     * after the fragment is destroyed.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        handler.removeCallbacksAndMessages(null);
    }

    /**
     * Goes through getTrackList, so on the main thread parked tracks are moved back first. Each
     * track with the same comment thread id gets the new count and liked state.
     */
    public void updateLikeState(String commentThreadId, int like, boolean doILiked) {
        for (UserTrack track : getTrackList()) {
            if (track != null && track.getCommentThreadId().equals(commentThreadId)) {
                track.setLikedCount(like);
                track.setDoILiked(doILiked);
            }
        }
        notifyListChanged();
    }

    /**
     * The top padding depends on anonymity, and the dimension is read from application resources.
     */
    private void showEmptyPadding() {
        emptyView.setPadding(emptyView.getPaddingLeft(),
                NeteaseMusicUtils.isAnonymous() ? NeteaseMusicApplication.getInstance().getResources()
                        .getDimensionPixelSize(R.dimen.noTrackPaddingTopAnonimous) : NeteaseMusicApplication.getInstance()
                        .getResources().getDimensionPixelSize(R.dimen.noTrackPaddingTop), emptyView.getPaddingRight(),
                emptyView.getPaddingBottom());
    }

    /**
     * A -1000 px top padding moves the footer's content out of sight while it stays in the list.
     */
    private void hideEmptyPadding() {
        emptyView.setPadding(emptyView.getPaddingLeft(), -1000, emptyView.getPaddingRight(), emptyView.getPaddingBottom());
    }

    /**
     * Overwrites the cache file with the whole list through Java serialization. Failures are
     * printed and ignored, so the previous file, or none, remains. The object stream is flushed
     * and only the file stream is closed.
     */
    private void saveCache(List<UserTrack> data) {

        FileOutputStream out = null;
        try {
            File cachePath = new File(AppConstants.CACHE_DIR, "newTrackCache");
            out = new FileOutputStream(cachePath);
            ObjectOutputStream oout = new ObjectOutputStream(out);
            oout.writeObject(data);
            oout.flush();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Slides the toast down from above by its height plus top padding in 500 ms. After 5 s for a
     * clickable message or 2 s otherwise, it slides back up and is hidden 1 s later on tab 0, or
     * hidden at once on other tabs. Example: height 40 px and padding 8 px start the slide at -48
     * px.
     */
    private void showToast(final SpannableString msg) {
        if (toastText.getVisibility() == View.VISIBLE || !toastHidden) {
            return;
        }
        toastText.clearAnimation();
        // The handler is shared, so this also drops a pending saveCacheRunnable and any earlier
        // hide runnable.
        handler.removeCallbacksAndMessages(null);
        toastText.setVisibility(View.VISIBLE);
        toastHidden = false;
        toastText.setMovementMethod(LinkMovementMethod.getInstance());
        toastText.setTextColor(0xFF333333);
        toastText.setText(msg);
        final int toastHeight = getResources().getDimensionPixelSize(R.dimen.friendTrackToastHeight);
        final int toastPaddingTop = getResources().getDimensionPixelSize(R.dimen.friendTrackToastPaddingTop);
        if (showToastAnimation == null) {
            showToastAnimation = new TranslateAnimation(0, 0, -toastHeight - toastPaddingTop, 0);
            showToastAnimation.setDuration(500);
            showToastAnimation.setFillAfter(true);
        }
        if (hideToastAnimation == null) {
            hideToastAnimation = new TranslateAnimation(0, 0, 0, -toastHeight - toastPaddingTop);
            hideToastAnimation.setDuration(500);
            hideToastAnimation.setFillAfter(true);
        }

        toastText.startAnimation(showToastAnimation);
        // a clickable (underlined) part keeps the toast enabled and on screen longer
        boolean hasUnderline = msg.getSpans(0, msg.toString().length(), UnderlineColorSpan.class).length > 0;
        toastText.setEnabled(hasUnderline);
        handler.postDelayed(new Runnable() {

            @Override
            public void run() {
                // Nothing runs once the activity is gone, so toastHidden stays false in that case.
                if (!isActivityGone()) {
                    if (getMainPage().getCurrentTab() == 0) {
                        toastText.clearAnimation();
                        toastText.startAnimation(hideToastAnimation);
                        handler.postDelayed(new Runnable() {

                            @Override
                            public void run() {
                                toastText.clearAnimation();
                                toastText.setVisibility(View.GONE);
                                toastHidden = true;
                            }
                        }, 1000);
                    } else {
                        toastText.clearAnimation();
                        toastText.setVisibility(View.GONE);
                        toastHidden = true;
                    }
                }
            }
        }, hasUnderline ? 5000 : 2000);
    }

    /**
     * Assumes the host activity is MainActivity; the parent friends fragment supplies the toast,
     * FAB, tab and login state.
     */
    private PublicListenFragment getMainPage() {
        return ((MainActivity) getActivity()).getFriendsFragment();
    }

    /**
     * An anonymous user whose list or adapter does not exist yet is reported as not empty;
     * otherwise the adapter's emptiness is returned.
     */
    public boolean isDataEmpty() {
        return (NeteaseMusicUtils.isAnonymous() && (pagerListView == null || adapter == null)) ? false:adapter.isEmpty();
    }
    
    /**
     * Returning within 10 s cancels the parking. Parked items come back here only when the friends
     * page is on tab 0; otherwise refreshAfterPermit or getTrackList brings them back later.
     */
    @Override
    public void onResume() {
        handler.removeCallbacks(saveCacheRunnable);
        if (((MainActivity) getActivity()).isFriendsPage() && ((MainActivity) getActivity()).getFriendsFragment().getCurrentTab() == 0) {
            restoreScrollPosition();
        }
        super.onResume();
    }

    /**
     * Parking is delayed 10 s, so a short trip away keeps the adapter as it is.
     */
    @Override
    public void onStop() {
        super.onStop();
        handler.removeCallbacks(saveCacheRunnable);
        handler.postDelayed(saveCacheRunnable, 10000);//if the app not brought to foreground in 10s, clear the old data
    }

    /**
     * Appends the parked items and scrolls back to the saved position and offset, then clears the
     * saved state. It acts only when items were parked by saveCacheRunnable.
     */
    private void restoreScrollPosition() {
        if (pendingTracks.size() > 0 && cacheRestored) {
            adapter.appendItems(pendingTracks);
            if (pagerListView != null) {
                Log.d("FriendTrackFragment", "revoer Listip:" + scrollIndex + ", tp:" + scrollTop);
                pagerListView.setSelectionFromTop(scrollIndex, scrollTop);
                scrollIndex = 0;
                scrollTop = 0;
                pendingTracks.clear();
                cacheRestored = false;
            }

        }
    }

    /**
     * Reads phone contacts and uploads them on a background task; any error is printed and
     * swallowed.
     */
    private void uploadInviteContacts() {
        NeteaseAsyncTask.submit(new Runnable() {

            @Override
            public void run() {
                try {
                    List<InviteFriendEntry> entries = InviteFriendFragment.getPhoneContacts(getActivity());
                    ApiClient.getInstance().uploadContacts(entries);
                } catch (Throwable e) {
                    e.printStackTrace();
                }

            }
        });

    }

    /**
     * All three outcomes (permit, cancel button, dismiss) call savePermitSetting, so the choice is
     * recorded and the list refreshes whatever the user picks.
     */
    private void showContactPermitDialog(final Bundle savedInstanceState) {

        DialogHelper.showCancelableActionDialog(getActivity(), null, R.string.sendContactMsgInTrack, R.string.permit,
                R.string.cancel, new MaterialDialog.ButtonCallback() {

                    @Override
                    public void onPositive(MaterialDialog dialog) {
                        uploadInviteContacts();
                        savePermitSetting(true, savedInstanceState);

                    }

                    @Override
                    public void onNegative(MaterialDialog dialog) {
                        savePermitSetting(false, savedInstanceState);

                    }
                }, true, new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        savePermitSetting(false, savedInstanceState);

                    }
                });

    }

    /**
     * Refreshes first, then stores the choice with the current user id under the anonymous or
     * signed-in key that loadData checks.
     */
    private void savePermitSetting(boolean hasPermit, Bundle savedInstanceState) {
        refreshAfterPermit();
        SharedPreferences.Editor prefEditor = AppPreferences.getPreferences().edit();
        prefEditor.putBoolean("contactPermit", hasPermit);
        prefEditor.putLong(NeteaseMusicUtils.isAnonymous() ? "friendCotactPermitAnonymousUserId" : "friendCotactPermitUserId",
                SessionManager.getInstance().getUserId());
        prefEditor.apply();
    }

    /**
     * Merges server tracks with locally pending posts. An empty or null result is replaced by
     * every pending post. Otherwise the range runs from the oldest result's time up to
     * Long.MAX_VALUE for a new fetch, or up to the last shown track's time (0 if none) for a next
     * page. Pending posts whose uuid matches a server track are dropped here and from
     * PostStatusManager. Example: server times 900 and 800 plus pending 950 and 850 give 950, 900,
     * 850, 800.
     */
    private List<UserTrack> mergeTracks(List<UserTrack> result, UserTrack trackInDb, boolean isFetchNew) {
        if (result == null || result.size() == 0) {
            result = PostStatusManager.getInstance().getTracksInRange(0, Long.MAX_VALUE);
        } else {
            long endTime;
            long firstTime;
            if (isFetchNew) {
                endTime = result.get(result.size() - 1).getEventTime();
                firstTime = Long.MAX_VALUE;
            } else {
                endTime = result.get(result.size() - 1).getEventTime();
                firstTime = trackInDb != null ? trackInDb.getEventTime() : 0;
            }
            List<UserTrack> pendingTracks = PostStatusManager.getInstance().getTracksInRange(endTime,
                    firstTime);
            if (pendingTracks != null && pendingTracks.size() != 0) {
                Iterator<UserTrack> iter = pendingTracks.iterator();
                while (iter.hasNext()) {
                    UserTrack pTrack = iter.next();
                    String uuid = pTrack.getUuid();
                    for (UserTrack userTrack : result) {
                        if (StringUtils.isNotBlank(uuid) && uuid.equals(userTrack.getUuid())) {
                            iter.remove();
                            PostStatusManager.getInstance().remove(uuid);
                            break;
                        }
                    }
                }
                pendingTracks.addAll(result);

                // newest first
                Collections.sort(pendingTracks, new Comparator<UserTrack>() {


                    @Override
                    public int compare(UserTrack lhs, UserTrack rhs) {

                        long lhsTime = lhs.getEventTime();
                        long rhsTime = rhs.getEventTime();
                        return rhsTime > lhsTime ? 1 : (rhsTime < lhsTime ? -1 : 0);

                    }
                });
                result = pendingTracks;

            }
        }
        return result;
    }

    public void startRefreshing() {

        refreshLayout.triggerRefresh();
    }

    private void stopRefreshing() {
        refreshLayout.stopRefresh();
    }

    /**
     * A blocked network only stops the spinner. Otherwise any running load is cancelled first. A
     * switch from anonymous to signed in forces a plain reload, and an empty list on its first
     * load tries the disk cache before the network.
     */
    @Override
    public void onRefresh() {
        if (!isActivityGone()) {
            if (PlaybackDialogs.checkNetworkBlocked(getActivity())) {
                stopRefreshing();
            } else {
                pagerListView.cancelLoad();
                if (!NeteaseMusicUtils.isAnonymous() && lastAnonymous) {
                    lastAnonymous = NeteaseMusicUtils.isAnonymous();
                    reloadData();
                } else {
                    if (adapter != null && adapter.isEmpty() && pagerListView.isFirstLoad()) {
                        loadTask = new CacheLoadTask(getActivity());
                        loadTask.executeTask();
                    } else {
                        reloadData();
                    }
                }
            }
        }

    }

    /**
     * Paging state is reset before the reload, so the next fetch starts again from the first page.
     */
    private void reloadData() {
        resetPaging();
        pagerListView.reloadData(false);
    }

    private boolean isLoggedIn() {

        return getMainPage().isLoggedIn();

    }

    private void notifyFirstLoadFinished() {

        getMainPage().onFirstLoadFinished();
    }

    /**
     * Skips the dialog when contactPermit is set. Anonymous users see it only if no anonymous id
     * is stored and isLoggedIn is false. Signed-in users see it only if no signed-in id is stored,
     * their id differs from the stored anonymous id and isLoggedIn is false. Every other case
     * refreshes directly.
     */
    @Override
    public void loadData(Bundle savedInstanceState) {
        if (AppPreferences.getPreferences().getBoolean("contactPermit", false)) {
            refreshAfterPermit();
        } else {
            long preAnonymousId = AppPreferences.getPreferences().getLong(
                    "friendCotactPermitAnonymousUserId", 0);
            if (NeteaseMusicUtils.isAnonymous()) {
                if (preAnonymousId == 0 && !isLoggedIn() ) {
                    showContactPermitDialog(savedInstanceState);
                } else {
                    refreshAfterPermit();
                }
            } else {
                long userId = AppPreferences.getPreferences().getLong("friendCotactPermitUserId", 0);
                if (userId == 0 && SessionManager.getInstance().getUserId() != preAnonymousId
                        && !isLoggedIn()) {
                    showContactPermitDialog(savedInstanceState);
                } else {
                    refreshAfterPermit();
                }
            }

        }

    }

    /**
     * Parked items are restored first. The network step is skipped only when every listed
     * condition holds, meaning there was no anonymous-to-signed-in switch, no bubble, no push
     * event and the list is already loaded. When it runs, isLoggedIn chooses a reload without the
     * spinner over a pull-to-refresh.
     */
    private void refreshAfterPermit() {
        restoreScrollPosition();
        if ((NeteaseMusicUtils.isAnonymous() || !lastAnonymous)
                && !((MainActivity) getActivity()).isMessageBubbleShown()
                && !isLoggedIn()
                && !SessionManager.getInstance().hasPushEvent()
                && !isDataEmpty() && !pagerListView.isFirstLoad()) {
            return;
        }
        if (isLoggedIn()) {
            reloadData();
        } else {
            startRefreshing();
        }
    }

    @Override
    public void onQueueBroadcast(Context context, Intent intent) {
        updateHeaderVisibility();
    }

    public void refreshList() {
        if (adapter != null) {
            notifyListChanged();
        }
    }

    public void resetPaging() {
        pageInfo.reset();
        pagerListView.resetState();
    }

    @Override
    public boolean shouldReload(Bundle savedInstanceState) {
        return true;
    }
    

    /**
     * Does nothing before the view exists or when the fab is null.
     */
    public void attachFab(CustomThemeIconFABImageView fab) {
        if(fab != null && pagerListView != null) {
            fab.attachListView(pagerListView);
        }
    }
}
