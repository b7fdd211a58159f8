/*
 * Billboard tab that replaces the base class's header and list setup with its own adapter and
 * loader. The loader fetches the whole chart in one request and reports no further pages.
 */
package com.netease.cloudmusic.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;

import com.netease.cloudmusic.adapter.BillboardAdapter;
import com.netease.cloudmusic.data.api.ApiClient;
import com.netease.cloudmusic.meta.Billboard;
import com.netease.cloudmusic.ui.PagerListView;
import com.netease.cloudmusic.utils.TransitionUtils;

import java.util.List;

public class BillboardFragment extends BaseMainPageFragment<Billboard> {

    @Override
    public void prepareLoad() {
    }

    @Override
    public int getListType() {
        return getPageType();
    }

    @Override
    public void initHeader(LayoutInflater inflater) {
        // Does not call super, so pagerListView and pageInfo stay unset and initViews never runs.
        onRefreshRequested(false);
    }

    @Override
    public void initData() {
        listAdapter = new BillboardAdapter(getActivity());
        listView.setAdapter(listAdapter);
        loadListener = new PagerListView.DataLoader<Billboard>() {
            @Override
            public void onDataLoaded(PagerListView<Billboard> billboardListView, List<Billboard> data) {
                // hasMore is always false. The first load counts as a refresh, so the base class
                // marks the tab loaded.
                BillboardFragment.this.onDataLoaded(false, billboardListView.isFirstLoad());
            }

            @Override
            public List<Billboard> fetchList() {
                // The request is given the adapter's title positions.
                return ApiClient.getInstance().fetchBillboards(((BillboardAdapter) listAdapter).getTitlePositions());
            }

            @Override
            public void onLoadError(Throwable e) {
                BillboardFragment.this.onLoadError(e);
            }
        };
        listView.setDataLoader(loadListener);
    }

    @Override
    public boolean shouldReload(Bundle savedInstanceState) {
        return true;
    }

    @Override
    public void clearPageData() {

    }

    @Override
    protected boolean canLoadData() {
        // With shared element transitions enabled, rows are neither parked on stop nor restored.
        return !TransitionUtils.isSharedElementTransitionEnabled() && super.canLoadData();
    }
}
