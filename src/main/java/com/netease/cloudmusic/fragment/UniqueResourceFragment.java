/*
 * Shows a paged list of unique resource entries. initData attaches the adapter and a loader whose
 * fetchList asks the API for a page, using listStatus for the page size and the has-more flag.
 * onCreateView starts a reload at once, and loadData only loads more when needed.
 */
package com.netease.cloudmusic.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.netease.cloudmusic.adapter.UniqueResourceAdapter;
import com.netease.cloudmusic.meta.UniqueResourceEntry;
import com.netease.cloudmusic.data.api.ApiClient;
import com.netease.cloudmusic.ui.PagerListView;

import java.util.List;

public class UniqueResourceFragment extends PagerListViewFragment<UniqueResourceEntry> {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = super.onCreateView(inflater, container, savedInstanceState);
        // Starts loading right away, with no arguments.
        reload(null);
        return v;
    }

    @Override
    public void initHeader(LayoutInflater inflater) {
        // No header view is built; header setup only requests a refresh.
        onRefreshRequested(true);
    }

    @Override
    public int getListType() {
        return 20;
    }

    @Override
    public void initData() {
        listView.setAdapter(listAdapter = new UniqueResourceAdapter(getActivity()));
        loadListener = new PagerListView.DataLoader<UniqueResourceEntry>() {
            @Override
            public void onDataLoaded(PagerListView<UniqueResourceEntry> uniqueResourceEntryPagerListView, List<UniqueResourceEntry> data) {
                // Passes on the has-more flag and whether this was the first page.
                UniqueResourceFragment.this.onDataLoaded(listStatus.hasMore.isHasMore(), uniqueResourceEntryPagerListView.isFirstLoad());
            }

            @Override
            public List<UniqueResourceEntry> fetchList() {
                // The same listStatus.hasMore object is read again in onDataLoaded.
                return ApiClient.getInstance().getUniqueResources(listStatus.limit, listStatus.hasMore);
            }

            @Override
            public void onLoadError(Throwable e) {
                UniqueResourceFragment.this.onLoadError(e);
            }
        };
        listView.setDataLoader(loadListener);
    }

    @Override
    public boolean shouldReload(Bundle bundle) {
        // Never reloads for new arguments.
        return false;
    }

    @Override
    public void loadData(Bundle bundle){
        loadMoreIfNeeded();
    }
}
