/*
 * Shows a paged list of Subject items, loaded either by a numeric request id or by a thread id
 * depending on the request type in the arguments. The fields offset and pageSize drive paging.
 * pageValue goes into every request, and its has-more flag decides in onDataLoaded whether offset
 * advances or paging stops. shouldReload clears the list and resets offset to 0, so each new set
 * of arguments starts from the first page.
 */
package com.netease.cloudmusic.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.netease.cloudmusic.adapter.SubjectAdapter;
import com.netease.cloudmusic.coolpad.R;
import com.netease.cloudmusic.data.api.ApiClient;
import com.netease.cloudmusic.meta.PageValue;
import com.netease.cloudmusic.meta.Subject;
import com.netease.cloudmusic.ui.PagerListView;

import java.util.List;

public class TopicFragment extends BaseFragment {
    private SubjectAdapter adapter;
    private int requestType;
    private PagerListView<Subject> listView;
    private long requestId;
    private String threadId;
    /**
     * Start index of the next page; advanced only after a page that reports more data.
     */
    private int offset = 0;
    private int pageSize = 10;
    /**
     * One instance is reused for every request and read after each load.
     */
    private PageValue pageValue = new PageValue();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View parent = inflater.inflate(R.layout.fragment_pagerlistview_unclickable, null);
        listView = (PagerListView<Subject>) parent.findViewById(R.id.classification_tags_list);
        listView.addEmptyToast();
        bindRetryListener(listView.getEmptyToast());
        listView.addLoadingFooter();
        adapter = new SubjectAdapter(getActivity());
        listView.setAdapter(adapter);
        listView.setDataLoader(new PagerListView.DataLoader<Subject>() {
            @Override
            public List<Subject> fetchList() {
                // request type 1 loads by request id, anything else by thread id
                return requestType == 1 ?
                        ApiClient.getInstance().getSubjectsById(requestId, offset, pageSize, pageValue) : ApiClient.getInstance()
                        .getSubjectsByThreadId(threadId, offset, pageSize, pageValue);
            }

            @Override
            public void onDataLoaded(PagerListView<Subject> view, List<Subject> list) {
                // Shown only when no rows exist after the load, so an empty later page leaves
                // earlier rows in place.
                if (view.getRealAdapter().isEmpty()) {
                    view.showEmptyResource(R.string.noSubject);
                }

                if (!pageValue.isHasMore()) {
                    view.markNoMoreData();
                } else {
                    // Example: with pageSize 10, offset goes 0 → 10 → 20 while more pages are
                    // reported.
                    offset += pageSize;
                }
            }

            @Override
            public void onLoadError(Throwable t) {
                // The retry state replaces the list only when nothing has loaded.
                if (listView.getRealAdapter().isEmpty()) {
                    listView.showEmptyResourceWithState(R.string.loadFailClick, true);
                }
            }
        });
        reload(null);
        return parent;
    }

    @Override
    protected boolean shouldReload(Bundle arguments) {
        // Dropping old rows and resetting offset makes the next fetch start at page one; returning
        // true means a reload is requested every time.
        listView.clearData();
        offset = 0;
        return true;
    }

    @Override
    protected void loadData(Bundle arguments) {
        // A missing type defaults to -1, which takes the thread-id path.
        requestType = arguments.getInt("request_type", -1);
        // The adapter gets the same type used to pick the request.
        adapter.setListType(requestType);
        if (requestType == 1) {
            requestId = arguments.getLong("request_id");
        } else {
            threadId = arguments.getString("thread_id");
        }
        listView.loadData();
    }
}
