/*
 * Shows an artist's top songs in a paged list inside ArtistActivity. The list has a blank header
 * as tall as the activity's minimum header height, a collect-all row, a view-all footer and a
 * spacer footer. The artist detail is fetched on the list's loader thread, while
 * subscription/concert data and song privileges are fetched on TaskExecutor; a latch joins the
 * three with a 2 second cap. Results that arrive during the first load are parked in
 * pendingSubscribe and privileges and applied in onDataLoaded; later ones are applied at once on
 * the main thread. resetState hides the footers and clears the list and artist when shouldReload
 * sees a different artist id.
 */
package com.netease.cloudmusic.fragment;

import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.util.LongSparseArray;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.netease.cloudmusic.NeteaseMusicApplication;
import com.netease.cloudmusic.PlaybackDialogs;
import com.netease.cloudmusic.activity.AddToPlayListActivity;
import com.netease.cloudmusic.activity.ArtistActivity;
import com.netease.cloudmusic.adapter.AlbumMusicAdapter;
import com.netease.cloudmusic.adapter.MusicListAdapter;
import com.netease.cloudmusic.coolpad.R;
import com.netease.cloudmusic.data.api.ApiClient;
import com.netease.cloudmusic.meta.Artist;
import com.netease.cloudmusic.meta.MusicInfo;
import com.netease.cloudmusic.meta.virtual.ConcertInfo;
import com.netease.cloudmusic.meta.virtual.PlayExtraInfo;
import com.netease.cloudmusic.meta.virtual.SongPrivilege;
import com.netease.cloudmusic.task.TaskExecutor;
import com.netease.cloudmusic.ui.PagerListView;
import com.netease.cloudmusic.utils.LogWriter;
import com.netease.cloudmusic.utils.NeteaseMusicUtils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * As a BackStackListener, reset does the same work as resetState.
 */
public class ArtistDetailFragment extends BaseSongListFragment implements ArtistActivity.BackStackListener {


    private PagerListView<MusicInfo> songList;
    private View relatedProgramsView;
    private ImageView manageImage;
    private View collectAllView;
    private View spacerView;
    private long artistId;
    private ArtistAllMusicFragment relatedProgramsFragment;
    /**
     * Built with the fragment, so it binds to that thread's looper; worker tasks post their
     * results through it to update views.
     */
    private Handler handler = new Handler();
    private Artist artist;
    /**
     * Privileges that arrived while the first load was running, or null when none are pending;
     * applyPrivileges consumes them and sets this back to null.
     */
    private LongSparseArray<SongPrivilege> privileges = null;

    /**
     * Subscribe result parked during the first load, where -1 means nothing is pending; 1 marks
     * the artist subscribed and any other non -1 value marks it unsubscribed.
     */
    private int pendingSubscribe = -1;

    @Override
    protected MusicListAdapter getAdapter() {
        return createSongAdapter();
    }

    /**
     * The parameter picks VISIBLE or GONE for the collect-all row, which stays hidden until loaded
     * rows exist.
     */
    private void setCollectAllVisible(boolean triggerHere) {
        collectAllView.setVisibility(triggerHere ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        ((ArtistActivity) getActivity()).bindViews();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.layout_pagelistview, null);
        songList = (PagerListView<MusicInfo>) view.findViewById(R.id.pagerListview);
        // A blank view as tall as the activity's minimum header height is the first header, so the
        // first song rows begin below that reserved height.
        LinearLayout headerLayout = new LinearLayout(getActivity());
        View headerView = new View(getActivity());
        headerView.setLayoutParams(new LinearLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                ((ArtistActivity) getActivity()).getMinHeaderHeight()));
        headerLayout.addView(headerView);
        songList.addHeaderView(headerLayout);

        collectAllView = inflater.inflate(R.layout.artist_page_collect_all, null);
        manageImage = (ImageView) collectAllView.findViewById(R.id.managePlayListImg);
        manageImage.setImageDrawable(NeteaseMusicUtils.getStateDrawable(getActivity(), R.drawable.list_icn_mng, -1, -1, R.drawable.list_icn_mng_dis));
        manageImage.setVisibility(View.VISIBLE);
        manageImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((ArtistActivity) getActivity()).showInfoFragment();
            }
        });
        // Hidden at creation; onDataLoaded shows it only when the adapter has rows.
        setCollectAllVisible(false);
        collectAllView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LogWriter.logEvent("i111");
                // Taps made before the artist detail has loaded only show a loading toast.
                if(artist == null)
                    PlaybackDialogs.showToastRes(getActivity(), R.string.loading);
                else {
                    if (getListSize() == 0)
                        PlaybackDialogs.showToastRes(getActivity(),R.string.noMusicToAddPlayList);
                    else {
                        Map failMap = new LinkedHashMap();
                        // Only when checkListPlayable returns false are the keys it put into
                        // failMap passed on as the songs to collect, under a default list name
                        // built from the artist name.
                        if (!PlaybackDialogs.checkListPlayable(getActivity(), getMusicList(), failMap)){
                            // Starting the activity needs a live activity, so a detached or
                            // finishing fragment skips it.
                            if (getActivity() !=null && !getActivity().isFinishing())
                                AddToPlayListActivity.startAddToPlayList(getActivity(), new ArrayList(failMap.keySet()),
                                        getString(R.string.collectTop50DefaultName,artist.getName()),true,
                                        NeteaseMusicUtils.shouldForwardIntent() ? getActivity().getIntent() : null);
                        }
                    }
                }
            }
        });
        songList.addHeaderView(collectAllView);
        songList.initWithFragment(this, new PagerListView.DataLoader<MusicInfo>() {
            @Override
            public List<MusicInfo> fetchList() {

                // concert info, song privileges and the artist detail are loaded in parallel
                final CountDownLatch latch = new CountDownLatch(3);
                // Captures the id this load is for; each posted result compares it with the
                // current artistId and is dropped if the artist changed meanwhile or the activity
                // is gone.
                final long currentArtistId = artistId;
                TaskExecutor.execute(new Runnable() {
                    @Override
                    public void run() {

                        Pair<Integer, ConcertInfo> pair = ApiClient.getInstance().getArtistSubscribeAndConcert(currentArtistId);
                        final ConcertInfo second = pair.second;
                        final int subscribeResult = pair.first;
                        // Counted down before posting to the main thread, so the loader thread's
                        // wait never depends on the UI queue.
                        latch.countDown();
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                if(isActivityGone() || currentArtistId != artistId)
                                    return ;
                                ((ArtistActivity) getActivity()).updateConcertBadge(second);
                                // During the first load the result is parked, because
                                // applySubscribeResult needs the artist that onDataLoaded
                                // receives; after that it is applied straight away.
                                if (songList.isFirstLoad()) {
                                    pendingSubscribe = subscribeResult;
                                } else {
                                    applySubscribeResult(subscribeResult);
                                }
                            }
                        });
                    }
                });


                TaskExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        final LongSparseArray<SongPrivilege> longSparseArray = ApiClient.getInstance().getArtistSongPrivileges(artistId);
                        latch.countDown();
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                if(isActivityGone() || currentArtistId != artistId)
                                    return;
                                // Same split as the subscribe result: park during the first load,
                                // merge into the shown list otherwise.
                                if (songList.isFirstLoad()) {
                                    privileges = longSparseArray;
                                } else {
                                    applyPrivileges(longSparseArray);
                                }
                            }
                        });

                    }
                });
                // Runs on the loader thread itself; a null detail returns null at once, without
                // counting down or waiting on the latch.
                artist = ApiClient.getInstance().getArtistDetail(artistId);
                List<MusicInfo> result = null;
                if (artist == null)
                    return result;
                else
                    result = resolvePrivileges(artist.getTopMusics());
                // This is the third count-down; await then waits at most 2 seconds for the other
                // two tasks. On timeout the list is still returned, and late results are still
                // posted and pass through their own checks.
                latch.countDown();
                try {
                    latch.await(2000, TimeUnit.MILLISECONDS);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                return result;
            }

            @Override
            public void onDataLoaded(PagerListView<MusicInfo> view, List<MusicInfo> result) {
                // The top songs arrive as a single page, so paging stops after it.
                songList.markNoMoreData();
                if (songList.getRealAdapter().isEmpty())
                    songList.showEmptyResource(R.string.noResult);
                else{
                    setCollectAllVisible(true);
                }
                ((ArtistActivity) getActivity()).updateTabCounts(artist.getAlbumCount(), artist.getMvCount(), artist.getAccountId());
                ((ArtistActivity) getActivity()).logMiniBarClick(artist.getImageUrl());
                // The last of the newer translated names wins, else the last alias, else null.
                // Example: no translated names and aliases [A, B] give B.
                String name;
                if (artist.getTransNamesNew() == null || artist.getTransNamesNew().size() == 0)
                    name = artist.getAlias() == null || artist.getAlias().size() == 0 ? null : artist.getAlias().get(artist.getAlias().size() - 1);
                else
                    name = artist.getTransNamesNew().get(artist.getTransNamesNew().size() - 1);
                getActivity().setTitle(artist.getNameWithTransName(name,false));

                // The view-all footer appears only for more than 50 songs; otherwise it is hidden
                // and pulled up by a -500 top padding. Example: 51 songs show it, 50 hide it.
                relatedProgramsView.setPadding(0, artist.getMusicSize() > 50 ? 0 : -500, 0, 0);
                relatedProgramsView.setVisibility(artist.getMusicSize() <= 50 ? View.GONE : View.VISIBLE);

                // Posted so the new rows exist before computeSpacerHeight measures them;
                // afterwards the activity header is synced to the scroll position.
                songList.post(new Runnable() {
                    @Override
                    public void run() {
                        if (isActivityGone() || spacerView == null)
                            return;
                        spacerView.setLayoutParams(new AbsListView.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, computeSpacerHeight()));
                        spacerView.requestLayout();
                        reportScrollPosition();
                    }
                });
                // Applies anything parked during the first load. Each apply resets its pending
                // field, so a value of -1 or null does nothing and nothing is applied twice.
                applySubscribeResult(pendingSubscribe);
                applyPrivileges(privileges);
            }

            @Override
            public void onLoadError(Throwable e) {
                // The retry state shows only when no rows are on screen, so a failed refresh
                // leaves loaded songs in place.
                if (songList.getRealAdapter().isEmpty())
                    songList.showEmptyResourceWithState(R.string.loadFailClick, true);
            }
        });
        songList.addEmptyToast();
        bindRetryListener(songList.getEmptyToast());

        relatedProgramsView = inflater.inflate(R.layout.more_related_program, null, false);
        relatedProgramsView.setPadding(0, -500, 0, 0);
        relatedProgramsView.setVisibility(View.GONE);
        relatedProgramsView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(isActivityGone())
                    return;
                LogWriter.logEvent("i116");
                // Opens the all-songs fragment over artistContainer on the back stack;
                // commitAllowingStateLoss lets the commit go through even after the activity state
                // has been saved.
                relatedProgramsFragment = (ArtistAllMusicFragment) ArtistAllMusicFragment.instantiate(getActivity(), ArtistAllMusicFragment.class.getName());
                getActivity().getSupportFragmentManager().beginTransaction().add(R.id.artistContainer, relatedProgramsFragment, null)
                        .addToBackStack(null).commitAllowingStateLoss();
            }
        });
        ((TextView) relatedProgramsView.findViewById(R.id.moreRelatedProgramsTv)).setText(NeteaseMusicApplication.getInstance().getString(R.string.viewAllMusic));
        songList.addFooterView(relatedProgramsView);
        adapter = new AlbumMusicAdapter(getActivity(), 3);
        spacerView = new View(getActivity());
        spacerView.setClickable(true);
        // Provisional spacer size half a second after creation, before any resize based on loaded
        // data.
        spacerView.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (isActivityGone() || spacerView == null)
                    return;
                spacerView.setLayoutParams(new AbsListView.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, computeSpacerHeight()));
            }
        }, 500);
        // The spacer is the last footer. It pads the list so content plus spacer reach the list
        // height minus getTabStripHeight().
        songList.addFooterView(spacerView);
        songList.setAdapter(adapter);


        reload(getArguments());

        return view;
    }

    /**
     * The parameter shadows the field. The field is reset to -1 in every case, so a parked value
     * is applied at most once; a real result also sets the subscribed flag and calls the
     * activity's getShareBitmap.
     */
    private void applySubscribeResult(int pendingSubscribe) {
        if(pendingSubscribe!=-1){
            artist.setSubscribed(pendingSubscribe ==1);
            ((ArtistActivity)getActivity()).getShareBitmap();
        }
        this.pendingSubscribe =-1;
    }

    /**
     * Merges into the current music list only when privileges are present, and clears the parked
     * copy either way.
     */
    private void applyPrivileges(LongSparseArray<SongPrivilege> longSparseArray) {
        if (longSparseArray != null)
            updatePrivileges(getMusicList(), longSparseArray);
        privileges = null;
    }

    protected AlbumMusicAdapter createSongAdapter() {
        return getSearchAdapter();
    }


    /**
     * Estimates the content height and returns the gap up to the list height minus getTabStripHeight(),
     * or 0 when there is no gap. Example: a list of 1600 and getTabStripHeight 200 give 1400. Five rows
     * of 120, a 100 stub, an 80 footer and 100 for collect-all total 880, so the spacer is 520.
     * Any exception yields 0.
     */
    private int computeSpacerHeight() {
        int result = 0;
        try {
            // With no rows, the empty toast's height is the base for the estimate.
            int emptyHeight = songList.getEmptyToast().getHeight();
            if (songList.getRealAdapter() != null && songList.getRealAdapter().getCount() > 0) {
                // Only row 0 is built and measured with unspecified specs, and its height times
                // the row count stands for all rows, so rows of differing height make the estimate
                // inexact.
                View temp = songList.getRealAdapter().getView(0, null, songList);
                temp.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                        View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
                emptyHeight = temp.getMeasuredHeight() * songList.getRealAdapter().getCount();
            }

            relatedProgramsView.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));

            collectAllView.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));

            emptyHeight += songList.getMiniPlayerBarStubHeight() + relatedProgramsView.getMeasuredHeight();
            emptyHeight += collectAllView.getMeasuredHeight();
            int realEmptyHeight = (songList.getHeight() - ((ArtistActivity) getActivity()).getTabStripHeight());
            result = emptyHeight >= realEmptyHeight ? 0 : realEmptyHeight - emptyHeight;
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return result;
    }


    @Override
    protected void loadData(Bundle args) {
        // The artist id is read from the activity; args are not used.
        artistId = ((ArtistActivity) getActivity()).getArtistId();
        adapter.setListPosition(artistId, 10);
        adapter.setExtraInfo(getPlayExtraInfo());
        songList.loadData();
    }

    public PlayExtraInfo getPlayExtraInfo(){
        String PLayPageTitle = NeteaseMusicApplication.getInstance().getString(R.string.playSourceArtist);
        return new PlayExtraInfo(artistId,PLayPageTitle , 10);
    }

    @Override
    protected boolean shouldReload(Bundle args) {
        // For the same artist nothing reloads, but the header is re-synced when the view exists.
        // For a different artist the old state is cleared before the reload, so the previous songs
        // are not shown.
        if (artistId == ((ArtistActivity) getActivity()).getArtistId()) {
            if(getView()!=null)
                reportScrollPosition();
            return false;
        } else {
            resetState();
            return true;
        }
    }

    /**
     * Reapplies the list background, then after the next layout pass passes the first visible
     * position to the activity so its header matches the scroll.
     */
    private void reportScrollPosition() {
        applyBackground(songList);
        songList.post(new Runnable() {
            @Override
            public void run() {
                if(isActivityGone())
                    return;
                ((ArtistActivity) getActivity()).updateHeaderOnScroll(songList.getFirstVisiblePosition(), songList);
            }
        });
    }

    @Override
    public void reset() {
        resetState();
    }

    @Override
    public void resetState() {
        setCollectAllVisible(false);
        relatedProgramsView.setPadding(0, -500, 0, 0);
        relatedProgramsView.setVisibility(View.GONE);
        artist = null;
        songList.clearData();
        // The spacer returns to full screen height until the next load computes its real size.
        spacerView.setLayoutParams(new AbsListView.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, getResources().getDisplayMetrics().heightPixels));
    }


    public long getLoadedSongCount() {
        return adapter != null ? adapter.getSelectedId() : 0;
    }

    public Artist getArtist() {
        return artist;
    }

    @Override
    public void updateMusicState(long id, int bitrate, long size) {
        super.updateMusicState(id, bitrate, size);
        // Play-state changes are forwarded to the all-songs fragment only once it has loaded and
        // has an adapter.
        if (relatedProgramsFragment != null && relatedProgramsFragment.isLoaded() && relatedProgramsFragment.getMusicListAdapter() != null) {
            relatedProgramsFragment.updateMusicState(id, bitrate, size);
        }
    }

    public List<MusicInfo> getCurrentSongs() {
        // Returns the all-songs fragment's list while it is added, else this fragment's top songs.
        return relatedProgramsFragment != null && relatedProgramsFragment.isAdded() ? relatedProgramsFragment.getMusicList() : getMusicList();
    }

    @Override
    public int getScrollOffset() {
        // Action bar height plus, on KitKat and later, status bar height; 0 when detached.
        return getActivity() != null ? NeteaseMusicUtils.getActionBarHeight(getActivity()) + (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT ? NeteaseMusicUtils.getStatusBarHeight(getActivity()) : 0) : 0;
    }

}
