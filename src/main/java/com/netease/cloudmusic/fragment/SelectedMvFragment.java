/*
 * Shows one MV ranking as a paged list under a header that gives the list's update date. Each
 * fetch sends the parent billboard's list type, which is its current tab index, with a limit of 50
 * and the current offset. The offset moves forward only while the server reports more data.
 * loadData rewinds paging before a full reload. A load starts on creation only when the parent
 * shows its first tab and the host activity's current tab is 1.
 */
package com.netease.cloudmusic.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.netease.cloudmusic.ToastHelper;
import com.netease.cloudmusic.activity.MVSelectedActivity;
import com.netease.cloudmusic.adapter.MvBillboardAdapter;
import com.netease.cloudmusic.coolpad.R;
import com.netease.cloudmusic.data.api.ApiClient;
import com.netease.cloudmusic.meta.MV;
import com.netease.cloudmusic.meta.PageValue;
import com.netease.cloudmusic.exception.ApiException;
import com.netease.cloudmusic.ui.PagerListView;
import com.netease.cloudmusic.utils.DateUtils;
import com.netease.cloudmusic.utils.NeteaseMusicUtils;

import java.util.List;

public class SelectedMvFragment extends BaseFragment {
    private PagerListView<MV> mvList;
    private MvBillboardAdapter adapter;
    /**
     * Fifty items per page, starting with hasMore true.
     */
    private PageState pageState = new PageState(50, true);
    private View headerView;
    private TextView headText;
    private ImageView infoButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    public MvBillboardFragment getParentBillboard() {
        // Finds the parent through the host activity, which must be an MVSelectedActivity, rather
        // than through the fragment hierarchy.
        return (((MVSelectedActivity) getActivity()).getRankingFragment());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_selected_mv, container, false);
        applyBackground(view);

        mvList = (PagerListView<MV>) view.findViewById(R.id.selectedMvList);
        mvList.setNeedThemeShadow(false);
        mvList.setDivider(null);
        mvList.setOnItemClickListener(null);
        mvList.addEmptyToast();
        bindEmptyToast(mvList.getEmptyToast());

        headerView = inflater.inflate(R.layout.user_toplist_header, null);
        infoButton = (ImageView) headerView.findViewById(R.id.infoBtn);
        infoButton.setImageDrawable(NeteaseMusicUtils.createStateListDrawable(getActivity(), R.drawable.list_daren_icn_info, R.drawable.list_daren_icn_info_prs, -1, -1));
        headerView.findViewById(R.id.userToplistHeaderLine).setVisibility(View.GONE);

        infoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ToastHelper.showGlobal(R.string.mvBillboardInfo);
            }
        });

        mvList.addHeaderView(headerView);
        mvList.setAdapter(adapter = new MvBillboardAdapter(getActivity()));
        // The header stays hidden until the first successful load fills in its date.
        headerView.setVisibility(View.GONE);
        headText = (TextView) headerView.findViewById(R.id.headText);

        mvList.setDataLoader(new PagerListView.DataLoader<MV>() {
            @Override
            public List<MV> fetchList() {
                // The list type is read from the parent at fetch time, so a reload after a tab
                // switch requests that tab's list.
                return ApiClient.getInstance().getToplistMvs(getParentBillboard().getListType(), pageState.limit, pageState.offset, pageState.pageValue);
            }

            @Override
            public void onDataLoaded(PagerListView<MV> listView, List<MV> data) {
                if (listView.getRealAdapter().isEmpty() && (data == null || data.size() == 0)) {
                    mvList.showEmptyResource(R.string.noResult);
                }

                // When no more data exists, the list is marked finished and the offset stays put.
                // Otherwise the offset advances one page, 0 → 50 → 100.
                if (!pageState.pageValue.isHasMore()) {
                    mvList.markNoMoreData();
                } else {
                    pageState.offset += pageState.limit;
                }

                headerView.setVisibility(View.VISIBLE);
                // The date comes from the long value carried in pageValue, formatted as month and
                // day.
                headText.setText(getString(R.string.userTopUpdateTime, DateUtils.formatMonthDay(pageState.pageValue.getLongValue())));
            }

            @Override
            public void onLoadError(Throwable err) {
                if (ApiException.isNetworkError(err)) {
                    if (mvList.getRealAdapter().isEmpty()) {
                        mvList.showEmptyResourceWithState(R.string.noNetworkRetryToast2, true);
                    } else {
                        mvList.resetEmptyToast();
                        ToastHelper.show(getActivity(), R.string.noNetwork);
                    }
                } else {
                    if (mvList.getRealAdapter().isEmpty()) {
                        mvList.showEmptyResourceWithState(R.string.loadFailClick, true);
                    } else {
                        mvList.resetEmptyToast();
                        ToastHelper.show(getActivity(), R.string.loadFail);
                    }
                }
            }
        });

        // Both conditions must hold for this page to start loading by itself. Otherwise it waits
        // for reload from elsewhere.
        if (getParentBillboard().getCurrentIndex() == 0) {
            MVSelectedActivity activity = getHostActivity();
            if (activity.getCurrentTab() == 1) {
                reload(null);
            }
        }
        return view;
    }

    public MVSelectedActivity getHostActivity() {
        return (MVSelectedActivity) getActivity();
    }

    @Override
    public boolean shouldReload(Bundle args) {
        return false;
    }

    @Override
    public void loadData(Bundle args) {
        // Rewinds paging to offset 0 with hasMore true before the full reload. The limit stays 50.
        pageState.offset = 0;
        pageState.pageValue.setHasMore(true);
        mvList.reloadData(true);
    }

    /**
     * Holds the limit and offset for each fetch, plus the PageValue passed to the API that carries
     * hasMore and the update time. There is no reset here, so loadData rewinds the fields
     * directly.
     */
    private class PageState {
        private PageValue pageValue = new PageValue();
        int limit;
        int offset;

        public PageState(int limit, boolean hasMore) {
            this.limit = limit;
            pageValue.setHasMore(hasMore);
        }
    }
}
