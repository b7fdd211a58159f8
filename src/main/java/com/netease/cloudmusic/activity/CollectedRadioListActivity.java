/*
 * Lists the user's created and subscribed radios in one PagerListView, fetched in a single request
 * and never paged further. fetchList splits the returned map by KEY_CREATED and KEY_SUBSCRIBED,
 * stores both sizes in fields, and flattens the two lists into rows through buildRows.
 * onDataLoaded then hands createdCount to the adapter, which reads the rows by position, and marks
 * the list complete. The counts are also exposed through getters, and refreshRadioList redraws the
 * rows already held without a new request.
 */
package com.netease.cloudmusic.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.netease.cloudmusic.adapter.RadioListAdapter;
import com.netease.cloudmusic.coolpad.R;
import com.netease.cloudmusic.data.api.ApiClient;
import com.netease.cloudmusic.meta.PageValue;
import com.netease.cloudmusic.meta.Radio;
import com.netease.cloudmusic.ui.PagerListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * My radios: two sections, the radios I created and those I subscribed to. RadioListAdapter reads its data by row,
 * so the two section headers (and the "apply" row when no radio was created) hold null in the list.
 */
public class CollectedRadioListActivity extends MiniPlayerBaseActivity {
    public static final String KEY_CREATED = "created";
    public static final String KEY_SUBSCRIBED = "subscribed";
    private static final int LIMIT = 1000;

    private PagerListView<Radio> radioListView;
    private RadioListAdapter adapter;
    private PageValue pageValue = new PageValue();
    private int createdCount;
    private int subscribedCount;

    public static void launch(Context context) {
        context.startActivity(new Intent(context, CollectedRadioListActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.myRadio);
        setContentView(R.layout.activity_collected_radio_list);
        radioListView = (PagerListView<Radio>) findViewById(R.id.collectedRadioList);
        radioListView.addEmptyToast();
        radioListView.getEmptyToast().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                reloadList();
            }
        });
        radioListView.addLoadingFooter();
        adapter = new RadioListAdapter(this);
        radioListView.setAdapter(adapter);
        radioListView.setDataLoader(new PagerListView.DataLoader<Radio>() {
            @Override
            public List<Radio> fetchList() {
                // One request with offset 0 and a limit of 1000; paging stops after it, so radios
                // beyond what this call returns are never fetched.
                HashMap<String, List<Radio>> radioMap = ApiClient.getInstance().getRadioMap(LIMIT, 0, pageValue);
                // A null map or a missing key becomes an empty list, so buildRows always gets two
                // lists and the counts come out as 0 instead of failing.
                List<Radio> created = radioMap != null && radioMap.get(KEY_CREATED) != null ? radioMap.get(KEY_CREATED) : new ArrayList<Radio>();
                List<Radio> subscribed = radioMap != null && radioMap.get(KEY_SUBSCRIBED) != null ? radioMap.get(KEY_SUBSCRIBED) : new ArrayList<Radio>();
                // Written here in fetchList and read later by onDataLoaded and the two count
                // getters.
                createdCount = created.size();
                subscribedCount = subscribed.size();
                return buildRows(created, subscribed);
            }

            @Override
            public void onDataLoaded(PagerListView<Radio> listView, List<Radio> data) {
                adapter.setCreatedCount(createdCount);
                // Everything arrives in one request, so the loading footer stops after the first
                // load.
                radioListView.markNoMoreData();
            }

            @Override
            public void onLoadError(Throwable error) {
                if (adapter.isEmpty()) {
                    radioListView.showEmptyResourceWithState(R.string.loadFailClick, true);
                }
            }
        });
        reloadList();
    }

    /**
     * [header, created radios... (an "apply" row when none), header, subscribed radios...]
     */
    static List<Radio> buildRows(List<Radio> created, List<Radio> subscribed) {
        // Example: created [A, B] and subscribed [C] give [null, A, B, null, C]; created and
        // subscribed both empty give [null, null, null], that is header, apply row, header.
        List<Radio> rows = new ArrayList<Radio>();
        rows.add(null);
        if (created.isEmpty()) {
            rows.add(null);
        } else {
            rows.addAll(created);
        }
        rows.add(null);
        rows.addAll(subscribed);
        return rows;
    }

    /**
     * There is no offset to reset here, since every load asks from 0.
     */
    private void reloadList() {
        radioListView.resetEmptyToast();
        radioListView.clearData();
        radioListView.loadData();
    }

    /**
     * Only redraws from the rows already held; nothing is fetched again.
     */
    public void refreshRadioList() {
        adapter.notifyDataSetChanged();
    }

    public int getCreatedRadioCount() {
        return createdCount;
    }

    public int getSubscribedRadioCount() {
        return subscribedCount;
    }
}
