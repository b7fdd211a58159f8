/*
 * Shows the downloaded programs, with a header for play-all, program count and total size, a
 * missing-files banner and a manage button that starts a multi-select delete mode. A PagerListView
 * data loader fetches the finished programs, their ids, the total size and a missing count in one
 * call, then fills the header and scrolls to a program named in the launching intent. The id set,
 * totalSize and the adapter's item list are kept in step: every removal or insertion path changes
 * all three and then calls updateProgramCount. Adapter refreshes are held back through paused and
 * pendingRefresh while the fragment is stopped, and replayed in onResume.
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
import com.netease.cloudmusic.adapter.DownloadedProgramAdapter;
import com.netease.cloudmusic.callback.ProgramCallback;
import com.netease.cloudmusic.coolpad.R;
import com.netease.cloudmusic.meta.Program;
import com.netease.cloudmusic.meta.virtual.Identifier;
import com.netease.cloudmusic.meta.virtual.LocalProgram;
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
 * Implements PlayListCallback so the host can push in new finished programs (onItemUpdated),
 * removals (onIdentifiersSelected), missing-file counts (onPositionChanged) and refresh requests
 * (onDataRefresh).
 */
public class DownloadedProgramFragment extends BaseFragment implements PlayListCallback {

    private PagerListView<LocalProgram> programList;
    private View missingFileBlock;
    private TextView missingFileText;
    private View playAllArea;
    private TextView playAllText;
    private TextView musicsCountText;
    private ImageView manageIcon;
    private View deleteButton;

    private DownloadedProgramAdapter adapter;
    private ActionMode actionMode;
    /**
     * True when entering manage mode found the mini player bar visible and hid it, so leaving
     * manage mode has to show it again.
     */
    private boolean playBarHidden;
    /**
     * Pixel height reserved at the bottom of the list for the delete button while manage mode is
     * on.
     */
    private int deleteBtnHeight;

    /**
     * Set in onStop and cleared in onResume; while it is true, each change only sets
     * pendingRefresh, and onResume then issues one notifyDataSetChanged for all of them.
     */
    private boolean paused = false;
    private boolean pendingRefresh = false;

    /**
     * Sum of getCurrentfilesize over the listed programs; e.g. loaded as 300, removing a program
     * of 120 leaves 180 shown in the header.
     */
    private long totalSize;

    /**
     * Ids of the programs currently in the list, replaced on each load; used to skip duplicate
     * additions and to limit removals to programs actually shown.
     */
    private Set<Long> selectedIds = new HashSet<Long>();

    private int currentPage;
    /**
     * Filled in onAttach by casting the context, so attaching to an activity that does not
     * implement DownloadCountCallback throws ClassCastException.
     */
    private DownloadingFragment.DownloadCountCallback pageHost;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        pageHost = (DownloadingFragment.DownloadCountCallback)context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Read once here so manage mode and onResume reserve exactly the delete button's height.
        deleteBtnHeight = getResources().getDimensionPixelSize(R.dimen.listDeleteBtnHeight);
        View mainView = inflater.inflate(R.layout.fragment_downloaded_program, container, false);
        programList = (PagerListView<LocalProgram>) mainView.findViewById(R.id.downloadedProgramList);

        View header = inflater.inflate(R.layout.downloaded_list_header, null);
        missingFileBlock = header.findViewById(R.id.missingFileBlock);
        missingFileText = (TextView) header.findViewById(R.id.missingFile);
        playAllArea = header.findViewById(R.id.playAllArea);
        playAllText = (TextView)header.findViewById(R.id.playAllTextView);
        musicsCountText = (TextView) header.findViewById(R.id.musicsCount);
        manageIcon = (ImageView)header.findViewById(R.id.managePlayListImg);
        deleteButton = mainView.findViewById(R.id.delete);
        NeteaseMusicApplication app = NeteaseMusicApplication.getInstance();
        // Day and night themes get different fixed banner background colors.
        missingFileBlock.setBackgroundColor(app.getThemeManager().isNightMode() ? 0xFF151618 : 0xFFEBEDEE);
        missingFileBlock.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LogWriter.logEvent("d14616");
                MissingFileActivity.start(getActivity());
            }
        });
        playAllText.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        manageIcon.setVisibility(View.VISIBLE);
        manageIcon.setImageResource(R.drawable.list_icn_mng);
        manageIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps while manage mode is already on do nothing.
                if (actionMode == null) {
                    LogWriter.logEvent("d14624");
                    if (adapter.getCount() <= 0) {
                        PlaybackDialogs.showToastRes(getActivity(), R.string.noProgramToDel);
                    } else {
                        MiniPlayerBaseActivity activity = (MiniPlayerBaseActivity) getActivity();
                        // startSupportActionMode can return null, in which case the adapter and
                        // header are left as they are.
                        actionMode = activity.startSupportActionMode(actionModeCallback);
                        if (actionMode != null) {
                            // The title starts at zero because the selection is cleared just
                            // below.
                            actionMode.setTitle(getString(R.string.alreadySelectedCount, 0));
                            adapter.setMode(2);
                            adapter.setActionMode(actionMode);
                            adapter.clearSelection();
                            playAllArea.setVisibility(View.GONE);
                            deleteButton.setVisibility(View.VISIBLE);
                            // Records whether the bar was visible, so onDestroyActionMode restores
                            // the same state.
                            playBarHidden = activity.isMiniBarVisible();
                            if (playBarHidden) {
                                activity.setMiniBarVisible(false);
                            }
                            // Reserves space at the list bottom so the last rows are not covered
                            // by the delete button.
                            programList.setMiniPlayerStubHeight(true, deleteBtnHeight);
                            if (!paused) adapter.notifyDataSetChanged(); else pendingRefresh = true;
                        }
                    }
                }
            }
        });
        if (app.getThemeManager().isNightMode()) {
            deleteButton.setBackgroundResource(R.drawable.list_selector_white_night);
        } else {
            deleteButton.setBackgroundResource(R.drawable.list_selector_white);
        }
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taken when the button is tapped; the confirmation handler deletes exactly these
                // ids.
                final HashSet<Long> saveSet = (HashSet<Long>) adapter.getSelectedIds();
                if (saveSet.size() == 0) {
                    PlaybackDialogs.showToastRes(getActivity(), R.string.noProgramSelectedPrompt);
                } else {
                    DialogHelper.showMessageDialog(getActivity(), R.string.deleteDownloadProgramPrompt, R.string.delete, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Ends manage mode first, which restores the header, hides the delete
                            // button and puts the adapter back in mode 1.
                            onDataRefresh();
                            List<LocalProgram> downloadedPrograms = adapter.getItems();
                            // Removing through the iterator shrinks the adapter's own list without
                            // a ConcurrentModificationException; each removal also drops the id
                            // and subtracts that program's file size.
                            Iterator<LocalProgram> iterator = downloadedPrograms.iterator();
                            while (iterator.hasNext()) {
                                LocalProgram localProgram = iterator.next();
                                long programId = localProgram.getId();
                                if (saveSet.contains(programId)) {
                                    selectedIds.remove(programId);
                                    iterator.remove();
                                    totalSize -= localProgram.getMainSong().getCurrentfilesize();
                                }
                            }
                            updateProgramCount(adapter.getCount());
                            // The service is asked to delete the same id set after the list has
                            // already been updated.
                            DownloadService.deletePrograms(getActivity(), saveSet);
                            if (!paused) adapter.notifyDataSetChanged(); else pendingRefresh = true;
                        }
                    });
                }
            }
        });
        programList.addHeaderView(header);
        programList.addEmptyToast();
        adapter = new DownloadedProgramAdapter(getActivity());
        programList.setAdapter(adapter);
        programList.setDataLoader(new PagerListView.DataLoader<LocalProgram>() {
            @Override
            public void onDataLoaded(PagerListView<LocalProgram> list, List<LocalProgram> data) {
                // All programs arrive in one fetch, so paging is switched off after the first
                // load.
                list.markNoMoreData();
                pageHost.onStateChanged(currentPage);
                updateProgramCount(data.size());
                // Runs after the data is in, so the target row can be found.
                scrollToTargetProgram();
            }

            @Override
            public void onLoadError(Throwable tr) {
                programList.showEmptyResource(R.string.loadFail);
            }

            @Override
            public List<LocalProgram> fetchList() {
                ((MyDownloadMusicActivity)getActivity()).recoverDownload(2);
                // Array layout: [0] the program list, [1] the set of their ids, [2] the total size
                // as Long, [3] the count of programs whose file is gone, reported to pageHost. The
                // casts below depend on this order.
                Object[] results = NeteaseMusicApplication.getInstance().getDownloadManager().getFinishedProgramStats();
                // These fields are replaced as a whole on each load, so anything onItemUpdated
                // added earlier is superseded by this fetch.
                selectedIds = (Set<Long>) results[1];
                totalSize = (Long)results[2];
                currentPage = (Integer)results[3];
                return (List<LocalProgram>) results[0];
            }
        });
        // Deletes a single program reported by the adapter, with the same list, id and size steps
        // as the batch delete but without a confirmation dialog and without ending manage mode.
        adapter.setSelectionListener(new ProgramCallback() {

            @Override
            public void onProgramResult(Program program) {
                long id = program.getId();
                HashSet<Long> idSet = new HashSet<Long>();
                idSet.add(id);
                Iterator<LocalProgram> iterator = adapter.getItems().iterator();
                while (iterator.hasNext()) {
                    LocalProgram localProgram = iterator.next();
                    long programId = localProgram.getId();
                    if (programId == id) {
                        selectedIds.remove(programId);
                        iterator.remove();
                        totalSize -= localProgram.getMainSong().getCurrentfilesize();
                    }
                }
                updateProgramCount(adapter.getCount());
                DownloadService.deletePrograms(getActivity(), idSet);
                if (!paused) adapter.notifyDataSetChanged(); else pendingRefresh = true;
            }

        });

        reload(null);

        return mainView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-applies the bottom space for the delete button when the fragment comes back with
        // manage mode still on.
        if (actionMode != null) {
            programList.setMiniPlayerStubHeight(true, deleteBtnHeight);
        }
        // Flushes any change made while stopped, then clears both flags.
        if (pendingRefresh) adapter.notifyDataSetChanged();
        pendingRefresh = false;
        paused = false;
    }

    @Override
    public void onStop() {
        super.onStop();
        paused = true;
    }

    @Override
    public void onDestroy() {
        // Stops any pending list load before teardown.
        programList.cancelLoad();
        super.onDestroy();
    }

    @Override
    public boolean shouldReload(Bundle args) {
        // Always true, so every reload request fetches again.
        return true;
    }

    @Override
    public void loadData(Bundle args) {
        programList.loadData();
    }

    private ActionMode.Callback actionModeCallback = new ActionMode.Callback() {
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            // Adds the select-all item with id 1, which onActionItemClicked matches, and keeps it
            // shown as an action.
            MenuItemCompat.setShowAsAction(menu.add(0, 1, 0, R.string.selectAll), MenuItemCompat.SHOW_AS_ACTION_ALWAYS);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Returning false reports that the menu was not changed here.
            return false;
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

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // The null check makes the cleanup run once; actionMode is cleared first so the
            // adapter is handed null.
            if (actionMode != null) {
                actionMode = null;
                adapter.setMode(1);
                adapter.setActionMode(actionMode);
                playAllArea.setVisibility(View.VISIBLE);
                deleteButton.setVisibility(View.GONE);
                MiniPlayerBaseActivity activity = (MiniPlayerBaseActivity) getActivity();
                // Either shows the bar that was hidden on entry, or, if it was not visible then,
                // drops the stub space kept for the delete button.
                if (playBarHidden) {
                    // 恢复原来播放控制条的显示
                    activity.setMiniBarVisible(true);
                } else {
                    programList.setMiniPlayerStubVisible(false);
                }
                if (!paused) adapter.notifyDataSetChanged(); else pendingRefresh = true;
            }
        }

    };

    private void updateProgramCount(int count) {
        // Zero hides play-all and shows the no-result message; otherwise both header texts are
        // rewritten and the empty message is reset.
        if (count == 0) {
            playAllArea.setVisibility(View.GONE);
            programList.showEmptyResource(R.string.noResult);
        } else {
            playAllArea.setVisibility(View.VISIBLE);
            playAllText.setText(getString(R.string.programCountFormat, count));
            // Reads totalSize as it stands, so callers adjust it before calling this.
            musicsCountText.setText(getString(R.string.totalSizeFormat, NeteaseMusicUtils.formatFileSize(totalSize, false)));
            programList.resetEmptyToast();
        }
    }

    @Override
    public void onSongPlayed(long songId) {
        // will not implemented
    }

    @Override
    public void onCheckedChange(boolean checked) {
        // will not implemented
    }

    @Override
    public void onItemUpdated(long id, int fileCount, int fileType, int flag) {
        // Only fileType 2 updates are handled, and nothing happens before onCreateView has built
        // the adapter.
        if (adapter != null && fileType == 2) {
            // An id already listed is skipped; e.g. a second update for id 42 after it was
            // inserted adds nothing.
            if (!selectedIds.contains(id)) {
                LocalProgram localProgram = NeteaseMusicApplication.getInstance().getDownloadManager().getProgramById(id);
                if (localProgram != null) {
                    selectedIds.add(id);
                    // A newly finished program goes to the top of the list.
                    adapter.getItems().add(0, localProgram);
                    totalSize += localProgram.getMainSong().getCurrentfilesize();
                    updateProgramCount(adapter.getCount());
                    if (!paused) adapter.notifyDataSetChanged(); else pendingRefresh = true;
                }
            }
        }
    }

    @Override
    public void onIdentifiersSelected(int requestCode, HashSet<Identifier> ids) {
        // Only requestCode -1 is handled, and only once the adapter exists.
        if (adapter == null || requestCode != -1) return;
        HashSet<Long> deletedIds = new HashSet<Long>();
        for (Identifier id : ids) {
            // Only identifiers of type 2 are taken.
            if (id.type == 2) deletedIds.add(id.id);
        }
        // Keeps only ids that are listed; e.g. incoming {5, 9} with listed {5, 7} leaves {5}, and
        // an empty result skips all work.
        deletedIds.retainAll(selectedIds);
        if (deletedIds.size() > 0) {
            Iterator<LocalProgram> iterator = adapter.getItems().iterator();
            while (iterator.hasNext()) {
                LocalProgram localProgram = iterator.next();
                long programId = localProgram.getId();
                if (deletedIds.contains(programId)) {
                    selectedIds.remove(programId);
                    iterator.remove();
                    totalSize -= localProgram.getMainSong().getCurrentfilesize();
                }
            }
            updateProgramCount(adapter.getCount());
            if (!paused) adapter.notifyDataSetChanged(); else pendingRefresh = true;
        }
    }

    @Override
    public void onIndexSelected(int index) {}

    @Override
    public void onPositionChanged(int missedCount) {
        // A positive count shows the banner with that number; zero or less hides it.
        if (missedCount > 0) {
            missingFileBlock.setVisibility(View.VISIBLE);
            missingFileText.setText(getString(R.string.missingSomeFiles, missedCount));
        } else {
            missingFileBlock.setVisibility(View.GONE);
        }
    }

    @Override
    public void onDataRefresh() {
        // Finishing the action mode runs onDestroyActionMode; with no action mode nothing happens.
        if (actionMode != null)
            actionMode.finish();
    }

    public void scrollToTargetProgram() {
        // A missing extra reads as 0, which means no target.
        long targetProgram = getActivity().getIntent().getLongExtra("TARGET_PROGRAM_ID", 0);
        if (targetProgram != 0 && programList != null) {
            // Removed before the search, so later loads do not scroll again even if the program is
            // not found.
            getActivity().getIntent().removeExtra("TARGET_PROGRAM_ID");
            List<LocalProgram> list = adapter.getItems();
            if (list == null){
                return;
            }

            for (int i = 0; i < list.size(); i++) {
                LocalProgram localProgram = list.get(i);
                if (localProgram == null){
                    continue;
                }
                if (localProgram.getId() == targetProgram) {
                    // Header rows come first in list positions, so with one header the fourth
                    // program (i = 3) is position 4, placed QUARTER_SCREEN_WIDTH pixels below the
                    // top.
                    programList.setSelectionFromTop(i + programList.getHeaderViewsCount() , BaseSongListFragment.QUARTER_SCREEN_WIDTH);
                    break;
                }
            }
        }
    }
}
