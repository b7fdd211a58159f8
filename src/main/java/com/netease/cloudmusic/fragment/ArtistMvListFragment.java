/*
 * Lists an artist's MVs page by page inside ArtistActivity, using PagerListViewFragment's list,
 * adapter and paging state. initHeader adds a blank header of the activity's minimum header height
 * and a clickable spacer footer that starts at full screen height. loadData takes the artist id
 * from the activity and starts loading. The spacer is resized 500 ms after loading starts and
 * again after the first page arrives. shouldReload compares artist ids and clears the list when
 * the artist changes.
 */
package com.netease.cloudmusic.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.netease.cloudmusic.activity.ArtistActivity;
import com.netease.cloudmusic.adapter.MvRelatedAdapter;
import com.netease.cloudmusic.data.api.ApiClient;
import com.netease.cloudmusic.meta.MV;
import com.netease.cloudmusic.ui.PagerListView;
import com.netease.cloudmusic.utils.NeteaseMusicUtils;

import java.util.List;

public class ArtistMvListFragment extends PagerListViewFragment<MV> implements ArtistActivity.BackStackListener {

    private View spacerView;
    private long artistId;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void initHeader(LayoutInflater inflater) {
        LinearLayout headerLayout = new LinearLayout(getActivity());
        View headerView = new View(getActivity());
        headerView.setLayoutParams(new LinearLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                ((ArtistActivity) getActivity()).getMinHeaderHeight()));
        headerLayout.addView(headerView);
        listView.addHeaderView(headerLayout);
        onRefreshRequested(true);

        spacerView = new View(getActivity());
        spacerView.setClickable(true);
        spacerView.setLayoutParams(new AbsListView.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, getResources().getDisplayMetrics().heightPixels));
        listView.addFooterView(spacerView);
    }

    @Override
    public int getListType() {
        // Also compared with each loaded page's length in onDataLoaded.
        return 10;
    }

    @Override
    public void initData() {
        listView.setAdapter(listAdapter = new MvRelatedAdapter(getActivity()));
        listView.setDataLoader(loadListener = new PagerListView.DataLoader<MV>() {
            @Override
            public void onDataLoaded(PagerListView<MV> view, List<MV> mvList) {
                // A page of at least 10 MVs is passed as true and a shorter one as false, together
                // with whether this was the first load. Example: 10 give true, 7 give false.
                ArtistMvListFragment.this.onDataLoaded(mvList.size() >= getListType(), view.isFirstLoad());
                // Only the first page resizes the spacer, in a post so the new rows are laid out
                // first.
                if (listView.isFirstLoad()) {
                    listView.post(new Runnable() {
                        @Override
                        public void run() {
                            spacerView.getLayoutParams().height = computeSpacerHeight();
                            spacerView.requestLayout();
                        }
                    });
                }
            }

            @Override
            public List<MV> fetchList() {
                // Limit and offset come from the base class's listStatus.
                return ApiClient.getInstance().getArtistMvs(artistId, listStatus.limit, listStatus.offset);
            }

            @Override
            public void onLoadError(Throwable e) {
                ArtistMvListFragment.this.onLoadError(e);
            }
        });
    }

    /**
     * Rows are assumed to be 67 dp tall. The loading footer counts only when its top padding is
     * not negative. Example: a list of 1600 and getTabStripHeight 200 leave 1400. Ten rows of 201 px (67
     * dp at 3x) already exceed that, so the result is 0. Any exception yields 0.
     */
    private int computeSpacerHeight() {
        int result = 0;
        try {
            int emptyHeight = listView.getEmptyToast().getHeight();
            if (listView.getRealAdapter() != null && listView.getRealAdapter().getCount() > 0) {
                emptyHeight = NeteaseMusicUtils.dpToPx(67.0F) * listView.getRealAdapter().getCount();
            }
            emptyHeight += listView.getMiniPlayerBarStubHeight() + ((listView.getLoadingFooter().getPaddingTop() < 0 ? 0 : listView.getLoadingFooter().getHeight()));
            int realEmptyHeight = listView.getHeight();
            result = emptyHeight >= realEmptyHeight - ((ArtistActivity) getActivity()).getTabStripHeight() ? 0 : realEmptyHeight - emptyHeight - ((ArtistActivity) getActivity()).getTabStripHeight();
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return result;
    }

    @Override
    protected void loadData(Bundle args) {
        artistId = ((ArtistActivity) getActivity()).getArtistId();
        listView.loadData();
        // Provisional resize half a second after loading starts, separate from the one after the
        // first page.
        spacerView.postDelayed(new Runnable() {
            public void run() {
                spacerView.setLayoutParams(new AbsListView.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, computeSpacerHeight()));
            }
        }, 500);
    }

    @Override
    protected boolean shouldReload(Bundle args) {
        // The same artist keeps the loaded MVs; a different one clears the list and restores the
        // full-height spacer before reloading.
        if (artistId == ((ArtistActivity) getActivity()).getArtistId()) {
            return false;
        } else {
            resetState();
            return true;
        }
    }

    @Override
    public void reset() {
        resetState();
    }

    @Override
    public void resetState() {
        super.resetList();
        spacerView.setLayoutParams(new AbsListView.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, getResources().getDisplayMetrics().heightPixels));
    }
}
