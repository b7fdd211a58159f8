/*
 * Shows a paged list of @-mention messages and marks the newest ones as new. On a first load or an
 * empty list, the loader fetches from the start and reads a count from pageValue. It then spends
 * that count flagging leading items as new, carrying any remainder over to later pages. onPause
 * clears the flags and the count. When messaging is disabled, no loader is installed, an empty
 * message is shown, refresh is turned off, and loadData does nothing.
 */
package com.netease.cloudmusic.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.netease.cloudmusic.activity.MessageActivity;
import com.netease.cloudmusic.adapter.NewForwardAdapter;
import com.netease.cloudmusic.coolpad.R;
import com.netease.cloudmusic.data.api.ApiClient;
import com.netease.cloudmusic.meta.NewForwardData;
import com.netease.cloudmusic.ui.PagerListView;
import com.netease.cloudmusic.utils.NeteaseMusicUtils;

import java.util.List;

public class MessageAtFragment extends PagerListFragment<NewForwardData> {
    /**
     * Number of items still to be flagged new. It is set from the first-page response and
     * decremented per flagged item, so it can span several pages; onPause resets it to 0.
     */
    private int pendingNewCount = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        adapter = new NewForwardAdapter(getActivity());
        listView.setAdapter(adapter);
        if (!NeteaseMusicUtils.isMessageDisabled()) {
            listView.setDataLoader(new PagerListView.DataLoader<NewForwardData>() {

                @Override
                public void onDataLoaded(PagerListView<NewForwardData> listView, List<NewForwardData> dataList) {
                    // After the shared loaded handling, the hosting activity is asked to rebind
                    // its views; the cast requires the host to be a MessageActivity.
                    MessageAtFragment.this.onDataLoaded(listView, dataList, R.string.atMsgEmpty);
                    ((MessageActivity)getActivity()).bindViews();
                }

                @Override
                public void onLoadError(Throwable ex) {
                    MessageAtFragment.this.onLoadError(ex);
                }

                @Override
                public List<NewForwardData> fetchList() {
                    List<NewForwardData> dataList;
                    // A fresh load uses -1 as its cursor, and pageValue's int value, read right
                    // after the call, becomes the new-item count. Later pages pass pageValue's
                    // long value as the cursor.
                    if (listView.getRealAdapter().isEmpty() || listView.isFirstLoad()) {
                        dataList = ApiClient.getInstance().getAtMessages(-1L, pageSize, pageValue);
                        pendingNewCount = pageValue.getIntValue();
                    } else {
                        dataList = ApiClient.getInstance().getAtMessages(pageValue.getLongValue(), pageSize, pageValue);
                    }
                    // Flags leading items until the count runs out. For example, a count of 25
                    // against a 20-item page flags all 20 and leaves 5 for the next page.
                    for (int i = 0; (pendingNewCount > 0) && i < dataList.size(); i++) {
                        NewForwardData data = dataList.get(i);
                        data.setNew(true);
                        pendingNewCount--;
                    }
                    return dataList;
                }

            });
            // The first load starts here only when arguments were supplied.
            if (getArguments() != null) {
                reload(getArguments());
            }
        } else {
            listView.showEmptyResource(R.string.atMsgEmpty);
            disableRefresh();
        }
        return view;
    }

    @Override
    protected void loadData(Bundle bundle) {
        // Skipping the load when messaging is disabled keeps the empty message set up in
        // onCreateView on screen.
        if (!NeteaseMusicUtils.isMessageDisabled()) {
            super.loadData(bundle);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Once paused, the new markers are dropped so they show only on first viewing, and
        // notifyDataChanged redraws the rows without them.
        for (NewForwardData data : getDataList()) {
            if (data.isNew()) {
                data.setNew(false);
            }
        }
        pendingNewCount = 0;
        notifyDataChanged();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
