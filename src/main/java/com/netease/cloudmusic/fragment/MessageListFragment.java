package com.netease.cloudmusic.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.netease.cloudmusic.activity.MessageActivity;
import com.netease.cloudmusic.adapter.MessageAdapter;
import com.netease.cloudmusic.coolpad.R;
import com.netease.cloudmusic.data.api.ApiClient;
import com.netease.cloudmusic.meta.Message;
import com.netease.cloudmusic.meta.Profile;
import com.netease.cloudmusic.session.SessionManager;
import com.netease.cloudmusic.ui.PagerListView;
import com.netease.cloudmusic.utils.NeteaseMusicUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Paged message list. When logged out, it shows the empty view and disables refresh instead of
 * loading.
 */
public class MessageListFragment extends PagerListFragment<Message> {

  private int newMessageCount = 0;

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {
    View v = super.onCreateView(inflater, container, savedInstanceState);
    adapter = new MessageAdapter(getActivity());
    listView.setAdapter(adapter);
    if (!NeteaseMusicUtils.isLoggedOut()) {
      listView.setDataLoader(new PagerListView.DataLoader<Message>() {

        @Override
        public List<Message> fetchList() {
          List<Message> tmp = new ArrayList<Message>();
          // Later pages are keyed by the create time of the last loaded message. The first load,
          // or an empty list, asks with -1 and also reads the new-message count from key 0.
          if( !listView.getRealAdapter().isEmpty() && !listView.isFirstLoad() ){
            Message msg = getMessageAdapter().getItem(
                listView.getRealAdapter().getCount() - 1);
            // Only key 1 is read here. newMessageCount keeps whatever was left over from earlier
            // pages.
            tmp = (List<Message>) ApiClient.getInstance().fetchMessages(msg.getCreateTime(), pageSize,
                pageValue).get(1);
          } else {
            Map<Integer, Object> allLatestMsg = ApiClient.getInstance().fetchMessages(-1L, pageSize, pageValue);
            // On a null result, tmp stays empty and the count is unchanged.
            if (allLatestMsg != null) {
              newMessageCount = (Integer)allLatestMsg.get(0);
              tmp = (List<Message>)allLatestMsg.get(1);
            }
          }

          // Mark the first unread messages as new
          for (int i = 0; newMessageCount > 0 && i < tmp.size(); i++, newMessageCount--) {
            // The count is used up as messages are flagged. A count of 25 with pages of 20 flags
            // all 20 here and the first 5 of the next page.
            tmp.get(i).setNew(true);
          }
          return tmp;
        }

        @Override
        public void onDataLoaded(PagerListView<Message> listView,
            List<Message> data) {
          MessageListFragment.this.onDataLoaded(listView, data, R.string.notifyMsgEmpty);
          ((MessageActivity)getActivity()).applyTheme();
        }

        public void onLoadError(Throwable error) {
          MessageListFragment.this.onLoadError(error);
        }
      });
      if (getArguments() != null) {
        reload(getArguments());
      }
    } else {
      listView.showEmptyView(R.string.notifyMsgEmpty);
      disableRefresh();
    }
    return v;
  }

  @Override
  public void onPause() {
    super.onPause();
    // Pausing clears the new flags and the remaining count, so they show only until the screen is
    // left.
    for (Message msg : listView.getRealAdapter().getItems()) {
      if (msg.isNew()) {
        msg.setNew(false);
      }
    }
    newMessageCount = 0;
    listView.getRealAdapter().notifyDataSetChanged();
  }

  @Override
  public void loadData(Bundle args) {
    // The stored new-note counter is reset to 0 on every load, even when logged out.
    SessionManager.getInstance().put("newNoteCount", 0);
    if(!NeteaseMusicUtils.isLoggedOut()){
      super.loadData(args);
    }
  }

  @Override
  public void refresh() {
    ((MessageActivity)getActivity()).applyTheme();
    super.refresh();
  }

  public MessageAdapter getMessageAdapter() {
    // Never returns null. If the list's adapter is another type, a fresh, unbound MessageAdapter
    // is returned.
    return adapter != null && adapter instanceof MessageAdapter ? (MessageAdapter)adapter
        : new MessageAdapter(getActivity());
  }

  public void updateFollowState(Profile profile) {
    for (Message msg : listView.getRealAdapter().getItems()) {
      int type = msg.getType();
      // Only messages of type 6 and 7 are updated, matched by sender user id.
      if (type != 6 && type != 7) {
        continue;
      }
      Profile from = msg.getFrom();
      if (from.getUserId() == profile.getUserId()) {
        from.setFollowing(profile.isFollowing());
      }
    }
    listView.getRealAdapter().notifyDataSetChanged();
  }
}
