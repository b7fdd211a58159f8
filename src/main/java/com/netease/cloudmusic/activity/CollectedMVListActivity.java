/*
 * Shows the user's collected MVs in a PagerListView, fetching PAGE_SIZE items per call through
 * ApiClient and opening MVActivity on a tap. The data loader carries the paging: fetchList reads
 * the shared offset and pageValue, onDataLoaded advances offset and stops paging once pageValue
 * reports no more, and onLoadError shows a tap-to-retry message only while the list is empty.
 * reloadList sets offset back to 0 before clearing and loading, so the first load in onCreate and
 * every retry tap start from the first page.
 */
package com.netease.cloudmusic.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import com.netease.cloudmusic.adapter.CollectedMvAdapter;
import com.netease.cloudmusic.coolpad.R;
import com.netease.cloudmusic.data.api.ApiClient;
import com.netease.cloudmusic.meta.MV;
import com.netease.cloudmusic.meta.PageValue;
import com.netease.cloudmusic.ui.PagerListView;

import java.util.List;

/**
 * My collected MVs, loaded page by page; a tap opens the MV's page
 */
public class CollectedMVListActivity extends MiniPlayerBaseActivity {
    private static final int PAGE_SIZE = 20;

    private PagerListView<MV> mvListView;
    private CollectedMvAdapter adapter;
    private PageValue pageValue = new PageValue();
    private int offset;

    public static void launch(Context context) {
        context.startActivity(new Intent(context, CollectedMVListActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.myCollectedMv);
        setContentView(R.layout.activity_collected_mv_list);
        mvListView = (PagerListView<MV>) findViewById(R.id.collectedMvList);
        mvListView.addEmptyToast();
        mvListView.getEmptyToast().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                reloadList();
            }
        });
        mvListView.addLoadingFooter();
        adapter = new CollectedMvAdapter(this);
        mvListView.setAdapter(adapter);
        mvListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The instanceof check skips any position whose item is not an MV, so such a tap
                // opens nothing.
                Object item = parent.getItemAtPosition(position);
                if (item instanceof MV) {
                    MVActivity.start(CollectedMVListActivity.this, (MV) item);
                }
            }
        });
        mvListView.setDataLoader(new PagerListView.DataLoader<MV>() {
            @Override
            public List<MV> fetchList() {
                // pageValue is handed to the call and later read in onDataLoaded to learn whether
                // more pages remain.
                return ApiClient.getInstance().getMvsByPage(PAGE_SIZE, offset, pageValue);
            }

            @Override
            public void onDataLoaded(PagerListView<MV> listView, List<MV> data) {
                // Grows by one page after each load (0, then 20, then 40), so the next fetchList
                // asks for the following page.
                offset += PAGE_SIZE;
                if (!pageValue.isHasMore()) {
                    mvListView.markNoMoreData();
                    // The empty message replaces the list only when nothing at all was loaded; a
                    // finished list with rows keeps its rows.
                    if (adapter.isEmpty()) {
                        mvListView.showEmptyResource(R.string.noCollectedMv);
                    }
                }
            }

            @Override
            public void onLoadError(Throwable error) {
                if (adapter.isEmpty()) {
                    mvListView.showEmptyResourceWithState(R.string.loadFailClick, true);
                }
            }
        });
        reloadList();
    }

    private void reloadList() {
        // Must return to 0 before loadData, or a retry would ask for the page after the last one
        // fetched.
        offset = 0;
        mvListView.resetEmptyToast();
        mvListView.clearData();
        mvListView.loadData();
    }
}
