/*
 * Shows the downloaded songs in a paged list view that a loader fills in one pass from the
 * application's download manager, with a header offering play-all, a song count, a missing-files
 * notice and a manage icon. Tapping the manage icon starts a support action mode that puts the
 * adapter into a selection display and shows bottom buttons to queue the selection next, add it to
 * a playlist or delete it. When the action mode is destroyed, all of that is undone. Songs are
 * sorted either by time or by pinyin, selected through onIndexSelected, and newly finished
 * downloads arrive through onItemUpdated. The selectedIds field is shared by the loader, both
 * delete paths and onItemUpdated to track which ids are already listed. Every adapter refresh
 * obeys the inherited stopped and pendingRefresh flags.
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
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;

import com.netease.cloudmusic.NeteaseMusicApplication;
import com.netease.cloudmusic.PlaybackDialogs;
import com.netease.cloudmusic.activity.AddToPlayListActivity;
import com.netease.cloudmusic.activity.MiniPlayerBaseActivity;
import com.netease.cloudmusic.activity.MissingFileActivity;
import com.netease.cloudmusic.activity.MyDownloadMusicActivity;
import com.netease.cloudmusic.activity.PlayControlActivity;
import com.netease.cloudmusic.activity.PlayerActivity;
import com.netease.cloudmusic.adapter.LocalMusicAdapter;
import com.netease.cloudmusic.adapter.MusicListAdapter;
import com.netease.cloudmusic.callback.MusicInfoCallback;
import com.netease.cloudmusic.coolpad.R;
import com.netease.cloudmusic.dao.LocalMusicDao;
import com.netease.cloudmusic.meta.MusicInfo;
import com.netease.cloudmusic.meta.virtual.Identifier;
import com.netease.cloudmusic.meta.virtual.LocalMusicInfo;
import com.netease.cloudmusic.meta.virtual.PlayExtraInfo;
import com.netease.cloudmusic.service.download.DownloadService;
import com.netease.cloudmusic.theme.ui.CustomThemeTextView;
import com.netease.cloudmusic.ui.IndexBar;
import com.netease.cloudmusic.ui.PagerListView;
import com.netease.cloudmusic.ui.dialog.DialogHelper;
import com.netease.cloudmusic.utils.LogWriter;
import com.netease.cloudmusic.utils.MusicInfoComparator;
import com.netease.cloudmusic.utils.NeteaseMusicUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class DownloadedMusicFragment extends BaseSongListFragment implements PlayListCallback {
    /**
     * Non-null only while manage mode is active; the manage icon ignores taps while it is set, and
     * onDestroyActionMode clears it.
     */
    private ActionMode actionMode;
    private ActionMode.Callback actionModeCallback = new ManageActionModeCallback();
    private CustomThemeTextView addToNextPlayBtn;
    private CustomThemeTextView addToPlayListBtn;
    /**
     * Assigned in onAttach by casting the host context, so the host must implement this callback
     * or attaching throws ClassCastException; it receives totalCount after each load.
     */
    private DownloadingFragment.DownloadCountCallback activityCallback;
    private CustomThemeTextView delPlaylistBtn;

    private boolean dataLoaded = false;
    /**
     * Pixel height given to the list's mini-player stub while the bottom manage buttons are
     * visible, so the last rows stay reachable above them.
     */
    private int deleteBtnHeight;
    private IndexBar indexBar;
    private ImageView managePlayListImg;
    private ViewGroup managePlaylistContainer;
    /**
     * Mini-bar visibility captured when manage mode starts, so that leaving the mode can restore
     * the same state.
     */
    private boolean miniPlayerShown;
    private TextView missingFileText;
    private View missingFileBlock;
    private TextView musicCountText;
    private PagerListView<LocalMusicInfo> musicList;
    private View playAllArea;
    /**
     * Ids currently present in the list, not the adapter's checked selection; it is replaced by
     * each fetch, used by onItemUpdated to skip duplicates, and shrunk by both delete paths.
     */
    private Set<Long> selectedIds = new HashSet<>();
    /**
     * Count taken from the download data and reported to the host; the header count comes from the
     * list size instead.
     */
    private int totalCount;

    class ManageActionModeCallback implements ActionMode.Callback {

        ManageActionModeCallback() {
        }

        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            // Adds the single item with id 1 that onActionItemClicked matches; flag 2 is
            // MenuItem.SHOW_AS_ACTION_ALWAYS, so it shows in the bar rather than an overflow menu.
            MenuItemCompat.setShowAsAction(menu.add(0, 1, 0, R.string.selectAll), 2);
            return true;
        }

        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Returning false tells the framework the menu did not change on prepare.
            return false;
        }

        /**
         * Only item 1 is handled; any other id returns false so the framework can pass it on.
         */
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            boolean handled = true;
            switch (item.getItemId()) {
                case 1:
                    LogWriter.logEvent("n11a6");
                    DownloadedMusicFragment.this.getDownloadAdapter2().toggleSelectAll();
                    break;
                default:
                    handled = false;
                    break;
            }
            return handled;
        }

        public void onDestroyActionMode(ActionMode mode) {
            // Teardown runs only while the field still holds a mode, so a repeated destroy
            // callback changes nothing.
            if (DownloadedMusicFragment.this.actionMode != null) {
                DownloadedMusicFragment.this.actionMode = null;
                // Display mode 1 restores the normal rows; the next line hands the adapter the
                // already-cleared field, i.e. null, so this order must stay.
                DownloadedMusicFragment.this.getDownloadAdapter2().setDisplayMode(1);
                DownloadedMusicFragment.this.getDownloadAdapter2().setActionMode(DownloadedMusicFragment.this.actionMode);
                DownloadedMusicFragment.this.playAllArea.setVisibility(0);
                DownloadedMusicFragment.this.managePlaylistContainer.setVisibility(8);
                MiniPlayerBaseActivity activity = (MiniPlayerBaseActivity) DownloadedMusicFragment.this.getActivity();
                // Either brings the mini bar back or, if it was hidden before manage mode, removes
                // the stub that manage mode enlarged.
                if (DownloadedMusicFragment.this.miniPlayerShown) {
                    activity.setMiniBarVisible(true);
                } else {
                    DownloadedMusicFragment.this.musicList.setMiniPlayerStubVisible(false);
                }
                // While stopped is set, only pendingRefresh is raised and the adapter is not
                // notified. The other refresh sites follow the same rule.
                if (DownloadedMusicFragment.this.stopped) {
                    DownloadedMusicFragment.this.pendingRefresh = true;
                } else {
                    DownloadedMusicFragment.this.adapter.notifyDataSetChanged();
                }
            }
        }
    }

    class MusicDataLoader implements PagerListView.DataLoader<LocalMusicInfo> {
        MusicDataLoader() {
        }

        /**
         * First asks the host to recover downloads with argument 1, then reads the manager's data
         * array; the casts below depend on the array layout described there.
         */
        public List<LocalMusicInfo> fetchList() {
            ((MyDownloadMusicActivity) DownloadedMusicFragment.this.getActivity()).recoverDownload(1);
            // data[0] holds the songs, data[1] the ids already listed, data[3] the count reported to the host activity
            Object[] data = NeteaseMusicApplication.getInstance().getDownloadManager().getDownloadData();
            // The manager's set replaces whatever onItemUpdated added earlier, so after a reload
            // the listed ids and this set come from the same snapshot.
            DownloadedMusicFragment.this.selectedIds = (Set) data[1];
            DownloadedMusicFragment.this.totalCount = ((Integer) data[3]).intValue();
            return (List) data[0];
        }

        public void onDataLoaded(PagerListView<LocalMusicInfo> view, List<LocalMusicInfo> list) {
            // The whole list arrives in one fetch, so paging is stopped at once.
            view.markNoMoreData();
            DownloadedMusicFragment.this.dataLoaded = true;
            int count = list.size();
            // Header shows list.size() while the host gets totalCount; e.g. 12 listed songs and a
            // reported total of 12 or otherwise are handled independently.
            DownloadedMusicFragment.this.updateCount(count);
            DownloadedMusicFragment.this.activityCallback.onStateChanged(DownloadedMusicFragment.this.totalCount);
            // After every load the list scrolls to the target song via the inherited helper.
            DownloadedMusicFragment.this.scrollToTargetMusic(DownloadedMusicFragment.this.musicList);
        }

        public void onLoadError(Throwable e) {
            // On failure only the load-fail message is shown; dataLoaded stays false, so
            // onIndexSelected keeps ignoring sort changes.
            DownloadedMusicFragment.this.musicList.showEmptyResource(R.string.loadFail);
        }
    }

    class AddToNextPlayClickListener implements View.OnClickListener {
        AddToNextPlayClickListener() {
        }

        public void onClick(View view) {
            LogWriter.logEvent("n11a1");
            // When adding is blocked the tap does nothing, with no toast.
            if (!BaseManageMusicFragment.isAddToPlayBlocked()) {
                HashSet<Long> tempIds = (HashSet) DownloadedMusicFragment.this.getDownloadAdapter2().getSelectedIds();
                if (tempIds.size() == 0) {
                    PlaybackDialogs.showToastRes(DownloadedMusicFragment.this.getActivity(), R.string.noMusicSelectedPrompt);
                } else {
                    ArrayList<MusicInfo> temp = new ArrayList();
                    // Walks the full list in display order, so with songs A, B, C shown and C then
                    // A checked, the player gets A then C.
                    for (MusicInfo loadMusicInfo : DownloadedMusicFragment.this.getMusicList()) {
                        if (tempIds.contains(loadMusicInfo.getId())) {
                            temp.add(loadMusicInfo);
                        }
                    }
                    PlayControlActivity.addMusicListToPlayer(DownloadedMusicFragment.this.getContext(), temp, DownloadedMusicFragment.this.getPlayExtraInfo(), null, false);
                }
            }
        }
    }

    /**
     * Built fresh on each call, labelled with the download source string; every play action on
     * this screen uses it.
     */
    public PlayExtraInfo getPlayExtraInfo() {
        return new PlayExtraInfo(-3L, getString(R.string.playSourceDownload), 11);
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Read once per view creation and used when manage mode resizes the mini-player stub.
        this.deleteBtnHeight = getResources().getDimensionPixelSize(R.dimen.listDeleteBtnHeight);
        View view = inflater.inflate(R.layout.fragment_downloaded_music, container, false);
        this.musicList = (PagerListView) view.findViewById(R.id.downloadedMusicList);
        // Inflated without a parent because it is attached later through addHeaderView as a
        // non-selectable header.
        View headerView = inflater.inflate(R.layout.downloaded_list_header, null);
        this.missingFileBlock = headerView.findViewById(R.id.missingFileBlock);
        this.missingFileText = (TextView) headerView.findViewById(R.id.missingFile);
        this.playAllArea = headerView.findViewById(R.id.playAllArea);
        this.musicCountText = (TextView) headerView.findViewById(R.id.musicsCount);
        this.managePlayListImg = (ImageView) headerView.findViewById(R.id.managePlayListImg);
        this.managePlaylistContainer = (ViewGroup) view.findViewById(R.id.managePlaylistBtnContainer);
        // The bottom button bar stays hidden until manage mode starts.
        this.managePlaylistContainer.setVisibility(8);
        this.addToNextPlayBtn = (CustomThemeTextView) view.findViewById(R.id.addToNextPlayTextBtn);
        this.addToPlayListBtn = (CustomThemeTextView) view.findViewById(R.id.addToPlayListTextBtn);
        this.delPlaylistBtn = (CustomThemeTextView) view.findViewById(R.id.delPlaylistTextBtn);
        // The batch-download button in the shared bottom bar is hidden on this screen.
        view.findViewById(R.id.batchDownloadTextBtn).setVisibility(8);
        BaseManageMusicFragment.setupBottomButtons(this.addToNextPlayBtn, this.addToPlayListBtn, this.delPlaylistBtn, null);
        // Colour is chosen by night mode only at view creation; a later theme switch does not
        // repaint this block.
        this.missingFileBlock.setBackgroundColor(NeteaseMusicApplication.getInstance().getThemeManager().isNightMode() ? -15395304 : -1315346);
        this.missingFileBlock.setOnClickListener(new OnClickListener() {
            public void onClick(View arg0) {
                LogWriter.logEvent("d14616");
                MissingFileActivity.start(DownloadedMusicFragment.this.getActivity());
            }
        });
        // Hidden until updateCount sees a non-zero count.
        this.playAllArea.setVisibility(8);
        this.playAllArea.setOnClickListener(new OnClickListener() {
            public void onClick(View arg0) {
                LogWriter.logEvent("d144");
                // Empty adapter shows a toast instead of starting playback.
                if (DownloadedMusicFragment.this.adapter.getCount() == 0) {
                    PlaybackDialogs.showToastRes(DownloadedMusicFragment.this.getActivity(), R.string.noMusicToPlay);
                    return;
                }
                List totalMusicList = DownloadedMusicFragment.this.adapter.getItems();
                // lists longer than 1000 songs are reduced before they are handed to the player
                if (totalMusicList.size() > NeteaseMusicUtils.MAX_PLAY_LIST_SIZE) {
                    // sampleList receives a copy, so the adapter's own item list is never handed
                    // to it.
                    totalMusicList = NeteaseMusicUtils.sampleList(new ArrayList(totalMusicList));
                }
                // Play mode argument 2 is passed along with a fresh list so the player never holds
                // the adapter's list.
                PlayerActivity.playMusicList(DownloadedMusicFragment.this.getActivity(), new ArrayList<MusicInfo>(totalMusicList), DownloadedMusicFragment.this.getPlayExtraInfo(), 2);
            }
        });
        this.managePlayListImg.setVisibility(0);
        this.managePlayListImg.setImageResource(R.drawable.list_icn_mng);
        this.managePlayListImg.setOnClickListener(new OnClickListener() {
            public void onClick(View view) {
                // A second tap while manage mode is active is ignored.
                if (DownloadedMusicFragment.this.actionMode == null) {
                    LogWriter.logEvent("n11a");
                    if (DownloadedMusicFragment.this.adapter.getCount() <= 0) {
                        PlaybackDialogs.showToastRes(DownloadedMusicFragment.this.getActivity(), R.string.noMusicToDel);
                        return;
                    }
                    MiniPlayerBaseActivity activity = (MiniPlayerBaseActivity) DownloadedMusicFragment.this.getActivity();
                    // startSupportActionMode may return null; in that case none of the manage-mode
                    // changes below are applied.
                    DownloadedMusicFragment.this.actionMode = activity.startSupportActionMode(DownloadedMusicFragment.this.actionModeCallback);
                    if (DownloadedMusicFragment.this.actionMode != null) {
                        // The title starts at zero selected, matching the clearSelection call a
                        // few lines below.
                        DownloadedMusicFragment.this.actionMode.setTitle(DownloadedMusicFragment.this.getString(R.string.alreadySelectedCount, new Object[]{Integer.valueOf(0)}));
                        DownloadedMusicFragment.this.getDownloadAdapter2().setDisplayMode(2);
                        DownloadedMusicFragment.this.getDownloadAdapter2().setActionMode(DownloadedMusicFragment.this.actionMode);
                        DownloadedMusicFragment.this.getDownloadAdapter2().clearSelection();
                        DownloadedMusicFragment.this.playAllArea.setVisibility(8);
                        DownloadedMusicFragment.this.managePlaylistContainer.setVisibility(0);
                        // Saved before hiding the bar; onDestroyActionMode reads it to decide
                        // whether to show the bar again.
                        DownloadedMusicFragment.this.miniPlayerShown = activity.isMiniBarVisible();
                        if (DownloadedMusicFragment.this.miniPlayerShown) {
                            activity.setMiniBarVisible(false);
                        }
                        // Sizing the stub to the delete button height keeps the last rows from
                        // sitting under the bottom buttons.
                        DownloadedMusicFragment.this.musicList.setMiniPlayerStubHeight(true, DownloadedMusicFragment.this.deleteBtnHeight);
                        if (DownloadedMusicFragment.this.stopped) {
                            DownloadedMusicFragment.this.pendingRefresh = true;
                        } else {
                            DownloadedMusicFragment.this.adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        });
        if (NeteaseMusicApplication.getInstance().getThemeManager().isNightMode()) {
            this.managePlaylistContainer.setBackgroundResource(R.drawable.list_selector_white_night);
        } else {
            this.managePlaylistContainer.setBackgroundResource(R.drawable.list_selector_white);
        }
        this.delPlaylistBtn.setOnClickListener(new OnClickListener() {
            public void onClick(View view) {
                LogWriter.logEvent("n11a5");
                // Captured at tap time as final so the confirm listener deletes exactly this set.
                final HashSet<Long> tempIds = (HashSet) DownloadedMusicFragment.this.getDownloadAdapter2().getSelectedIds();
                if (tempIds.size() == 0) {
                    PlaybackDialogs.showToastRes(DownloadedMusicFragment.this.getActivity(), R.string.noMusicSelectedPrompt);
                } else {
                    DialogHelper.showMessageDialog(DownloadedMusicFragment.this.getActivity(), Integer.valueOf(R.string.delDownloadMusicConfirm), Integer.valueOf(R.string.delete), new OnClickListener() {
                        public void onClick(View v) {
                            // Leaves manage mode first, which runs onDestroyActionMode's teardown;
                            // deletion then uses the ids captured before the dialog.
                            DownloadedMusicFragment.this.onDataRefresh();
                            DownloadService.deleteFiles(DownloadedMusicFragment.this.getActivity(), tempIds);
                            // Removes matching rows in place through the iterator, avoiding
                            // ConcurrentModificationException, and drops their ids from
                            // selectedIds so a later completed download with the same id can be
                            // listed again.
                            Iterator it = DownloadedMusicFragment.this.adapter.getItems().iterator();
                            while (it.hasNext()) {
                                long id = ((LocalMusicInfo) it.next()).getId();
                                if (tempIds.contains(Long.valueOf(id))) {
                                    DownloadedMusicFragment.this.selectedIds.remove(Long.valueOf(id));
                                    it.remove();
                                }
                            }
                            // Recounts from the adapter; if everything was deleted, the count is 0
                            // and the empty message replaces the play-all area.
                            DownloadedMusicFragment.this.updateCount(DownloadedMusicFragment.this.adapter.getCount());
                            if (DownloadedMusicFragment.this.stopped) {
                                DownloadedMusicFragment.this.pendingRefresh = true;
                            } else {
                                DownloadedMusicFragment.this.adapter.notifyDataSetChanged();
                            }
                        }
                    });
                }
            }
        });
        this.addToNextPlayBtn.setOnClickListener(new AddToNextPlayClickListener());
        this.addToPlayListBtn.setOnClickListener(new OnClickListener() {
            public void onClick(View view) {
                LogWriter.logEvent("n11a2");
                // The playlist screen receives the selected ids rather than song objects.
                final HashSet<Long> tempIds = (HashSet) DownloadedMusicFragment.this.getDownloadAdapter2().getSelectedIds();
                if (tempIds.size() == 0) {
                    PlaybackDialogs.showToastRes(DownloadedMusicFragment.this.getActivity(), R.string.noMusicSelectedPrompt);
                } else if (!(DownloadedMusicFragment.this.getActivity() == null || DownloadedMusicFragment.this.getActivity().isFinishing())) {
                    // The host's intent is forwarded only when the utility check returns true,
                    // otherwise null.
                    AddToPlayListActivity.startAddToPlayList(DownloadedMusicFragment.this.getActivity(), new ArrayList(tempIds), null, false, NeteaseMusicUtils.shouldShowMigu() ? DownloadedMusicFragment.this.getActivity().getIntent() : null);
                }
            }
        });
        // Header is added as non-selectable, so list positions seen by the adapter are offset by
        // one row.
        this.musicList.addHeaderView(headerView, null, false);
        this.musicList.addEmptyToast();
        this.indexBar = (IndexBar) view.findViewById(R.id.indexBar);
        this.indexBar.setTextView((TextView) view.findViewById(R.id.indexToast));
        this.indexBar.setListView(this.musicList);
        // The index bar stays disabled until the pinyin sort is chosen.
        this.indexBar.setEnabled(false);
        this.adapter = new LocalMusicAdapter(getActivity());
        this.musicList.setAdapter(this.adapter);
        // Loader and adapter must be set before the reload call at the end of this method.
        this.musicList.setDataLoader(new MusicDataLoader());
        // Lets the list shift the index bar when the mini bar appears or disappears.
        this.musicList.setOnMiniBarChangeListener(this.musicList.miniBarListenerFor((LayoutParams) this.indexBar.getLayoutParams(), this.indexBar));
        // Per-row delete: same removal steps as the batch delete, but for one id and without
        // leaving manage mode.
        this.adapter.setMusicInfoCallback(new MusicInfoCallback() {
            public void onMusicInfoResult(final MusicInfo info) {
                DialogHelper.showMessageDialog(DownloadedMusicFragment.this.getActivity(), Integer.valueOf(R.string.delDownloadMusicConfirm), Integer.valueOf(R.string.delete), new OnClickListener() {
                    public void onClick(View v) {
                        HashSet<Long> tempIds = new HashSet();
                        tempIds.add(info.getId());
                        DownloadService.deleteFiles(DownloadedMusicFragment.this.getActivity(), tempIds);
                        Iterator it = DownloadedMusicFragment.this.adapter.getItems().iterator();
                        while (it.hasNext()) {
                            long id = ((LocalMusicInfo) it.next()).getId();
                            if (tempIds.contains(Long.valueOf(id))) {
                                DownloadedMusicFragment.this.selectedIds.remove(Long.valueOf(id));
                                it.remove();
                            }
                        }
                        DownloadedMusicFragment.this.updateCount(DownloadedMusicFragment.this.adapter.getCount());
                        if (DownloadedMusicFragment.this.stopped) {
                            DownloadedMusicFragment.this.pendingRefresh = true;
                        } else {
                            DownloadedMusicFragment.this.adapter.notifyDataSetChanged();
                        }
                    }
                });
            }
        });
        // Starts the first load once the adapter, loader and header are all in place.
        reload((Bundle) null);
        return view;
    }

    public void onResume() {
        super.onResume();
        // Reapplies the enlarged stub while manage mode is still active on return.
        if (this.actionMode != null) {
            this.musicList.setMiniPlayerStubHeight(true, this.deleteBtnHeight);
        }
    }

    public LocalMusicAdapter getDownloadAdapter2() {
        // If the current adapter is not a LocalMusicAdapter, a new detached one is returned, so
        // calls made on it never reach the list.
        if (this.adapter == null || !(this.adapter instanceof LocalMusicAdapter)) {
            return new LocalMusicAdapter(getActivity());
        }
        return (LocalMusicAdapter) this.adapter;
    }

    public void onDestroy() {
        // Cancels any running load before the base class tears down.
        this.musicList.cancelLoad();
        super.onDestroy();
    }

    public boolean shouldReload(Bundle savedInstanceState) {
        // Always true, so every reload request fetches again.
        return true;
    }

    public void loadData(Bundle savedInstanceState) {
        this.musicList.loadData();
    }

    private void updateCount(int count) {
        // Zero hides play-all and shows the no-result message; any other count shows it in the
        // header and resets the empty toast.
        if (count == 0) {
            this.playAllArea.setVisibility(8);
            this.musicList.showEmptyResource(R.string.noResult);
        } else {
            this.playAllArea.setVisibility(0);
            this.musicCountText.setText(getString(R.string.musicCountFormat, new Object[]{Integer.valueOf(count)}));
            this.musicList.resetEmptyToast();
        }
    }

    /**
     * Sorts the list in place, since callers pass the adapter's own list; mode 1 sorts newest
     * first, and any other mode sorts by category and pinyin.
     */
    private void sortList(List<LocalMusicInfo> list, int sortMode) {
        Comparator<LocalMusicInfo> comparator;
        if (sortMode != 1) {
            comparator = new Comparator<LocalMusicInfo>() {
                public int compare(LocalMusicInfo lhs, LocalMusicInfo rhs) {
                    return compareByPinyin(lhs, rhs);
                }

                public int compareByPinyin(LocalMusicInfo lhs, LocalMusicInfo rhs) {
                    String left = lhs.getPinyin();
                    String right = rhs.getPinyin();
                    String leftCategoryChar = lhs.getCategoryChar();
                    String rightCategoryChar = rhs.getCategoryChar();
                    // Category "*" goes last, e.g. "*" against "A" returns 1, then pinyin strings
                    // decide the order within the same group.
                    if (leftCategoryChar.equals("*") && !rightCategoryChar.equals("*")) {
                        return 1;
                    }
                    if (!leftCategoryChar.equals("*") && rightCategoryChar.equals("*")) {
                        return -1;
                    }
                    return left.compareTo(right);
                }
            };
            Collections.sort(list, comparator);
            // The pinyin result is copied back into the same list object so the adapter keeps its
            // reference.
            List<LocalMusicInfo> result = MusicInfoComparator.sortByPinyin(LocalMusicDao.SortType.sortByMusic, list);
            list.clear();
            list.addAll(result);
            return;
        }
        comparator = new Comparator<LocalMusicInfo>() {
            public int compare(LocalMusicInfo lhs, LocalMusicInfo rhs) {
                return compareByTime(lhs, rhs);
            }

            // Compares directly instead of subtracting, so large times cannot overflow an int
            // result; e.g. 200 against 100 returns -1, putting 200 first.
            public int compareByTime(LocalMusicInfo lhs, LocalMusicInfo rhs) {
                long leftTime = lhs.getTime();
                long rightTime = rhs.getTime();
                if (leftTime > rightTime) {
                    return -1;
                }
                if (leftTime == rightTime) {
                    return 0;
                }
                return 1;
            }
        };
        Collections.sort(list, comparator);
    }

    public void onCheckedChange(boolean setAll) {
    }

    public void onSongPlayed(long songId) {
    }

    public void onItemUpdated(long id, int progress, int status, int errMsgId) {
        // Only status 2 for an id not yet listed is handled; a second status-2 event for the same
        // id is skipped.
        if (this.adapter != null && status == 2 && !this.selectedIds.contains(Long.valueOf(id))) {
            LocalMusicInfo localMusicInfo = NeteaseMusicApplication.getInstance().getDownloadManager().findMusicById(id);
            if (localMusicInfo != null) {
                this.selectedIds.add(Long.valueOf(id));
                // New songs go to the top whatever the current sort mode, until the next sort or
                // reload.
                this.adapter.getItems().add(0, localMusicInfo);
                updateCount(this.adapter.getCount());
                if (this.stopped) {
                    this.pendingRefresh = true;
                } else {
                    ((LocalMusicAdapter) this.musicList.getRealAdapter()).notifyDataSetChanged();
                }
            }
        }
    }

    public void onAttach(Context context) {
        super.onAttach(context);
        // Cast here so the data loader can report totals later.
        this.activityCallback = (DownloadingFragment.DownloadCountCallback) context;
    }

    public void onIdentifiersSelected(int taskId, HashSet<Identifier> selectedIds) {
    }

    public void onIndexSelected(int index) {
        // Index 0 switches to time order and disables the index bar; any other index switches to
        // pinyin order and enables it.
        if (index == 0) {
            LogWriter.logEvent("d14612");
            // Ignored before the first successful load or when that sort is already active.
            if (this.dataLoaded && getDownloadAdapter2().getSortMode() != 1) {
                this.indexBar.setEnabled(false);
                sortList(this.adapter.getItems(), 1);
                getDownloadAdapter2().setSortMode(1);
                refreshIfVisible();
                return;
            }
            return;
        }
        LogWriter.logEvent("d14611");
        if (this.dataLoaded && getDownloadAdapter2().getSortMode() != 2) {
            this.indexBar.setEnabled(true);
            LayoutParams params = (LayoutParams) this.indexBar.getLayoutParams();
            // Bottom margin equals the stub height while the mini bar is visible, otherwise 0, so
            // the bar isn't covered.
            params.setMargins(0, 0, 0, ((MyDownloadMusicActivity) getActivity()).isMiniBarVisible() ? this.musicList.getMiniPlayerBarStubHeight() : 0);
            this.indexBar.setLayoutParams(params);
            sortList(this.adapter.getItems(), 2);
            getDownloadAdapter2().setSortMode(2);
            refreshIfVisible();
        }
    }

    public void onPositionChanged(int position) {
        // A positive count shows the missing-files notice, e.g. 3 shows the message formatted with
        // 3; zero or less hides it.
        if (position > 0) {
            this.missingFileBlock.setVisibility(0);
            this.missingFileText.setText(getString(R.string.missingSomeFiles, new Object[]{Integer.valueOf(position)}));
            return;
        }
        this.missingFileBlock.setVisibility(8);
    }

    public void onDataRefresh() {
        // finish triggers onDestroyActionMode, which does the actual teardown.
        if (this.actionMode != null) {
            this.actionMode.finish();
        }
    }

    /**
     * Returns whatever getDownloadAdapter2 yields, including its detached fallback.
     */
    public MusicListAdapter getAdapter() {
        return getDownloadAdapter2();
    }

    /**
     * Only re-scrolls to the target song; the data is not reloaded.
     */
    public void refreshList() {
        scrollToTargetMusic(this.musicList);
    }
}
