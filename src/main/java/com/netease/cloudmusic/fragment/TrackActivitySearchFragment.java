/*
 * Lists activities for the search page in a paged list of list type 20, using the base class's
 * view and calling reload(null) once it is built. initData picks the data source by the host's
 * select mode: in select mode it fetches a sectioned list and fills a SparseIntArray of counts
 * that the adapter uses for section headers; otherwise it fetches a default list. loadData just
 * starts the fetch, and shouldReload returns false.
 */
package com.netease.cloudmusic.fragment;

import android.os.Bundle;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.netease.cloudmusic.activity.TrackActivitySearchActivity;
import com.netease.cloudmusic.adapter.TrackActivityAdapter;
import com.netease.cloudmusic.data.api.ApiClient;
import com.netease.cloudmusic.meta.TrackActivity;
import com.netease.cloudmusic.ui.PagerListView;
import com.netease.cloudmusic.utils.LogWriter;

import java.util.List;

public class TrackActivitySearchFragment extends PagerListViewFragment<TrackActivity> {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The base class builds the view, so listView exists before reload runs.
        View v = super.onCreateView(inflater, container, savedInstanceState);
        reload(null);
        return v;
    }

    @Override
    public void initHeader(LayoutInflater inflater) {

    }

    private TrackActivitySearchActivity getSearchActivity() {
        return (TrackActivitySearchActivity) getActivity();
    }

    @Override
    public int getListType() {
        return 20;
    }

    @Override
    public void initData() {
        // Read once, so the mode stays fixed for the adapter and every fetch from this loader.
        final boolean selectMode = getSearchActivity().isForSelect();
        if (selectMode) {
            LogWriter.logWithArgs("page", new Object[]{"type", "eventactivitylist"});
        }
        listView.setAdapter(listAdapter = new TrackActivityAdapter(getActivity(), selectMode));
        listView.setDataLoader(loadListener = new PagerListView.DataLoader<TrackActivity>() {
            @Override
            public List<TrackActivity> fetchList() {
                if (selectMode) {
                    SparseIntArray typeOccurTimes = new SparseIntArray();
                    // The fetch fills typeOccurTimes, and the adapter then gets the counts for the
                    // same page; the limit and hasMore come from listStatus.
                    List<TrackActivity> trackActivityList = ApiClient.getInstance().fetchTrackActivities(typeOccurTimes, 0, 3, listStatus.limit, listStatus.hasMore);
                    ((TrackActivityAdapter) listAdapter).setSectionHeaders(typeOccurTimes);
                    return trackActivityList;
                } else {
                    // The default list takes no paging arguments.
                    return ApiClient.getInstance().fetchDefaultTrackActivities();
                }
            }

            @Override
            public void onDataLoaded(PagerListView<TrackActivity> listView, List<TrackActivity> dataList) {

            }

            @Override
            public void onLoadError(Throwable e) {
                TrackActivitySearchFragment.this.onLoadError(e);
            }
        });
    }

    @Override
    protected void loadData(Bundle savedInstanceState) {
        // Fetches with whatever loader initData installed.
        listView.loadData();
    }

    @Override
    protected boolean shouldReload(Bundle extras) {
        // Returns false, so reload calls with new extras are declined.
        return false;
    }

}
