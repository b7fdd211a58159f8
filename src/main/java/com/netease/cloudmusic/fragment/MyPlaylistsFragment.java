/*
 * Runs an editing screen inside a support action mode where the user reorders one type of their
 * playlists by dragging and deletes selected ones. Entries come from
 * MyMusicFragment.getCollectedEntries for playlistType. Each drop moves an entry within the
 * adapter's item list and sets orderChanged, which onDestroy reads to send the final id order back
 * through checkAndSort. Deletion goes through a confirmation dialog and then DeletePlaylistsTask,
 * which calls ApiClient in the background and, on success, broadcasts the deleted ids locally and
 * removes them from the list.
 */
package com.netease.cloudmusic.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;

import com.mobeta.android.dslv.DragSortListView;
import com.netease.cloudmusic.NeteaseMusicApplication;
import com.netease.cloudmusic.PlaybackDialogs;
import com.netease.cloudmusic.activity.MainActivity;
import com.netease.cloudmusic.adapter.MyPlaylistAdapter;
import com.netease.cloudmusic.coolpad.R;
import com.netease.cloudmusic.data.api.ApiClient;
import com.netease.cloudmusic.meta.virtual.MyMusicEntry;
import com.netease.cloudmusic.task.NeteaseAsyncTask;
import com.netease.cloudmusic.ui.dialog.DialogHelper;
import com.netease.cloudmusic.utils.LogWriter;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

public class MyPlaylistsFragment extends BaseFragment {
  /**
   * Holds the id set captured when the delete was confirmed; the flag passed to
   * ApiClient.deletePlaylists is true only when playlistType is 1.
   */
  class DeletePlaylistsTask extends NeteaseAsyncTask {
    private HashSet<Long> playlistIds;

    public DeletePlaylistsTask(Context ctx, HashSet<Long> playlistIds) {
      super(ctx, "");
      this.playlistIds = playlistIds;
    }

    @Override
    protected Object runInBackground(Object... params) {
      return deletePlaylists((Void[]) params);
    }

    @Override
    protected void onResult(Object res) {
      showDeleteResult((Integer) res);
    }

    protected Integer deletePlaylists(Void... params) {
      return ApiClient.getInstance().deletePlaylists(playlistIds, MyPlaylistsFragment.this.playlistType == 1);
    }

    /**
     * A result above zero counts as success; zero or a negative value only shows the failure toast
     * and leaves the list as it was.
     */
    protected void showDeleteResult(Integer res) {
      if (res > 0) {
        Intent deleteEvent = new Intent("com.netease.cloudmusic.DELETE_PLAYLISTS");
        deleteEvent.putExtra("deleted_playlists_ids", playlistIds);
        deleteEvent.putExtra("deleted_playlists_type", MyPlaylistsFragment.this.playlistType);
        LocalBroadcastManager.getInstance(context).sendBroadcast(deleteEvent);
        List<MyMusicEntry> playlists = MyPlaylistsFragment.this.adapter.getItems();
        // Entries are removed through the iterator because removing from the list inside a
        // for-each loop would throw ConcurrentModificationException.
        Iterator<MyMusicEntry> it = playlists.iterator();
        while (it.hasNext()) {
          MyMusicEntry e = it.next();
          long id = e.getId();
          if (playlistIds.contains(id)) {
            it.remove();
          }
        }

        if (playlists.size() == 0) {
          MyPlaylistsFragment.this.playlistList.showEmptyResource(R.string.noCreatedPlaylist);
        }
        MyPlaylistsFragment.this.adapter.notifyDataSetChanged();
        // Resets the title to zero selected and the first menu item, the select-all toggle added
        // in onCreateActionMode, back to its select-all label.
        MyPlaylistsFragment.this.actionMode.setTitle(MyPlaylistsFragment.this.getString(R.string.alreadySelectedCount, 0));
        MyPlaylistsFragment.this.actionMode.getMenu().getItem(0).setTitle(R.string.selectAll);
      } else {
        PlaybackDialogs.showToastRes(context, R.string.delFail);
      }
    }
  }

  private DragSortListView<MyMusicEntry> playlistList;
  private MyPlaylistAdapter adapter;
  private ActionMode actionMode;
  private View deleteButton;
  /**
   * Pixel height of the delete button, passed to the list in onResume.
   */
  private int deleteBtnHeight;

  private int playlistType;
  /**
   * The latest delete task; a new confirmation cancels it before replacing it, and onDestroy
   * cancels it too.
   */
  private DeletePlaylistsTask deleteTask;
  /**
   * Set by any drop that actually moves an entry; read once in onDestroy.
   */
  private boolean orderChanged;


  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    Resources resource = getResources();
    deleteBtnHeight = resource.getDimensionPixelSize(R.dimen.listDeleteBtnHeight);

    View v = inflater.inflate(R.layout.fragment_manage_my_playlists, container, false);
    playlistList = (DragSortListView<MyMusicEntry>) v.findViewById(R.id.myPlaylistList);
    deleteButton = v.findViewById(R.id.delete);
    deleteButton.setOnClickListener(new OnClickListener() {

      @Override
      public void onClick(View v) {
        deleteSelectedPlaylists();
      }
    });
    if (NeteaseMusicApplication.getInstance().getThemeManager().isNightTheme()) {
      deleteButton.setBackgroundResource(R.drawable.list_selector_white_night);
    } else {
      deleteButton.setBackgroundResource(R.drawable.list_selector_white);
    }

    playlistList.setDropListener(dropListener);
    playlistList.setDragScrollProfile(dragScrollProfile);
    playlistList.setOnItemClickListener(new OnItemClickListener() {

      @Override
      public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Taps on header rows are ignored; a tap anywhere on an item row clicks that row's
        // checkbox, so selection follows the checkbox's own handling.
        if (position >= playlistList.getHeaderViewsCount()) {
          View cb = view.findViewById(R.id.checkBox);
          cb.performClick();
        }
      }
    });
    playlistList.addEmptyToast();
    playlistType = getArguments().getInt("my_playlist_type");
    final MainActivity mainActivity = (MainActivity) getActivity();

    // The extra status bar view is added for the action mode and removed 500 ms after the mode
    // ends.
    final View statusBarView = mainActivity.createStatusBarView(R.id.statusBarViewForActionMode);
    final ViewGroup decorView = (ViewGroup) mainActivity.getWindow().getDecorView();
    decorView.addView(statusBarView);
    adapter = new MyPlaylistAdapter(mainActivity);
    adapter.setFocusPosition(playlistType);
    playlistList.setAdapter(adapter);
    // startSupportActionMode can return null; in that case the title, the adapter's link to the
    // mode and the first reload are all skipped.
    actionMode = mainActivity.startSupportActionMode(new ActionMode.Callback() {

      @Override
      public void onDestroyActionMode(ActionMode mode) {
        // Ending the action mode pops the back stack, so leaving selection mode also closes this
        // screen.
        mainActivity.getSupportFragmentManager().popBackStack();
        new Handler().postDelayed(new Runnable() {

          @Override
          public void run() {
            decorView.removeView(statusBarView);
          }

        }, 500);

      }

      @Override
      public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        // Item id 1 is the only action; onActionItemClicked toggles select-all for it and reports
        // any other id as unhandled.
        MenuItem item = menu.add(Menu.NONE, 1, Menu.NONE, R.string.selectAll);
        MenuItemCompat.setShowAsAction(item, MenuItemCompat.SHOW_AS_ACTION_ALWAYS);
        return true;
      }

      @Override
      public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        // Returning false tells the action mode that the menu was not changed.
        return false;
      }

      @Override
      public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        boolean ret = true;
        switch (item.getItemId()) {
          case 1:
            adapter.toggleSelectAll();
            break;
          default:
            ret = false;
            break;
        }
        return ret;
      }

    });

    if (actionMode != null) {
      actionMode.setTitle(getString(R.string.alreadySelectedCount, 0));
      adapter.setActionMode(actionMode);
      reload(null);
    }
    v.setBackgroundColor(NeteaseMusicApplication.getInstance().getThemeManager().getThemeColor(R.color.normalBackground));
    return v;
  }

  @Override
  public void onResume() {
    super.onResume();
    playlistList.setMiniPlayerStubHeight(true, deleteBtnHeight);
  }

  @Override
  public void onAttach(Activity activity) {
    super.onAttach(activity);
    ((MainActivity) activity).setDrawerEnabled(false);
  }

  @Override
  public void onDetach() {
    super.onDetach();
    FragmentActivity activity = getActivity();
    // The drawer is re-enabled only when the activity still exists and is not finishing.
    if (activity != null && !activity.isFinishing()) {
      ((MainActivity) activity).setDrawerEnabled(true);
    }
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    if (deleteTask != null) {
      deleteTask.cancel(true);
    }
    // Only after a reorder: the adapter's ids, top to bottom, go to checkAndSort for this playlist
    // type; nothing is sent if MyMusicFragment is missing or the list is empty.
    if (orderChanged) {
      MyMusicFragment myMusicFragment = ((MainActivity) getActivity()).getMyMusicFragment();
      if (myMusicFragment != null) {
        ArrayList<Long> orderList = new ArrayList<Long>();
        for (MyMusicEntry e : adapter.getItems()) {
          orderList.add(e.getId());
        }
        if (orderList.size() > 0) {
          myMusicFragment.checkAndSort(orderList, playlistType);
        }
      }
    }
  }

  private DragSortListView.DropListener dropListener = new DragSortListView.DropListener() {
    @Override
    public void drop(int from, int to) {
      // A drop onto its own position changes nothing. Otherwise the entry is taken out at from and
      // inserted at to; for example from 0 to 2 on [A, B, C] first gives [B, C] and then [B, C,
      // A].
      if (from != to) {
        LogWriter.logEvent(playlistType == 1 ? "d1142" : "d1152");

        orderChanged = true;
        List<MyMusicEntry> items = adapter.getItems();
        MyMusicEntry item = items.remove(from);
        items.add(to, item);
        adapter.notifyDataSetChanged();
      }
    }
  };

  private DragSortListView.DragScrollProfile dragScrollProfile = new DragSortListView.DragScrollProfile() {
    @Override
    public float getSpeed(float x, long deltaY) {
      // Near the edge, scroll fast enough to reach the end of the list at once
      if (x > 0.8f) {
        // Dividing by 0.001 multiplies the count by 1000, so 20 entries give a speed of 20000.
        // Below the 0.8 threshold, speed grows linearly, so x of 0.5 gives 5.
        return ((float) adapter.getCount()) / 0.001f;
      } else {
        return 10.0f * x;
      }
    }
  };

  @Override
  public boolean isTabPage() {
    return true;
  }

  @Override
  protected void loadData(Bundle args) {
    // The adapter's items are replaced wholesale and the empty toast is reset before the empty
    // message is chosen, so a stale message does not stay after a reload.
    ArrayList<MyMusicEntry> myPlaylists = ((MainActivity) getActivity()).getMyMusicFragment().getCollectedEntries(playlistType);
    adapter.replaceAll(myPlaylists);
    playlistList.resetEmptyToast();
    if (myPlaylists.size() == 0) {
      playlistList.showEmptyResource(R.string.noCreatedPlaylist);
    }
  }

  private void deleteSelectedPlaylists() {
    final HashSet<Long> selectedIds = adapter.getSelectedIds();
    // With nothing selected, only a toast is shown and no dialog opens.
    if (selectedIds.size() == 0) {
      PlaybackDialogs.showToastRes(getActivity(), R.string.noPlaylistSelected);
      return;
    }
    // If checkHighQualityLocked returns true for any selected entry, the whole deletion stops
    // before the dialog; ids with no matching entry are skipped.
    for (Long id : selectedIds) {
      MyMusicEntry entry = adapter.findEntryById(id);
      if (entry != null) {
        if (PlayListFragment.checkHighQualityLocked(getActivity(), entry.isMyHighQualityPlaylist(), entry.getId())) {
          return;
        }
      }
    }
    DialogHelper.showMessageDialog(getActivity(), R.string.delPlaylistConfirm, R.string.delete,
                                   new OnClickListener() {
          public void onClick(View v) {
            // The dialog can be confirmed after the activity is gone; then nothing runs. Otherwise
            // any running task is cancelled and a new one starts with the ids captured when the
            // delete button was pressed.
            if (!isActivityGone()) {
              LogWriter.logEvent(playlistType == 1 ? "d1143" : "d1153");
              if (deleteTask != null) {
                deleteTask.cancel(true);
              }
              deleteTask = new DeletePlaylistsTask(getActivity(), selectedIds);
              deleteTask.doExecute(new Void[0]);
            }
          }
        });
  }
}
