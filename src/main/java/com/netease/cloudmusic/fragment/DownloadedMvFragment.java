/*
 * Shows the MVs that have finished downloading, with a header giving their count and total size, a
 * banner for missing files, and a manage mode for deleting several at once. A PagerListView data
 * loader reads the whole list, the id set and the total size from the download DAO in one call.
 * After that, the adapter's item list, selectedIds and totalFileSize are edited together on every
 * deletion or new download so the header stays right without a reload. While the fragment is
 * stopped, list refreshes are deferred through the stopped and pendingRefresh flags and replayed
 * in onResume.
 */
package com.netease.cloudmusic.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.netease.cloudmusic.NeteaseMusicApplication;
import com.netease.cloudmusic.PlaybackDialogs;
import com.netease.cloudmusic.activity.MiniPlayerBaseActivity;
import com.netease.cloudmusic.activity.MissingFileActivity;
import com.netease.cloudmusic.activity.MyDownloadMusicActivity;
import com.netease.cloudmusic.adapter.LocalMvAdapter;
import com.netease.cloudmusic.callback.MvCallback;
import com.netease.cloudmusic.coolpad.R;
import com.netease.cloudmusic.meta.MV;
import com.netease.cloudmusic.meta.virtual.Identifier;
import com.netease.cloudmusic.meta.virtual.LocalMV;
import com.netease.cloudmusic.service.download.DownloadService;
import com.netease.cloudmusic.ui.PagerListView;
import com.netease.cloudmusic.ui.dialog.DialogHelper;
import com.netease.cloudmusic.utils.LogWriter;
import com.netease.cloudmusic.utils.NeteaseMusicUtils;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * The host activity must implement DownloadCountCallback. It must also be a MiniPlayerBaseActivity
 * for manage mode and a MyDownloadMusicActivity for loading, because both are cast without checks.
 */
public class DownloadedMvFragment extends BaseFragment implements PlayListCallback {

    private PagerListView<LocalMV> listView;
    private View missingFileBlock;
    private TextView missingFileText;
    private View playAllArea;
    private TextView playAllTextView;
    private TextView musicsCountText;
    private ImageView managePlayListImage;
    private View deleteButton;
    private LocalMvAdapter adapter;

    private ActionMode actionMode;
    private int deleteButtonHeight;
    private boolean bottomBarHidden;

    /**
     * Despite its name, this holds the ids of the MVs currently listed, not the user's selection.
     * It is replaced on each load, shrinks with every removed item and grows in onItemUpdated,
     * where it serves as the duplicate check.
     */
    private Set<Long> selectedIds = new HashSet<Long>();
    /**
     * Sum of getCurrentFileSize over the listed MVs. It is adjusted item by item on every add or
     * remove so updateHeader can show it without reloading.
     */
    private long totalFileSize;
    /**
     * Fourth element of the DAO result, passed to the host through callback.onStateChanged once
     * loading finishes.
     */
    private int pageIndex;
    private DownloadingFragment.DownloadCountCallback callback;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Throws ClassCastException at attach time if the host activity does not implement the
        // callback.
        callback = (DownloadingFragment.DownloadCountCallback) context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Height of the bottom delete button, reserved at the end of the list while manage mode is
        // active so the last rows stay reachable.
        deleteButtonHeight = getResources().getDimensionPixelSize(R.dimen.listDeleteBtnHeight);

        View v = inflater.inflate(R.layout.fragment_downloaded_mv, container, false);
        listView = (PagerListView<LocalMV>) v.findViewById(R.id.list);

        View headerView = inflater.inflate(R.layout.downloaded_list_header, null, false);
        missingFileBlock = headerView.findViewById(R.id.missingFileBlock);
        missingFileText = (TextView) headerView.findViewById(R.id.missingFile);
        playAllArea = headerView.findViewById(R.id.playAllArea);
        playAllTextView = (TextView) headerView.findViewById(R.id.playAllTextView);
        musicsCountText = (TextView) headerView.findViewById(R.id.musicsCount);
        managePlayListImage = (ImageView) headerView.findViewById(R.id.managePlayListImg);
        deleteButton = v.findViewById(R.id.delete);

        // The two packed colour ints are chosen by the night-theme flag; the delete button below
        // follows the same theme switch with drawables.
        missingFileBlock.setBackgroundColor(NeteaseMusicApplication.getInstance().getThemeManager().isNightTheme() ?
                -15395304 : -1315346);
        missingFileBlock.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LogWriter.logEvent("d14616");
                MissingFileActivity.start(getActivity());
            }
        });

        playAllTextView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        managePlayListImage.setVisibility(View.VISIBLE);
        managePlayListImage.setImageResource(R.drawable.list_icn_mng);
        managePlayListImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Ignores taps while manage mode is already running, so a second action mode is
                // never stacked.
                if (actionMode != null) {
                    return;
                }

                LogWriter.logEvent("d14645");

                // With an empty list it shows a toast and does not enter manage mode.
                if (adapter.getCount() <= 0) {
                    PlaybackDialogs.showToastRes(getActivity(), R.string.noMVToDel);
                    return;
                }

                final MiniPlayerBaseActivity activity = (MiniPlayerBaseActivity) getActivity();
                actionMode = activity.startSupportActionMode(actionModeCallback);
                // startSupportActionMode can return null, and then none of the manage-mode setup
                // runs.
                if (actionMode != null) {
                    actionMode.setTitle(getString(R.string.alreadySelectedCount, 0));
                    // Display mode 2 puts the adapter into selection mode; onDestroyActionMode
                    // restores mode 1.
                    adapter.setDisplayMode(2);
                    adapter.setActionMode(actionMode);
                    adapter.clearSelection();
                    playAllArea.setVisibility(View.GONE);
                    deleteButton.setVisibility(View.VISIBLE);
                    // Despite the name, this is true when the mini bar was visible and is being
                    // hidden here, so onDestroyActionMode knows to show it again.
                    bottomBarHidden = activity.isMiniBarVisible();
                    if (bottomBarHidden) {
                        activity.setMiniBarVisible(false);
                    }
                    // Reserves space of the delete button's height below the list, so the last
                    // rows are not covered.
                    listView.setMiniPlayerStubHeight(true, deleteButtonHeight);
                    // Adapter notifications are skipped while stopped and recorded in
                    // pendingRefresh, which onResume replays; every list change in this class
                    // follows this rule.
                    if (!stopped) {
                        adapter.notifyDataSetChanged();
                    } else {
                        pendingRefresh = true;
                    }
                }
            }
        });

        if (NeteaseMusicApplication.getInstance().getThemeManager().isNightTheme()) {
            deleteButton.setBackgroundResource(R.drawable.list_selector_white_night);
        } else {
            deleteButton.setBackgroundResource(R.drawable.list_selector_white);
        }

        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The cast assumes getSelectedIds returns a HashSet; the same set is later handed
                // to DownloadService.
                final HashSet<Long> ids = (HashSet<Long>) adapter.getSelectedIds();
                if (ids.size() == 0) {
                    PlaybackDialogs.showToastRes(getActivity(), R.string.noMVSelectedPrompt);
                    return;
                }

                // Uses the plain confirmation text unless any selected MV reports
                // isDownloadNeedPoint, in which case the first match switches the text and stops
                // the scan.
                int resid = R.string.deleteDownloadMVConfirm;
                for (LocalMV mv : adapter.getItems()) {
                    if (ids.contains(mv.getId())) {
                        if (mv.isDownloadNeedPoint()) {
                            resid = R.string.delete_mv_q_withpoint;
                            break;
                        }
                    }
                }

                DialogHelper.showMessageDialog(getActivity(),
                        resid, R.string.delete, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Ends manage mode first, which runs onDestroyActionMode and
                                // restores the normal header, before the rows are removed.
                                onDataRefresh();

                                // 立即更新listview
                                Iterator<LocalMV> iterator = adapter.getItems().iterator();
                                // Removes rows straight from the adapter's backing list. For each
                                // removed row, its id leaves selectedIds and its size leaves the
                                // total. For example, deleting items of 100 and 300 from sizes
                                // 100, 200 and 300 leaves one row and a total of 200.
                                while (iterator.hasNext()) {
                                    LocalMV mv = iterator.next();
                                    long id = mv.getId();
                                    if (ids.contains(id)) {
                                        selectedIds.remove(id);
                                        iterator.remove();
                                        totalFileSize -= mv.getCurrentFileSize();
                                    }
                                }

                                // 更新listview header
                                updateHeader(adapter.getCount());

                                // Files are deleted only after the list and header are updated, so
                                // the screen changes right away.
                                DownloadService.deleteDownloadedMvs(getActivity(), ids);

                                if (!stopped) {
                                    adapter.notifyDataSetChanged();
                                } else {
                                    pendingRefresh = true;
                                }
                            }
                        });
            }
        });

        listView.addHeaderView(headerView);
        listView.addEmptyToast();

        adapter = new LocalMvAdapter(getActivity());
        listView.setAdapter(adapter);
        listView.setDataLoader(new PagerListView.DataLoader<LocalMV>() {
            @Override
            public List<LocalMV> fetchList() {
                MyDownloadMusicActivity activity = (MyDownloadMusicActivity) getActivity();
                // Runs recoverDownload on the host with argument 3 before the DAO is read.
                activity.recoverDownload(3);

                // [0] list, [1] ids, [2] total size, [3] count passed to the host
                Object[] objects = NeteaseMusicApplication.getInstance().getDownloadDao().loadDownloadedMvs();
                // All three fields are replaced wholesale on each load, discarding any earlier
                // incremental edits.
                selectedIds = (Set<Long>) objects[1];
                totalFileSize = (long) objects[2];
                pageIndex = (int) objects[3];
                return (List<LocalMV>) objects[0];
            }

            @Override
            public void onDataLoaded(PagerListView<LocalMV> listView, List<LocalMV> data) {
                // The whole list arrives in a single fetch, so paging is switched off at once.
                listView.markNoMoreData();
                callback.onStateChanged(pageIndex);
                updateHeader(data.size());
            }

            @Override
            public void onLoadError(Throwable e) {
                // On failure only the empty view changes; the header keeps its previous values.
                listView.showEmptyResource(R.string.loadFail);
            }
        });
        // Deleting one MV from its row skips the confirmation dialog. It otherwise trims the list,
        // the id set and the size exactly as the bulk delete does, then asks DownloadService to
        // delete that one id.
        adapter.setSelectionListener(new MvCallback() {
            @Override
            public void onMvResult(MV result) {
                final long selectedId = result.getId();
                final HashSet<Long> ids = new HashSet<Long>();
                ids.add(selectedId);

                // 立即更新listview
                Iterator<LocalMV> iterator = adapter.getItems().iterator();
                while (iterator.hasNext()) {
                    LocalMV mv = iterator.next();
                    long id = mv.getId();
                    if (id == selectedId) {
                        selectedIds.remove(id);
                        iterator.remove();
                        totalFileSize -= mv.getCurrentFileSize();
                    }
                }

                // 更新listview header
                updateHeader(adapter.getCount());

                DownloadService.deleteDownloadedMvs(getActivity(), ids);

                if (!stopped) {
                    adapter.notifyDataSetChanged();
                } else {
                    pendingRefresh = true;
                }
            }
        });

        // Starts the first load through the base class, once the adapter and data loader are in
        // place.
        reload(null);
        return v;
    }

    /**
     * Both flags are read and written only on the calling thread. stopped is set in onStop and
     * cleared in onResume.
     */
    private boolean stopped = false;
    private boolean pendingRefresh = false;

    private ActionMode.Callback actionModeCallback = new ActionMode.Callback() {

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Returning false tells the action mode the menu was not changed.
            return false;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // The null check makes the teardown run only once. actionMode is cleared before
            // adapter.setActionMode, so the adapter receives null.
            if (actionMode != null) {
                actionMode = null;
                adapter.setDisplayMode(1);
                adapter.setActionMode(actionMode);
                playAllArea.setVisibility(View.VISIBLE);
                deleteButton.setVisibility(View.GONE);
                final MiniPlayerBaseActivity activity = (MiniPlayerBaseActivity) getActivity();
                // Shows the mini bar again if entering manage mode hid it; otherwise it only
                // removes the stub space that was added for the delete button.
                if (bottomBarHidden) {
                    activity.setMiniBarVisible(true);
                } else {
                    listView.setMiniPlayerStubVisible(false);
                }
                if (!stopped) {
                    adapter.notifyDataSetChanged();
                } else {
                    pendingRefresh = true;
                }
            }
        }

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            // Item id 1 is the id matched in onActionItemClicked.
            final MenuItem itemSelectAll = menu.add(Menu.NONE, 1, Menu.NONE, R.string.selectAll);
            MenuItemCompat.setShowAsAction(itemSelectAll, MenuItemCompat.SHOW_AS_ACTION_IF_ROOM);
            return true;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            switch (item.getItemId()) {
                case 1:
                    adapter.toggleSelectAll();
                    return true;
            }
            return false;
        }
    };

    @Override
    public void onResume() {
        super.onResume();
        // Reapplies the stub height after resuming in manage mode so the delete button still has
        // room.
        if (actionMode != null) {
            listView.setMiniPlayerStubHeight(true, deleteButtonHeight);
        }
        // Replays a refresh deferred while stopped, then clears both flags so it happens only
        // once.
        if (pendingRefresh) {
            adapter.notifyDataSetChanged();
        }
        pendingRefresh = false;
        stopped = false;
    }

    @Override
    public void onStop() {
        super.onStop();
        stopped = true;
    }

    @Override
    public void onDestroy() {
        // Cancels any load still in flight before the base class tears down.
        listView.cancelLoad();
        super.onDestroy();
    }

    @Override
    public boolean shouldReload(Bundle args) {
        // Every call to the base reload path is allowed to reload.
        return true;
    }

    @Override
    public void loadData(Bundle args) {
        listView.loadData();
    }

    private void updateHeader(int count) {
        // A count of 0 hides the play-all row and shows the no-result empty text. Otherwise the
        // header shows the count and the formatted totalFileSize, so the total must already be
        // adjusted before this is called.
        if (count == 0) {
            playAllArea.setVisibility(View.GONE);
            listView.showEmptyResource(R.string.noResult);
        } else {
            playAllArea.setVisibility(View.VISIBLE);
            playAllTextView.setText(getString(R.string.mvCountFormat, count));
            musicsCountText.setText(getString(R.string.totalSizeFormat, NeteaseMusicUtils.formatFileSize(totalFileSize, false)));
            listView.resetEmptyToast();
        }
    }

    @Override
    public void onSongPlayed(long musicId) {
    }

    @Override
    public void onCheckedChange(boolean checked) {
    }

    @Override
    public void onItemUpdated(long id, int orientationEnum, int status, int mvTypeEnum) {
        // Only status 2 is handled. An MV whose id is already in selectedIds is ignored, so
        // repeated updates never add duplicates. A new one is read from the DAO and placed at the
        // top of the list.
        if (adapter != null && status == 2) {
            if (!selectedIds.contains(id)) {
                LocalMV mv = NeteaseMusicApplication.getInstance().getDownloadDao().getDownloadedMv(id);
                if (mv != null) {
                    selectedIds.add(id);
                    adapter.getItems().add(0, mv);
                    totalFileSize += mv.getCurrentFileSize();

                    updateHeader(adapter.getCount());
                    if (!stopped) {
                        adapter.notifyDataSetChanged();
                    } else {
                        pendingRefresh = true;
                    }
                }
            }
        }
    }

    @Override
    public void onIdentifiersSelected(int action, HashSet<Identifier> identifiers) {
        // Only action -1 with identifiers of type 3 is handled. Intersecting with selectedIds
        // drops ids that are not listed. For example, ids 5 and 9 with only 9 listed leave just 9
        // to remove. Unlike the delete paths, this branch does not call DownloadService.
        if (adapter != null && action == -1) {
            HashSet<Long> ids = new HashSet<Long>();
            for (Identifier id : identifiers) {
                if (id.type == 3) {
                    ids.add(id.id);
                }
            }

            // find out intersection
            ids.retainAll(selectedIds);
            int size = ids.size();

            if (size > 0) {
                // 立即更新listview
                Iterator<LocalMV> iterator = adapter.getItems().iterator();
                while (iterator.hasNext()) {
                    LocalMV mv = iterator.next();
                    long id = mv.getId();
                    if (ids.contains(id)) {
                        selectedIds.remove(id);
                        iterator.remove();
                        totalFileSize -= mv.getCurrentFileSize();
                    }
                }

                // 更新listview header
                updateHeader(adapter.getCount());

                if (!stopped) {
                    adapter.notifyDataSetChanged();
                } else {
                    pendingRefresh = true;
                }
            }
        }
    }

    @Override
    public void onIndexSelected(int positionWithinHeader) {
    }

    @Override
    public void onPositionChanged(int count) {
        // A positive count shows the missing-files banner with that number; zero or less hides it.
        if (count > 0) {
            missingFileBlock.setVisibility(View.VISIBLE);
            missingFileText.setText(getString(R.string.missingSomeFiles, count));
        } else {
            missingFileBlock.setVisibility(View.GONE);
        }
    }

    @Override
    public void onDataRefresh() {
        // Finishing the mode runs onDestroyActionMode, which restores the normal list layout.
        if (actionMode != null) {
            actionMode.finish();
        }
    }
}
