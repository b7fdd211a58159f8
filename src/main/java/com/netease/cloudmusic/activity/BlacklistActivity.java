/*
 * Shows the signed-in user's blacklist as a list of profiles and keeps it in step with later
 * removals. onCreate wires a PagerListView to a BlacklistAdapter and to a loader that fetches the
 * whole list in one call, registers a local broadcast receiver, then starts the load. Entries
 * leave the adapter's items in two ways: a BLACKLIST_CHANGE broadcast with action type -1, or a
 * direct call to removeUserFromList. Both find the first profile with the matching user id, remove
 * it through the iterator and refresh the adapter. The receiver is registered in onCreate and
 * unregistered in onDestroy.
 */
package com.netease.cloudmusic.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import com.netease.cloudmusic.adapter.BlacklistAdapter;
import com.netease.cloudmusic.coolpad.R;
import com.netease.cloudmusic.meta.Profile;
import com.netease.cloudmusic.data.api.ApiClient;
import com.netease.cloudmusic.session.SessionManager;
import com.netease.cloudmusic.ui.PagerListView;

import java.util.Iterator;
import java.util.List;

public class BlacklistActivity extends BaseActivity {
    private PagerListView<Profile> blacklistView;
    private BlacklistAdapter adapter;
    /**
     * Acts only on action type -1; any other value, including the default 0 when the extra is
     * absent, does nothing. Unlike removeUserFromList, it does not show the empty message when the
     * last entry goes.
     */
    private BroadcastReceiver userChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            int actionType = intent.getIntExtra("action_type", 0);
            long userId;
            switch (actionType) {
                case -1:
                    // A missing user_id falls back to 0, which matches only a profile whose id is
                    // 0.
                    userId = intent.getLongExtra("user_id", 0);
                    // Removing through the iterator avoids a ConcurrentModificationException, and
                    // the break means only the first matching profile is removed.
                    for (Iterator<Profile> it = adapter.getItems().iterator(); it.hasNext();) {
                        Profile next = it.next();
                        if (next.getUserId() == userId) {
                            it.remove();
                            break;
                        }
                    }
                    adapter.notifyDataSetChanged();
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setTitle(R.string.blacklist);
        setContentView(R.layout.activity_blacklist);

        blacklistView = (PagerListView<Profile>) findViewById(R.id.blacklist);

        blacklistView.addEmptyToast();

        adapter = new BlacklistAdapter(this);
        blacklistView.setAdapter(adapter);

        blacklistView.setDataLoader(new PagerListView.DataLoader<Profile>() {
            @Override
            public List<Profile> fetchList() {
                // Uses the session's current profile id and takes no page offset, so each call
                // returns the complete blacklist.
                return ApiClient.getInstance().fetchBlacklist(SessionManager.getInstance().getProfile().getUserId());
            }

            @Override
            public void onDataLoaded(PagerListView<Profile> view, List<Profile> data) {
                // Paging is marked finished after the first load because fetchList already
                // returned the whole list.
                blacklistView.markNoMoreData();
                if (data.isEmpty()) {
                    blacklistView.showEmptyResource(R.string.noResult);
                }
            }

            @Override
            public void onLoadError(Throwable e) {
                // On failure the view also stops paging and shows the load-failure text instead of
                // the no-result text.
                blacklistView.markNoMoreData();
                blacklistView.showEmptyResource(R.string.loadFail);
            }
        });

        // Registered after the adapter is assigned, so onReceive never reads a null adapter.
        LocalBroadcastManager.getInstance(this).registerReceiver(userChangeReceiver,
                new IntentFilter("com.netease.cloudmusic.action.BLACKLIST_CHANGE"));
        blacklistView.loadData();
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(userChangeReceiver);
        super.onDestroy();
    }

    public void removeUserFromList(long userId) {
        for (Iterator<Profile> it = adapter.getItems().iterator(); it.hasNext();) {
            Profile next = it.next();
            if (next.getUserId() == userId) {
                it.remove();
                break;
            }
        }
        // Checked after the removal, so removing the last entry shows the no-result message.
        if (adapter.isEmpty()) {
            blacklistView.showEmptyResource(R.string.noResult);
        }
        adapter.notifyDataSetChanged();
    }

    public static void start(Context context) {
        Intent starter = new Intent(context, BlacklistActivity.class);
        starter.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        context.startActivity(starter);
    }
}
