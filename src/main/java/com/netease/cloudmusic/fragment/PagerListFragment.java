/*
 * Base fragment for paged lists built on a PagerListView inside a swipe-to-refresh layout.
 * Subclasses install the adapter and the data loader. This class resets paging on reload, advances
 * the page after each load, and shows empty, failure and no-network states. It also records
 * whether the fragment is stopped, so data changes made in the meantime are redrawn on the next
 * resume.
 */
package com.netease.cloudmusic.fragment;

import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.netease.cloudmusic.PlaybackDialogs;
import com.netease.cloudmusic.adapter.BaseListAdapter;
import com.netease.cloudmusic.coolpad.R;
import com.netease.cloudmusic.meta.Comment;
import com.netease.cloudmusic.meta.Message;
import com.netease.cloudmusic.meta.NewForwardData;
import com.netease.cloudmusic.meta.PageValue;
import com.netease.cloudmusic.meta.PrivateMessage;
import com.netease.cloudmusic.meta.Profile;
import com.netease.cloudmusic.exception.ApiException;
import com.netease.cloudmusic.ui.NeteaseSwipeToRefresh;
import com.netease.cloudmusic.ui.PagerListView;

import java.util.ArrayList;
import java.util.List;

public abstract class PagerListFragment<T> extends BaseFragment implements SwipeRefreshLayout.OnRefreshListener {

    protected PagerListView<T> listView;
    protected BaseListAdapter<T> adapter;
    /**
     * The page number starts at 1; onDataLoaded increments it after every load, and reload sets it
     * back to 1.
     */
    protected int page = 1;
    protected int pageSize = 10;
    /**
     * Holds per-load paging state; every reload replaces it with a new object, so an old hasMore
     * value cannot carry over.
     */
    protected PageValue pageValue = new PageValue();
    protected NeteaseSwipeToRefresh refreshLayout;
    /**
     * stopped is true between onStop and onResume, and pendingRefresh records that a redraw was
     * skipped during that time.
     */
    protected boolean stopped = false;
    protected boolean pendingRefresh = false;

    /**
     * Sets the new alias on each listed item whose user id matches the profile, and only marks a
     * redraw as pending. For NewForwardData, at type 1 the user comes from the event; otherwise it
     * comes from the at-comment.
     */
    public void updateUserAlias(Profile profile) {
        if (profile != null) {
            long userid = profile.getUserId();
            for (Object object : adapter.getItems()) {
                Profile itemUser = null;
                if (object instanceof Message) {
                    itemUser = ((Message) object).getFrom();
                } else if (object instanceof NewForwardData) {
                    if (((NewForwardData) object).getAtType() == 1) {
                        itemUser = ((NewForwardData) object).getEventOrCommentEvent().getUser();
                    } else {
                        itemUser = ((NewForwardData) object).getAtComment().getUser();
                    }
                } else if (object instanceof Comment) {
                    itemUser = ((Comment) object).getUser();
                } else {
                    // An item of any other type ends the whole scan at that point, so items after
                    // it are not updated.
                    if (!(object instanceof PrivateMessage)) {
                        return;
                    }
                    itemUser = ((PrivateMessage) object).getFromUser();
                }
                // A profile id of 0 matches no item.
                if (itemUser != null && userid != 0L && itemUser.getUserId() == userid) {
                    itemUser.setAlias(profile.getAlias());
                    pendingRefresh = true;
                }
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.refresh_page_list_view_fragment, container, false);
        listView = (PagerListView) view.findViewById(R.id.pagerListview);
        // Auto-loading is off, so data arrives only when a reload is triggered.
        listView.disableAutoLoad();
        listView.addEmptyToast();
        bindRetryListener(listView.getEmptyToast());
        listView.addLoadingFooter();
        refreshLayout = (NeteaseSwipeToRefresh) view.findViewById(R.id.refreshLayout);
        refreshLayout.setOnRefreshListener(this);
        return view;
    }

    @Override
    public void onRefresh() {
        refresh();
    }

    public void refresh() {
        reload(true);
    }

    /**
     * Resets the page, paging state and list view. reloadData receives the negation of refresh: a
     * swipe refresh passes false, while loadData passes true.
     */
    private void reload(boolean refresh) {
        page = 1;
        pageValue = new PageValue();
        listView.resetState();
        listView.hideLoadingFooter(false);
        listView.reloadData(!refresh);
    }

    @Override
    protected void loadData(Bundle arguments) {
        reload(false);
    }

    public void hideRefresh() {
        refreshLayout.stopRefresh();
    }

    public void disableRefresh() {
        refreshLayout.setEnabled(false);
    }

    public void onDataLoaded(PagerListView<T> view, List<T> data, int emptyResId) {
        hideRefresh();
        // The empty message appears only when the first page comes back empty; an empty later page
        // keeps the existing rows. data must not be null here.
        if (page == 1 && data.size() == 0) {
            listView.showEmptyResource(emptyResId);
        } else {
            listView.resetEmptyToast();
        }
        view.setIfHasMoreData(pageValue.isHasMore());
        // After the first load page becomes 2, so the next fetch starts one page further on.
        page++;
    }

    public void onLoadError(Throwable e) {
        hideRefresh();
        // Network and other failures differ only in their text. With an empty list a retryable
        // empty state is shown; otherwise the rows stay and a toast appears.
        if (ApiException.isNetworkError(e)) {
            if (listView.getRealAdapter().isEmpty()) {
                listView.showEmptyResourceWithState(R.string.noNetworkRetryToast2, true);
            } else {
                listView.resetEmptyToast();
                PlaybackDialogs.showToastRes(getActivity(), R.string.noNetwork);
            }
        } else if (listView.getRealAdapter().isEmpty()) {
            listView.showEmptyResourceWithState(R.string.loadFailClick, true);
        } else {
            listView.resetEmptyToast();
            PlaybackDialogs.showToastRes(getActivity(), R.string.loadFail);
        }
    }

    protected List<T> getDataList() {
        // Without an adapter a new empty list is returned, so removing from it changes nothing.
        return adapter != null ? adapter.getItems() : new ArrayList();
    }

    protected int getDataCount() {
        return adapter != null ? adapter.getCount() : 0;
    }

    @Override
    public void onStop() {
        super.onStop();
        stopped = true;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Applies a redraw skipped while stopped, then clears both flags.
        if (pendingRefresh) {
            notifyDataChanged();
        }
        pendingRefresh = false;
        stopped = false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    public void notifyDataChanged() {
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    public void refreshIfVisible() {
        // Redraws at once while started; while stopped it only sets a flag that onResume acts on.
        if (!stopped) {
            notifyDataChanged();
        } else {
            pendingRefresh = true;
        }
    }
}
