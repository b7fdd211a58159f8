/*
 * Abstract fragment that lists songs with checkboxes and runs batch actions on the checked ones
 * through four bottom buttons: play next, add to playlist, delete and batch download. onCreateView
 * builds the views, reads the ManageMode from the arguments and installs a ManagePlaylistAdapter
 * whose callbacks forward to the subclass's onListChanged and onCheckedAllChanged. It then lets
 * the subclass fill musicList through initData. selectedIds is the adapter's own selection set,
 * read by every action handler. Drags reorder musicList and set orderChanged, and onDetach hands
 * the final id order to saveOrder. Deletion snapshots the selection, asks for confirmation, calls
 * the subclass's executeOperation and prunes rows in a DeleteCallback.
 */
package com.netease.cloudmusic.fragment;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.MainThread;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.mobeta.android.dslv.DragSortListView;
import com.netease.cloudmusic.NeteaseMusicApplication;
import com.netease.cloudmusic.PlaybackDialogs;
import com.netease.cloudmusic.adapter.ManagePlaylistAdapter;
import com.netease.cloudmusic.adapter.MusicListAdapter;
import com.netease.cloudmusic.activity.BaseActivity;
import com.netease.cloudmusic.activity.PlayControlActivity;
import com.netease.cloudmusic.coolpad.R;
import com.netease.cloudmusic.meta.MusicInfo;
import com.netease.cloudmusic.meta.virtual.PlayExtraInfo;
import com.netease.cloudmusic.module.download.helper.DownloadHelper;
import com.netease.cloudmusic.service.PlayService;
import com.netease.cloudmusic.theme.core.ThemeUtils;
import com.netease.cloudmusic.theme.ui.CustomThemeTextView;
import com.netease.cloudmusic.ui.dialog.DialogHelper;
import com.netease.cloudmusic.utils.DeviceUtils;
import com.netease.cloudmusic.utils.LogWriter;
import com.netease.cloudmusic.utils.NeteaseMusicUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;

public abstract class BaseManageMusicFragment extends BaseSongListFragment implements View.OnClickListener {
    public static final String TAG = BaseManageMusicFragment.class.getName();
    protected DragSortListView<MusicInfo> playListView;
    protected List<MusicInfo> musicList = new ArrayList<>();
    protected boolean orderChanged = false;
    protected boolean dragEnabled = false;
    protected CustomThemeTextView addToNextPlayButton;
    protected CustomThemeTextView addToPlayListButton;
    protected CustomThemeTextView deleteButton;
    protected CustomThemeTextView batchDownloadButton;
    /**
     * Assigned in onCreateView from the adapter's getSelectedIds, so checking rows in the list
     * changes this set directly.
     */
    protected LinkedHashSet<Long> selectedIds;
    /**
     * Null when the fragment has no arguments; in that case the delete button stays hidden, batch
     * download passes type -1 and onDelete does nothing.
     */
    protected ManageMode manageMode;
    /**
     * Snapshot of selectedIds taken by onDelete before its dialog opens; the delete callback
     * removes rows by this list, not by its own ids argument.
     */
    protected List<Long> selectedIdList;

    @Override
    protected MusicListAdapter getAdapter() {
        return getAdapter3();
    }

    @SuppressWarnings("unchecked")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle s) {
        View localView = inflater.inflate(R.layout.fragment_manage_playlist, container, false);

        initView(localView);
        // The mode is read before the adapter and buttons are set up, because the delete button's
        // visibility and every later action branch on it.
        manageMode = getArguments() != null ? (ManageMode) getArguments().getSerializable("MANAGE_PLAYLIS_TTYPE") : null;
        dragEnabled = isDraggable();
        playListView = (DragSortListView<MusicInfo>) localView.findViewById(R.id.dragSortPlayListList);
        // Pads the end of the list by the height of the bottom action buttons.
        playListView.addBottomPlaceholder(getContext(), NeteaseMusicUtils.getDimensionPixelSize(R.dimen.manageMusicListBottomActionBtnHeight));

        addToNextPlayButton = (CustomThemeTextView) localView.findViewById(R.id.addToNextPlayTextBtn);
        addToPlayListButton = (CustomThemeTextView) localView.findViewById(R.id.addToPlayListTextBtn);
        deleteButton = (CustomThemeTextView) localView.findViewById(R.id.delPlaylistTextBtn);

        // Hidden by default; the mode switch below shows it again only for
        // CREATE_PLAYLIST_MANAGE_MUSIC and PRIVATE_CLOUD_MANAGE_MUSIC.
        deleteButton.setVisibility(View.GONE);

        batchDownloadButton = (CustomThemeTextView) localView.findViewById(R.id.batchDownloadTextBtn);

        setupBottomButtons(addToNextPlayButton, addToPlayListButton, deleteButton, batchDownloadButton);

        addToNextPlayButton.setOnClickListener(this);
        addToPlayListButton.setOnClickListener(this);
        deleteButton.setOnClickListener(this);
        batchDownloadButton.setOnClickListener(this);

        playListView.addEmptyToast();
        playListView.setAdapter(adapter = new ManagePlaylistAdapter(getActivity(), new ManagePlaylistAdapter.ManageListener() {

            @Override
            public void onDataChanged() {
                onListChanged();
            }

            @Override
            public void onSelectAllChanged(boolean allChecked) {
                onCheckedAllChanged(allChecked);
            }
        }, getPlayExtraInfo()));
        // Edit mode on the adapter follows isDraggable, and the drop and scroll handlers are
        // attached only in that case, so non-draggable lists never set orderChanged.
        getAdapter3().setEditMode(dragEnabled);

        if (dragEnabled) {
            playListView.setDropListener(dropListener);
            playListView.setDragScrollProfile(dragScrollProfile);
        }

        // A tap anywhere on a row is forwarded to that row's checkbox image, so the whole row
        // toggles selection; rows without a checkedImage view ignore taps.
        playListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                View checkedImage = v.findViewById(R.id.checkedImage);
                if (checkedImage != null) {
                    checkedImage.performClick();
                }
            }
        });
        playListView.resetEmptyToast();

        if (manageMode != null) {
            switch (manageMode) {
                case SUBCRIBE_PLAYLIST_MANAGE_MUSIC:
                case NORMAL_PLAYLIST_MANAGE_MUSIC:
                    deleteButton.setVisibility(View.GONE);
                    break;
                case CREATE_PLAYLIST_MANAGE_MUSIC:
                case PRIVATE_CLOUD_MANAGE_MUSIC:
                    deleteButton.setVisibility(View.VISIBLE);
                    break;
            }
        } else
            deleteButton.setVisibility(View.GONE);

        // Must run after the adapter exists, since getAdapter3 returns null before adapter is
        // assigned.
        selectedIds = getAdapter3().getSelectedIds();

        // initData fills musicList, and the adapter is loaded with it before getPlayableMusic is
        // called. That call's result then replaces the adapter's contents and musicList through
        // updateMusicList.
        initData();
        getAdapter3().replaceAll(musicList);
        musicList = getPlayableMusic();
        updateMusicList(musicList);

        return localView;
    }

    public abstract void initData();

    protected void initView(View view) {
        applyBackground(view);
    }

    /**
     * Shows musics, whose rows moves and deletes then take out of the adapter's own list, and brings the empty hint
     * and the selection title in line with it.
     */
    protected void updateMusicList(List<MusicInfo> musics) {
        getAdapter3().replaceAll(musics);
        musicList = getAdapter3().getItems();
        onListChanged();
    }

    @Override
    public void loadData(Bundle playRegion) {
    }

    /**
     * Selecting or clearing every row goes through the adapter, which reports back through
     * onSelectAllChanged; nothing happens if the adapter is not a ManagePlaylistAdapter.
     */
    public void setSelectAll(boolean selectAll) {
        LogWriter.logEvent("n11a6");
        if (getAdapter3() != null) {
            getAdapter3().setAllSelected(selectAll);
        }
    }

    private DragSortListView.DropListener dropListener = new DragSortListView.DropListener() {
        public void drop(int from, int to) {
            LogWriter.logEvent("n11a7");
            onMove(from, to);
        }
    };

    private DragSortListView.DragScrollProfile dragScrollProfile = new DragSortListView.DragScrollProfile() {
        // Past 80% of the drag-scroll zone the speed jumps to getListSize() times 1000, for
        // example 50000 for a size of 50, so the list reaches its end at once; below that it grows
        // linearly, so w = 0.5 gives 5.
        public float getSpeed(float w, long t) {
            return w > 0.8f ? getListSize() / 0.001f : 10.0f * w;
        }
    };

    public void onMove(int from, int to) {
        // Once true, orderChanged stays true for the fragment's life, even if a later drag
        // restores the first order; a drop at its own position leaves it unchanged.
        orderChanged = !orderChanged ? from != to : orderChanged;
        if (from != to) {
            // Remove-then-insert moves one row: from 2 to 0 turns [a, b, c] into [c, a, b].
            MusicInfo o = musicList.remove(from);
            musicList.add(to, o);
            notifyAdapterChanged();
        }
    }

    // type: 0 delete, 1 add to playlist, 2 download, 3 play next
    protected boolean checkSelection(int type) {
        if (selectedIds.size() == 0) {
            switch (type) {
                case 0:
                    PlaybackDialogs.showToast(getActivity(), R.string.chooseMusicsToDel);
                    break;
                case 1:
                    PlaybackDialogs.showToast(getActivity(), R.string.chooseMusicsToAdd);
                    break;
                case 2:
                    PlaybackDialogs.showToast(getActivity(), R.string.chooseMusicsToDonwoload);
                    break;
                case 3:
                    PlaybackDialogs.showToast(getActivity(), R.string.chooseMusicsToNextPlay);
                    break;
            }

            return false;
        }
        if (PlaybackDialogs.shouldBlockAction(getActivity())) return false;
        if (!NeteaseMusicUtils.isNetworkAvailable() && type != 0) {
            PlaybackDialogs.showToast(getActivity(), R.string.noNetwork);
            return false;
        } else {
            return true;
        }
    }

    @Override
    public void onClick(View v) {
        // Only three of the buttons log here; the play-next event is logged inside
        // onAddToNextPlay.
        switch (v.getId()) {
            case R.id.addToPlayListTextBtn:
                LogWriter.logEvent("n11a2");
                onAddToPlayList();
                return;
            case R.id.addToNextPlayTextBtn:
                onAddToNextPlay();
                return;
            case R.id.delPlaylistTextBtn:
                LogWriter.logEvent("n11a5");
                onDelete();
                return;
            case R.id.batchDownloadTextBtn:
                LogWriter.logEvent("n11a4");
                onBatchDownload();
                return;
        }
    }

    public void onBatchDownload() {
        if (checkSelection(2)) {
            refreshIfVisible();

            // Collected in musicList order, not in the order the songs were checked.
            ArrayList<MusicInfo> cloudMusics = new ArrayList<>();

            for (MusicInfo musicInfo : musicList) {
                if (selectedIds.contains(musicInfo.getId())) {
                    cloudMusics.add(musicInfo);
                }
            }
            // Subscribed, created and private-cloud modes download with type 1, the normal
            // playlist mode with type 0, and a null mode with -1.
            int type = -1;
            if (manageMode == ManageMode.CREATE_PLAYLIST_MANAGE_MUSIC || manageMode == ManageMode.SUBCRIBE_PLAYLIST_MANAGE_MUSIC
                    || manageMode == ManageMode.PRIVATE_CLOUD_MANAGE_MUSIC) {
                type = 1;
            } else if (manageMode == ManageMode.NORMAL_PLAYLIST_MANAGE_MUSIC) {
                type = 0;
            }
            DownloadHelper.downloadMusicList(getActivity(), cloudMusics, type);
            // Calls the superclass version directly, so the NORMAL_PLAYLIST_MANAGE_MUSIC filter in
            // this class's downloadMusic override does not apply here.
            super.downloadMusic(cloudMusics);
        }

    }

    public void onAddToPlayList() {
        if (checkSelection(1)) {
            ArrayList<MusicInfo> cloudMusics = new ArrayList<>();
            // isAll stays true only when every row in musicList is checked, and it picks the hint
            // text passed to addToPlaylist.
            boolean isAll = true;
            for (MusicInfo musicInfo : musicList) {
                if (selectedIds.contains(musicInfo.getId())) {
                    cloudMusics.add(musicInfo);
                } else isAll = false;
            }
            addToPlaylist(getSelectionHint(isAll), cloudMusics);
        }
    }

    public void onAddToNextPlay() {
        LogWriter.logEvent("n11a1");
        // The player-type check comes first and shows its own toast, so a blocked player never
        // reaches the selection and network checks.
        if (!isAddToPlayBlocked()) {
            if (checkSelection(3)) {
                ArrayList<MusicInfo> cloudMusics = new ArrayList<>();
                for (MusicInfo musicInfo : musicList) {
                    if (selectedIds.contains(musicInfo.getId())) {
                        cloudMusics.add(musicInfo);
                    }
                }
                // Songs are passed in list order with this fragment's PlayExtraInfo and adapter;
                // the final true is forwarded unchanged.
                PlayControlActivity.addMusicListToPlayer(getActivity(), cloudMusics, getPlayExtraInfo(), adapter, true);
            }
        }
    }

    /**
     * Subclasses override this to give a hint for whole-list or partial selections; the default is
     * an empty string.
     */
    protected String getSelectionHint(boolean isAll) {
        return "";
    }

    /**
     * Returns null unless adapter is a ManagePlaylistAdapter; onCreateView always installs one, so
     * callers after that point get a non-null value.
     */
    protected ManagePlaylistAdapter getAdapter3() {
        if (adapter != null && adapter instanceof ManagePlaylistAdapter)
            return (ManagePlaylistAdapter) adapter;
        else
            return null;
    }

    @Override
    public void downloadMusic(List<MusicInfo> musicInfos) {
        if (manageMode == ManageMode.NORMAL_PLAYLIST_MANAGE_MUSIC) {
            super.downloadMusic(musicInfos);
        }
    }

    @SuppressWarnings("unchecked")
    public void onDelete() {
        if (!checkSelection(0)) return;

        final DeleteCallback callback = new DeleteCallback() {
            @Override
            public void onDeleted(Collection<Long> ids, boolean allSuccess) {
                // The result may arrive after the fragment has left its activity, so stale
                // callbacks return before touching views or showing toasts.
                if ((getActivity() == null) || getActivity().isFinishing() || !isAdded()) {
                    return;
                }
                if (allSuccess) {
                    for (Iterator<MusicInfo> iterator = musicList.iterator(); iterator.hasNext(); ) {
                        MusicInfo musicInfo = iterator.next();
                        long mid = musicInfo.getId();
                        if (selectedIdList.contains(mid)) {
                            selectedIds.remove(mid);
                            iterator.remove();
                        }
                    }
                    getAdapter3().clearSelection();
                    refreshIfVisible();
                } else {
                    PlaybackDialogs.showToast(getActivity(), R.string.editMusicsFail);
                }
            }
        };

        // Copying the LinkedHashSet keeps the order in which the songs were checked.
        selectedIdList = new ArrayList<>();
        for (Long id : selectedIds) {
            selectedIdList.add(id);
        }
        // Only created-playlist and private-cloud modes can delete, matching where the delete
        // button is shown; other modes return silently here.
        if (manageMode == ManageMode.CREATE_PLAYLIST_MANAGE_MUSIC || manageMode == ManageMode.PRIVATE_CLOUD_MANAGE_MUSIC) {
            // When the subclass allows removing files as well, the confirmation carries a
            // checkbox: checked deletes files and items, unchecked deletes items only. Otherwise a
            // plain prompt always deletes items only, with private-cloud wording in that mode.
            if (canDeleteFileAndItem(selectedIdList)) {
                DialogHelper.showDeleteConfirm(getActivity(), R.string.makeSureToDeleteMusicFromList, R.string.deleteDownloadFileSameTime, new DialogHelper.CheckCallback() {
                    @Override
                    public void onChecked(boolean isChecked) {
                        executeOperation(selectedIdList, isChecked ? PlayListFragment.OperationType.OP_DEL_FILE_AND_ITEM : PlayListFragment.OperationType.OP_DEL_ITEM_ONLY, callback);
                    }
                });
            } else {
                DialogHelper.showMessageDialog(getActivity(), manageMode == ManageMode.PRIVATE_CLOUD_MANAGE_MUSIC ? R.string.delPrivateCloudMusicConfirm1 : R.string.deleteMusicFromPlaylistPrompt, R.string.delete, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        executeOperation(selectedIdList, PlayListFragment.OperationType.OP_DEL_ITEM_ONLY, callback);
                    }
                });
            }
        }
    }

    /**
     * Receives the snapshot list, the chosen operation and the callback whose onDeleted prunes the
     * rows and clears the selection.
     */
    public abstract void executeOperation(List<Long> selectedIdList, PlayListFragment.OperationType operation, final DeleteCallback callback);

    public abstract boolean canDeleteFileAndItem(Collection<Long> selectedId);

    /**
     * Called from onDetach with every song id in the current list order.
     */
    public abstract void saveOrder(List<Long> idList);

    public abstract void onCheckedAllChanged(boolean isAll);

    public abstract PlayExtraInfo getPlayExtraInfo();

    public abstract boolean isDraggable();

    public abstract void onListChanged();

    /**
     * Read from the arguments in onCreateView; it decides delete visibility, the download type,
     * which deletes are offered and whether downloadMusic acts.
     */
    public enum ManageMode {
        CREATE_PLAYLIST_MANAGE_MUSIC, SUBCRIBE_PLAYLIST_MANAGE_MUSIC, NORMAL_PLAYLIST_MANAGE_MUSIC, PRIVATE_CLOUD_MANAGE_MUSIC
    }

    public interface DeleteCallback {
        public void onDeleted(Collection<Long> ids, boolean allSuccess);
    }


    @Override
    public boolean isTabPage() {
        return true;
    }

    /**
     * The order is saved only when dragging was enabled and at least one drop moved a row; the ids
     * follow musicList's order at detach time.
     */
    public void onDetach() {
        super.onDetach();
        LogWriter.logEvent("n11a8");
        ((BaseActivity) getActivity()).invalidateOptionsMenu();
        if (dragEnabled) {
            if (orderChanged) {
                List<Long> musicIdList = new ArrayList<>();
                for (MusicInfo music : musicList) {
                    musicIdList.add(music.getId());
                }
                saveOrder(musicIdList);
            }
        }
    }

    /**
     * Same as applyBottomButtonTheme with no cloud-download button.
     */
    public static void setupBottomButtons(final CustomThemeTextView addToNextPlayButton, CustomThemeTextView addToPlayListButton, CustomThemeTextView deleteButton, CustomThemeTextView batchDownloadButton) {
        applyBottomButtonTheme(addToNextPlayButton, addToPlayListButton, deleteButton, batchDownloadButton, null);
    }

    /**
     * Every non-null button gets the night or day bottom-button background. When
     * PlayService.canAddToNextPlay() returns false, the play-next button also gets its icon tinted
     * normalC10 (day theme only) and its text colored normalC10.
     */
    public static void applyBottomButtonTheme(final CustomThemeTextView addToNextPlayButton, CustomThemeTextView addToPlayListButton, CustomThemeTextView deleteButton, CustomThemeTextView batchDownloadButton, CustomThemeTextView downloadCloudMusicButton) {
        int drawable = NeteaseMusicApplication.getInstance().getThemeConfig().isNightTheme() ? R.drawable.bottom_action_button_night_drawable : R.drawable.bottom_action_button_drawable;
        if (addToNextPlayButton != null) {
            if (!PlayService.canAddToNextPlay()) {
                Drawable icon = NeteaseMusicApplication.getInstance().getResources().getDrawable(R.drawable.btmlay_icn_next);
                if (!NeteaseMusicApplication.getInstance().getThemeConfig().isNightTheme()) {
                    ThemeUtils.tintDrawable(icon, NeteaseMusicApplication.getInstance().getResources().getColor(R.color.normalC10));
                }
                addToNextPlayButton.setCompoundDrawablesWithIntrinsicBounds(null, icon, null, null);
                addToNextPlayButton.setTextColorOriginal(NeteaseMusicApplication.getInstance().getResources().getColor(R.color.normalC10));
            }
            DeviceUtils.setBackgroundDrawable(addToNextPlayButton, drawable);
        }
        if (addToPlayListButton != null) DeviceUtils.setBackgroundDrawable(addToPlayListButton, drawable);
        if (deleteButton != null) DeviceUtils.setBackgroundDrawable(deleteButton, drawable);
        if (batchDownloadButton != null) DeviceUtils.setBackgroundDrawable(batchDownloadButton, drawable);
        if (downloadCloudMusicButton != null) DeviceUtils.setBackgroundDrawable(downloadCloudMusicButton, drawable);
    }

    // Play types 3 and 2 accept added songs; 1 is a DJ program, 6 and 7 are FM.
    @MainThread
    public static boolean isAddToPlayBlocked() {
        int playerType = PlayService.getPlayerType();
        // Any player type other than these and 1, 6 or 7 also blocks, but without a toast.
        if (playerType == 3 || playerType == 2) {
            return false;
        } else {
            if (playerType == 1) {
                PlaybackDialogs.showToast(R.string.addPlayDJHint);
            } else if (playerType == 6 || playerType == 7) {
                PlaybackDialogs.showToast(R.string.addPlayFMHint);
            }
            return true;
        }
    }
}
