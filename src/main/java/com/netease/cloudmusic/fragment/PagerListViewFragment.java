/*
 * Base for paged list screens. onCreateView inflates a PagerListView, hides its empty toast and
 * binds retry to it, creates the ListViewStatus for the subclass's list type, then calls
 * initHeader and initData in that order. onRefreshRequested, onDataLoaded and onLoadError react to
 * loading. A successful load advances the page offset only when more data remains. A failed load
 * shows a retryable empty state when the list is empty, or a toast when it already has items.
 */
package com.netease.cloudmusic.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.netease.cloudmusic.PlaybackDialogs;
import com.netease.cloudmusic.adapter.BaseListAdapter;
import com.netease.cloudmusic.coolpad.R;
import com.netease.cloudmusic.meta.virtual.ListViewStatus;
import com.netease.cloudmusic.exception.ApiException;
import com.netease.cloudmusic.ui.PagerListView;

public abstract class  PagerListViewFragment<T> extends BaseFragment {
    protected PagerListView<T> listView;
    protected ListViewStatus listStatus;
    protected BaseListAdapter<T> listAdapter;
    protected PagerListView.DataLoader<T> loadListener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.layout_pagelistview, container, false);
        listView = (PagerListView) view.findViewById(R.id.pagerListview);
        listView.setDivider(null);
        listView.setOnItemClickListener(null);
        listView.addEmptyToast();
        listView.getEmptyToast().hide();
        bindRetryListener(listView.getEmptyToast());
        // The status is created before initHeader and initData run, so subclasses can use it
        // there.
        listStatus = new ListViewStatus(0, getListType(), true);
        initHeader(inflater);
        initData();
        return view;
    }

    public abstract void initHeader(LayoutInflater inflater);


    public abstract int getListType();

    public abstract void initData();

    public void onRefreshRequested(boolean firstLoad) {
        // The loading footer is added only for the first load and only once the view exists.
        if (firstLoad && listView != null) {
            listView.addLoadingFooter();
        }
    }

    public void onDataLoaded(boolean ifHasMore, boolean success) {
        // The empty state depends on what the adapter holds after the load, not on the success
        // flag.
        if (listView.getRealAdapter().isEmpty()) {
            listView.showEmptyResource(R.string.noResult);
        } else {
            listView.resetEmptyToast();
        }

        // The offset advances only when more data is reported, and the view is told whether to
        // keep paging.
        if (ifHasMore) {
            listStatus.increasePageOffset();
        }
        listView.setIfHasMoreData(ifHasMore);
    }

    public void resetList() {
        // Paging state and view data are cleared together so that the next load starts from a
        // clean list.
        listStatus.clearState();
        listView.clearData();
    }

    public void onLoadError(Throwable throwable) {
        // Network errors and other errors differ only in their messages. In both cases an empty
        // list gets a retryable empty state, while a non-empty list keeps its items and shows a
        // toast.
        if (ApiException.isNetworkError(throwable)) {
            if (listView.getRealAdapter().isEmpty()) {
                listView.showEmptyResourceWithState(R.string.noNetworkRetryToast2, true);
            } else {
                listView.resetEmptyToast();
                PlaybackDialogs.showToastRes(getActivity(),R.string.noNetwork);
            }
        } else {
            if (listView.getRealAdapter().isEmpty()) {
                listView.showEmptyResourceWithState(R.string.loadFailClick, true);
            } else {
                listView.resetEmptyToast();
                PlaybackDialogs.showToastRes(getActivity(),R.string.loadFail);
            }
        }
    }

    public void loadMoreIfNeeded() {
        // Returns early while a load is running so requests never overlap.
        if (listView.isLoading()) {
            return;
        }
        listView.loadData();

    }
}
