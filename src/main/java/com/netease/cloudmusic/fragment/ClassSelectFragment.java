/*
 * Shows the tag list fetched by ApiClient.fetchTags in a non-clickable PagerListView, with an
 * empty notice and a tap-to-retry state. Every reload clears the list and fetches everything again
 * in a single request.
 */
package com.netease.cloudmusic.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.netease.cloudmusic.adapter.BaseListAdapter;
import com.netease.cloudmusic.adapter.TagsAdapter;
import com.netease.cloudmusic.coolpad.R;
import com.netease.cloudmusic.data.api.ApiClient;
import com.netease.cloudmusic.meta.virtual.TagsEntry;
import com.netease.cloudmusic.ui.PagerListView;

import java.util.List;

public class ClassSelectFragment extends BaseFragment {
    private PagerListView<TagsEntry> listView;
    private BaseListAdapter<TagsEntry> adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_pagerlistview_unclickable, null);
        applyBackground(v);
        listView = (PagerListView<TagsEntry>) v.findViewById(R.id.classification_tags_list);
        listView.setClickable(false);
        listView.addEmptyToast();
        bindEmptyToast(listView.getEmptyToast());
        listView.addLoadingFooter();
        adapter = new TagsAdapter(getActivity());
        listView.setAdapter(adapter);
        listView.setDataLoader(new PagerListView.DataLoader<TagsEntry>() {
            @Override
            public void onDataLoaded(PagerListView<TagsEntry> view, List<TagsEntry> result) {
                // The empty notice appears only when nothing is shown yet and the fetch returned
                // nothing.
                if (view.getRealAdapter().isEmpty()) {
                    if (result.size() == 0) {
                        listView.showEmptyResource(R.string.noResult);
                    }
                }
                // All tags arrive in one request, so paging stops after it.
                listView.markNoMoreData();
            }

            @Override
            public void onLoadError(Throwable e) {
                // The retry state appears only when the list is still empty; a failed reload over
                // existing data shows nothing.
                if (adapter.isEmpty()) {
                    listView.showEmptyResourceWithState(R.string.loadFailClick, true);
                }
            }

            @Override
            public List<TagsEntry> fetchList() {
                return ApiClient.getInstance().fetchTags();
            }
        });
        return v;
    }

    /**
     * Always clears the data and returns true, so each reload request refetches from scratch; the
     * value returned by super is ignored.
     */
    @Override
    public boolean shouldReload(Bundle args) {
        super.shouldReload(args);
        listView.clearData();
        return true;
    }

    @Override
    public void loadData(Bundle args) {
        listView.loadData();
    }
}
