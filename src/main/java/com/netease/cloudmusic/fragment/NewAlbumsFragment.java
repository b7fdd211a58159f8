/*
 * Shows new albums month by month, newest first, in a list with pinned section headers. A
 * PageCursor starts at the current year and month. Each fetchList asks for that month's albums and
 * records where the section entries land in the adapter. After each successful load that has more
 * data, onDataLoaded moves the cursor back one month. onStop moves the items into pendingItems and
 * onResume adds them back.
 */
package com.netease.cloudmusic.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.netease.cloudmusic.PlaybackDialogs;
import com.netease.cloudmusic.adapter.NewAlbumsAdapter;
import com.netease.cloudmusic.coolpad.R;
import com.netease.cloudmusic.data.api.ApiClient;
import com.netease.cloudmusic.meta.PageValue;
import com.netease.cloudmusic.meta.virtual.NewAlbumsEntry;
import com.netease.cloudmusic.exception.ApiException;
import com.netease.cloudmusic.ui.FillRemainingView;
import com.netease.cloudmusic.ui.PagerListView;
import com.netease.cloudmusic.ui.PinnedHeaderListView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class NewAlbumsFragment extends BaseFragment implements PagerListView.DataLoader {

    /**
     * Read once when the class loads. Calendar months are 0-based, so 1 is added to get 1 to 12.
     */
    public static final int currentYear = Calendar.getInstance().get(Calendar.YEAR);
    public static final int currentMonth = Calendar.getInstance().get(Calendar.MONTH) + 1;
    private PinnedHeaderListView listView;
    private NewAlbumsAdapter adapter;
    private View titleView;
    private PageCursor cursor;
    /**
     * Holds the adapter items between onStop and onResume.
     */
    private List pendingItems = new ArrayList<>();
    private FillRemainingView loadingFooter;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

    }


    @Override
    public void onStop() {
        super.onStop();
        cacheItems();
    }

    @Override
    public void onResume() {
        super.onResume();
        restoreItems();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.pinned_page_listview_fragment, container, false);
        titleView = view.findViewById(R.id.findRecommendTitle);
        applyBackground(titleView);
        // A new cursor on every view creation restarts paging at the current month, with more data
        // assumed.
        cursor = new PageCursor(new int[]{currentYear, currentMonth}, true);
        listView = (PinnedHeaderListView) view.findViewById(R.id.pager_list);
        listView.setPinnedHeaderView(titleView);

        adapter = new NewAlbumsAdapter(getActivity());
        listView.setOnItemClickListener(null);
        listView.setDivider(null);
        listView.addLoadingFooter();
        listView.addEmptyToast();
        listView.getEmptyToast().hideIcon();
        bindRetryListener(listView.getEmptyToast());
        loadingFooter = new FillRemainingView(getActivity());
        listView.addFooterView(loadingFooter);
        listView.setDataLoader(this);
        listView.setAdapter(adapter);
        return view;
    }

    @Override
    public void onDataLoaded(PagerListView pagerListView, List result) {

        if (listView.getRealAdapter().isEmpty()) {
            listView.showEmptyResource(R.string.noResult);
        } else {
            listView.resetEmptyToast();
        }
        loadingFooter.requestLayout();
        // Stepping back happens after the load, so the next fetchList asks for the month before
        // the one just shown.
        if (!cursor.pageValue.isHasMore()) {
            pagerListView.markNoMoreData();
        } else {
            pagerListView.markHasMoreData();
            cursor.yearMonth = previousMonth(cursor.yearMonth);
        }
    }

    @Override
    public List<NewAlbumsEntry> fetchList() {
        List<NewAlbumsEntry> result = ApiClient.getInstance().getNewAlbums(cursor.yearMonth, cursor.pageValue, 5);
        List<Integer> pinnedPostitions = adapter.getSectionPositions();
        // Positions are counted from the item count before this page is added. With 12 items
        // already shown, a non-type-2 entry at index 3 is marked as section position 15.
        int base = adapter.getCount();
        for (int i = 0; i < result.size(); i++) {
            NewAlbumsEntry entry = result.get(i);
            if (entry.getType() != 2) {
                pinnedPostitions.add(base + i);
                adapter.getSectionEntries().put(base + i, entry);
            }
        }
        return result;
    }

    @Override
    public void onLoadError(Throwable e) {
        if (ApiException.isNetworkError(e)) {
            if (listView.getRealAdapter().isEmpty()) {
                listView.showEmptyResourceWithState(R.string.noNetworkRetryToast2, true);
            } else {
                listView.resetEmptyToast();
                PlaybackDialogs.showToastRes(getActivity(), R.string.noNetwork);
            }

        } else {
            if (listView.getRealAdapter().isEmpty()) {
                listView.showEmptyResourceWithState(R.string.loadFailClick, true);
            } else {
                listView.resetEmptyToast();
                PlaybackDialogs.showToastRes(getActivity(), R.string.loadFail);
            }
        }
    }

    /**
     * Returns a new pair and leaves the input as it is. For example {Y, 3} becomes {Y, 2}, and {Y,
     * 1} gives month 0, which becomes {Y - 1, 12}.
     */
    private int[] previousMonth(int[] yearAndMonth) {
        int year = yearAndMonth[0];
        int month = yearAndMonth[1] - 1;
        year = month == 0 ? year - 1 : year;
        month = month == 0 ? 12 : month;
        return new int[]{year, month};
    }

    @Override
    public boolean shouldReload(Bundle data) {
        return false;
    }


    @Override
    public void loadData(Bundle data) {
        listView.reloadData(true);
    }

    /**
     * Appends the current items to pendingItems and then empties the adapter.
     */
    public void cacheItems() {
        if (adapter != null) {
            pendingItems.addAll(adapter.getItems());
            adapter.clear2();
        }
    }

    public void restoreItems() {
        if (adapter != null) {
            adapter.addAll2(pendingItems);
            pendingItems.clear();
            // Lays out the footer again after the item count changes, since it fills the space
            // that is left.
            loadingFooter.requestLayout();
        }
    }

    /**
     * Pairs the {year, month} being requested with the PageValue that the API fills in for that
     * request.
     */
    private class PageCursor {
        int[] yearMonth;
        private PageValue pageValue = new PageValue();

        public PageCursor(int[] yearAndMonth, boolean more) {
            this.yearMonth = yearAndMonth;
            pageValue.setHasMore(more);
        }
    }
}
