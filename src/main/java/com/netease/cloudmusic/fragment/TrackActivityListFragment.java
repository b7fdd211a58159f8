/*
 * Shows search results for one query in a paged list of list type 10. onCreateView builds the
 * list, installs the adapter and loader through initData, then calls reload with the arguments,
 * which reaches loadData; loadData reads QUERY_KEY and starts the first fetch only when the key is
 * not blank. Each fetch uses queryKey and the shared listStatus. When the first page returns with
 * listStatus.time at zero, a header row for a new activity named after the query sits above the
 * results. Tapping it returns the new item in select mode, or else opens the share screen and
 * finishes.
 */
package com.netease.cloudmusic.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.netease.cloudmusic.activity.ShareActivity;
import com.netease.cloudmusic.activity.TrackActivitySearchActivity;
import com.netease.cloudmusic.adapter.TrackActivityAdapter;
import com.netease.cloudmusic.coolpad.R;
import com.netease.cloudmusic.data.api.ApiClient;
import com.netease.cloudmusic.meta.TrackActivity;
import com.netease.cloudmusic.meta.virtual.ListViewStatus;
import com.netease.cloudmusic.ui.PagerListView;
import com.netease.cloudmusic.utils.FrescoImageHelper;
import com.netease.cloudmusic.utils.LogWriter;
import com.netease.cloudmusic.utils.StringUtils;

import java.util.List;

/**
 * 活动搜索结果页
 */

public class TrackActivityListFragment extends PagerListViewFragment<TrackActivity> {

    /**
     * trackActivityHeader is null whenever no header is shown; it is built on demand.
     */
    private View listContainer, trackActivityHeader;
    /**
     * Set in loadData and read by the fetch, the highlight and the header.
     */
    private String queryKey;

    @Override
    public void initHeader(LayoutInflater inflater) {
    }

    @Override
    public int getListType() {
        return 10;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_pagerlistview, container, false);
        listView = (PagerListView) rootView.findViewById(R.id.pagerListview);
        listContainer = rootView.findViewById(R.id.listContainer);
        listContainer.setBackgroundResource(isNightMode() ? R.color.nightNormalBackground : R.color.normalBackground);
        listView.setDivider(null);
        listView.setOnItemClickListener(null);
        listView.addEmptyToast();
        listView.getEmptyToast().setupDefaultStyle();
        listView.addLoadingFooter();
        setupEmptyToast(listView.getEmptyToast());
        // A fresh status is created for each new view, so paging starts over.
        listStatus = new ListViewStatus(0L, getListType(), true);
        initHeader(inflater);
        initData();
        reload(getArguments());
        LogWriter.logEvent("e1171");
        return rootView;
    }

    private TrackActivitySearchActivity getSearchActivity() {
        return (TrackActivitySearchActivity) getActivity();
    }

    /**
     * The page offset advances only when more data exists, so the next fetch asks for the next
     * page.
     */
    @Override
    public void onDataLoaded(boolean hasMore, boolean isFirstLoad) {
        listView.resetEmptyToast();
        if (hasMore) {
            listStatus.increasePageOffset();
        }
        listView.setIfHasMoreData(hasMore);
    }

    @Override
    public void initData() {
        // The cast requires the host to be a TrackActivitySearchActivity, whose isForSelect sets
        // the adapter mode.
        listView.setAdapter(listAdapter = new TrackActivityAdapter(getActivity(), getSearchActivity().isForSelect()));
        listView.setDataLoader(loadListener = new PagerListView.DataLoader<TrackActivity>() {
            @Override
            public List<TrackActivity> fetchList() {
                // Runs with the current queryKey and the page offset advanced by onDataLoaded.
                return ApiClient.getInstance().searchTrackActivities(queryKey, getListType(), listStatus);
            }

            @Override
            public void onDataLoaded(PagerListView<TrackActivity> pagerListView, List<TrackActivity> dataList) {
                ((TrackActivityAdapter) listAdapter).setHighlightKeyword(queryKey);
                TrackActivityListFragment.this.onDataLoaded(listStatus.hasMore.isHasMore(), listView.isFirstLoad());
                if (listView.isFirstLoad()) {
                    // When listStatus.time is positive, the header is removed and cleared and the
                    // method returns early, so no header is shown.
                    if (listStatus.time > 0) {
                        if (trackActivityHeader != null) {
                            listView.removeHeaderView(trackActivityHeader);
                            trackActivityHeader = null;
                        }
                        return;
                    }
                    // The header is built once and reused on later first loads; after that only
                    // its name text is updated.
                    if (trackActivityHeader == null) {
                        trackActivityHeader = LayoutInflater.from(getActivity()).inflate(R.layout.track_activity_item, null, false);
                        FrescoImageHelper.setImage((SimpleDraweeView) trackActivityHeader.findViewById(R.id.trackActivityCover), "res:///2130838297");
                        ((TextView) trackActivityHeader.findViewById(R.id.trackActivityInfo)).setText(R.string.newActivity);
                        trackActivityHeader.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                LogWriter.logEvent("l163");
                                if (getSearchActivity().isForSelect()) {
                                    // In select mode, a new item made from the query becomes the
                                    // search activity's result.
                                    getSearchActivity().setResultTrack(new TrackActivity(queryKey));
                                } else {
                                    ShareActivity.launch(getActivity(), null, Integer.MIN_VALUE, -1L, queryKey, 4);
                                    getActivity().finish();
                                }
                            }
                        });
                        listView.addHeaderView(trackActivityHeader);
                    }
                    ((TextView) trackActivityHeader.findViewById(R.id.trackActivityName)).setText(StringUtils.wrapHashTag(queryKey));
                    trackActivityHeader.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onLoadError(Throwable e) {
                TrackActivityListFragment.this.onLoadError(e);
            }
        });
    }

    @Override
    protected void loadData(Bundle savedInstanceState) {
        listView.resetEmptyToast();
        // With a null bundle the key is empty, so the list is reset and left empty with no fetch.
        queryKey = savedInstanceState == null ? "" : savedInstanceState.getString("QUERY_KEY");
        resetList();
        if (!StringUtils.isBlank(queryKey)) {
            listView.loadData();
        }
    }

    @Override
    protected boolean shouldReload(Bundle extras) {
        // Always true, so every reload call reloads the list.
        return true;
    }
}
