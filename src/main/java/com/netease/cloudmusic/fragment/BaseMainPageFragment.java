/*
 * Base class for a paged list tab on the discover page; it decides when the tab reloads and parks
 * its rows while the tab is stopped. The discover fragment, reached through the activity, keeps a
 * last refresh time and a keep time for each pageType. isRefreshNeeded compares them with the
 * clock, and loadMoreIfNeeded then clears the list and reloads it from the start. Ten seconds
 * after onStop, the rows and the scroll position move from the adapter into pageItems.
 * restorePageState puts them back on resume or load.
 */
package com.netease.cloudmusic.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.netease.cloudmusic.activity.MainActivity;
import com.netease.cloudmusic.adapter.BaseListAdapter;
import com.netease.cloudmusic.coolpad.R;
import com.netease.cloudmusic.meta.virtual.ListViewStatus;
import com.netease.cloudmusic.ui.PagerListView;
import com.netease.cloudmusic.utils.NeteaseMusicUtils;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseMainPageFragment<T> extends PagerListViewFragment {

    /**
     * Key into the discover fragment's timestamp table and current-tab index. It comes from the
     * TYPE argument in onCreate and is -1 when that argument is absent.
     */
    protected int pageType = -1;
    /**
     * Makes the next isRefreshNeeded true however little time has passed; loadMoreIfNeeded clears
     * it once it reloads.
     */
    protected boolean forceRefresh = false;

    protected Handler handler = new Handler();
    /**
     * Queued ten seconds after onStop unless onResume or onDestroy removes it first; it logs the
     * tab and parks the rows.
     */
    private Runnable saveTask = new Runnable() {
        @Override
        public void run() {
            if (canLoadData()) {
                NeteaseMusicUtils.log("MainPageBaseFragment", (Object) ("type:" + pageType));
                saveAndAppendPage();
            }
        }
    };
    public abstract void prepareLoad();

    /**
     * Rows taken out of the adapter while stopped; saveAndAppendPage fills it and restorePageState
     * empties it.
     */
    protected List<T> pageItems = new ArrayList<>();

    /**
     * The list, its paging status, adapter and loader under the names a page gives them in
     * initViews and initListView. The first two are listView and listStatus; the adapter and
     * loader that initListView sets become listAdapter and loadListener.
     */
    protected PagerListView<T> pagerListView;
    protected ListViewStatus pageInfo;
    protected BaseListAdapter<T> adapter;
    protected PagerListView.DataLoader<T> dataLoader;

    @Override
    public void initHeader(LayoutInflater inflater) {
        pagerListView = listView;
        pageInfo = listStatus;
        initViews(inflater);
    }

    /**
     * Builds the page's headers; listView and listStatus exist by now.
     */
    public void initViews(LayoutInflater inflater) {
    }

    @Override
    public void initData() {
        // initListView must set adapter and dataLoader before they are handed to the base list as
        // listAdapter and loadListener.
        initListView();
        listAdapter = adapter;
        loadListener = dataLoader;
    }

    /**
     * Sets the page's adapter and data loader on the list.
     */
    public void initListView() {
    }

    @Override
    public int getListType() {
        return getPageSize();
    }

    /**
     * Rows asked for per page.
     */
    public int getPageSize() {
        return 20;
    }

    /**
     * Whether the list's first page shows its loading progress in the empty view.
     */
    public void setAutoLoad(boolean autoLoad) {
        if (autoLoad) {
            listView.resumeLoadMore();
        } else {
            listView.disableAutoLoad();
        }
    }

    /**
     * The page's tab has come into view on the discover page.
     */
    public void onPageShow() {
    }

    public void onLoadFailed(Throwable throwable) {
        onLoadError(throwable);
    }

    public void onLoadFinished(boolean hasMore, boolean refresh) {
        onDataLoaded(hasMore, refresh);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        // Only when the fragment is re-created from saved state, and only for the tab the discover
        // fragment currently shows, does a reload start here.
        if (null != savedInstanceState) {
            RecommendPagerFragment fragment = getMainActivity().getDiscoverFragment();
            if (fragment != null) {
                int currentTab = fragment.getCurrentTab();
                if (currentTab == pageType) {
                    reload(null);
                }
            }
        }
        return view;
    }

    protected int getPageType(){
        return 0;
    }

    @Override
    public void onDataLoaded(boolean hasMore, boolean refresh) {
        // A first-page load marks the tab loaded in the discover fragment before the base class
        // updates the list.
        if (refresh)
            requestRefresh();
        super.onDataLoaded(hasMore, refresh);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        pageType = getArguments().getInt("TYPE", -1);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Drops any save still pending so that only one is ever queued, then schedules a new one
        // 10000 ms out.
        handler.removeCallbacks(saveTask);
        if (canLoadData()) {
            handler.postDelayed(saveTask, 10000L);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // A null token removes every pending callback, so the save task cannot run after
        // destruction.
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    public boolean shouldReload(Bundle savedInstanceState) {
        return true;
    }

    @Override
    protected void loadData(Bundle savedInstanceState) {
        restorePageState();
        if (!NeteaseMusicUtils.isNetworkAvailable()) {
            // Offline with an empty list shows the retry message; offline with rows already shown
            // keeps them unchanged.
            if (listView.getRealAdapter().isEmpty())
                listView.showEmptyResourceWithState(R.string.noNetworkRetryToast2, true);
        } else {
            loadMoreIfNeeded();
        }
    }

    @Override
    public void loadMoreIfNeeded() {
        // Acts only when the keep time has passed or forceRefresh is set. It then clears paging
        // state and the subclass's data, and reloads from the first page.
        if (isRefreshNeeded()) {
            forceRefresh = false;
            listView.resetState();
            listStatus.clearState();
            clearPageData();
            listView.reloadData(true);
        }
    }

    public abstract void clearPageData();

    /**
     * Reloads the page from its first offset, whatever the time since the last refresh.
     */
    protected void refreshPage() {
        forceRefresh = true;
        loadMoreIfNeeded();
    }

    public boolean isRefreshNeeded() {
        boolean result = false;
        // The entry holds the last refresh time and the keep time, both in ms. Example: last
        // refresh 1000, keep time 5000, now 7000 gives 6000 >= 5000, so the tab refreshes. With no
        // entry for pageType, or while the list is loading, the result is false even if
        // forceRefresh is set.
        long[] timestamps = getMainActivity().getDiscoverFragment().getTabTimestamps().get(pageType);
        if (timestamps != null) {
            long lastRefreshTimestamp = timestamps[0];
            long pageSaveTime = timestamps[1];
            result = listView != null && !listView.isLoading() &&
                    (forceRefresh || System.currentTimeMillis() - lastRefreshTimestamp >= pageSaveTime);
        }

        return result;
    }

    protected void requestRefresh() {
        if (null != getActivity() && null != ((MainActivity) getActivity()).getDiscoverFragment()) {
            ((MainActivity) getActivity()).getDiscoverFragment().markTabLoaded(pageType);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Returning within the ten seconds cancels the save, so the rows never leave the adapter.
        handler.removeCallbacks(saveTask);
        RecommendPagerFragment fragment = getMainActivity().getDiscoverFragment();
        if (fragment != null) {
            int currentTab = fragment.getCurrentTab();
            // Only the tab currently visible on the discover page restores its rows, refreshes if
            // stale and gets onPageShow.
            if (currentTab == pageType && getMainActivity().isDiscoverPage()) {
                restorePageState();
                loadMoreIfNeeded();
                onPageShow();
            }
        }
    }

    public void saveAndAppendPage() {
        if (canLoadData()) {
            // The position is saved before the adapter is emptied, so restorePageState can scroll
            // back to it.
            listStatus.savePosition(listView);
            pageItems.addAll(this.listAdapter.getItems());
            listAdapter.clear2();
        }
    }

    public void restorePageState() {
        if (canLoadData()) {
            // Rows go back only into an empty adapter. pageItems is cleared either way, so parked
            // rows are dropped if data arrived in the meantime.
            if (this.listAdapter != null && this.listAdapter.isEmpty()) {
                listAdapter.addAll2(pageItems);
                listStatus.loadPosition(listView);
            }
            pageItems.clear();
        }
    }

    /**
     * One hook gates both saving and restoring; returning false keeps the rows in the adapter
     * while stopped.
     */
    protected boolean canLoadData() {
        return true;
    }

    public void onPageHidden() {
        // Skipped while the activity is finishing; otherwise the discover fragment invalidates
        // this tab's entry.
        if (!getActivity().isFinishing() && null != getMainActivity().getDiscoverFragment()) {
            getMainActivity().getDiscoverFragment().invalidateTab(pageType);
        }
    }

    public MainActivity getMainActivity() {
        return (MainActivity) getActivity();
    }

    public RecommendPagerFragment getPageManager() {
        return getMainActivity().getDiscoverFragment();
    }
}
