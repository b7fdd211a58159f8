/*
 * Shows a playlist's songs in the selectable, toolbar-driven manage list, working on the
 * PlayListFragment held by the PlayListActivity host. initData copies the playlist adapter's items
 * into the inherited musicList. Reordering, batch operations, extra play info and deletability are
 * passed on to that PlayListFragment. Moves and deletes are refused when
 * PlayListFragment.checkHighQualityLocked reports the high-quality playlist as locked.
 */
package com.netease.cloudmusic.fragment;

import android.app.Activity;

import com.netease.cloudmusic.activity.BaseActivity;
import com.netease.cloudmusic.activity.PlayListActivity;
import com.netease.cloudmusic.coolpad.R;
import com.netease.cloudmusic.meta.virtual.PlayExtraInfo;

import java.util.Collection;
import java.util.List;

public class PlayListMusicFragment extends SelectableToolbarFragment {

    private PlayListActivity getPlayListActivity() {
        return ((PlayListActivity) getActivity());
    }


    @Override
    public void initData() {
        // Copying happens only when the activity, its ready state, the playlist fragment and its
        // adapter all exist. Otherwise musicList is left unchanged.
        if (getPlayListActivity() != null && getPlayListActivity().isReady() != null && getPlayListFragment() != null && getPlayListFragment().getPlayListAdapter() != null) {
            List itemList = getPlayListFragment().getPlayListAdapter().getItems();
            if (itemList != null) {
                // Items are appended in adapter order to whatever musicList already holds.
                for (int i = 0; i < itemList.size(); i++) {
                    ((List) musicList).add(itemList.get(i));
                }
            }
        }

    }

    public PlayListFragment getPlayListFragment() {
        PlayListActivity activity = getPlayListActivity();
        return activity == null ? null : activity.getPlayListFragment();
    }

    @Override
    public void onDetach() {
        // Tells the host activity the manage list is no longer attached.
        getPlayListActivity().setListAttached(false);
        super.onDetach();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        ((BaseActivity) getActivity()).invalidateOptionsMenu();
    }

    @Override
    public void saveOrder(List<Long> newOrderedList) {
        PlayListFragment playListFragment = getPlayListFragment();
        if (playListFragment != null) {
            // The new order of song ids is applied by the playlist fragment. With no fragment the
            // order is dropped.
            playListFragment.onSortChanged(newOrderedList);
        }
    }

    @Override
    public void executeOperation(List<Long> selectedIds, PlayListFragment.OperationType type, DeleteCallback dialogCallback) {
        PlayListFragment fragment = getPlayListFragment();
        if (fragment != null) {
            fragment.executeOperation(selectedIds, type, dialogCallback);
        }
    }

    /**
     * Returns the playlist fragment's sort type, or 0 when there is no fragment. isDraggable reads
     * this value.
     */
    public int getSelectedCount() {
        PlayListFragment fragment = getPlayListFragment();

        return fragment != null ? fragment.getSortType() : 0;
    }

    @Override
    public boolean canDeleteFileAndItem(Collection<Long> targetItemIds) {
        PlayListFragment fragment = getPlayListFragment();
        // Without a playlist fragment, deleting is reported as not allowed.
        return fragment != null && fragment.hasPlayableMusic(targetItemIds);
    }

    @Override
    public PlayExtraInfo getPlayExtraInfo() {
        return getPlayListActivity().getPlayListFragment() != null && getPlayListActivity().getPlayListFragment().getPlayListAdapter() != null ? getPlayListActivity().getPlayListFragment().getPlayListAdapter().getExtraInfo() : null;
    }

    @Override
    public boolean isDraggable() {
        // Dragging needs an editable playlist, the CREATE_PLAYLIST_MANAGE_MUSIC manage mode, and a
        // getSelectedCount value of -1 or 0.
        return ((PlayListActivity) getActivity()).isPlayListEditable() && manageMode == ManageMode.CREATE_PLAYLIST_MANAGE_MUSIC && (getSelectedCount() == -1 || getSelectedCount() == 0);
    }

    @Override
    public void onListChanged() {
        if (musicList == null || musicList.size() == 0) {
            playListView.showEmptyResource(R.string.playListHasNoMusics);
        }
        updateTitleCount(selectedIds == null ? 0 : selectedIds.size());
    }

    @Override
    public void onMove(int fromPosition, int toPosition) {
        // With no playlist loaded the move is ignored.
        if (getPlayListFragment() == null || getPlayListFragment().getPlayList() == null) {
            return;
        }
        final boolean myHighQualityPlaylist = getPlayListFragment().getPlayList().isMyHighQualityPlaylist();
        // The row moves only if the lock check passes.
        if (!PlayListFragment.checkHighQualityLocked(getActivity(), myHighQualityPlaylist, getPlayListFragment().getPlayListId())) {
            super.onMove(fromPosition, toPosition);
        }
    }

    @Override
    protected boolean checkSelection(int type) {
        // The high-quality lock is checked only for type 0 (delete) while something is already
        // selected. A locked playlist refuses the delete.
        if (selectedIds.size() > 0 && type == 0 && getPlayListFragment() != null){
            final boolean myHighQualityPlaylist = getPlayListFragment().getPlayList().isMyHighQualityPlaylist();
            if (PlayListFragment.checkHighQualityLocked(getActivity(), myHighQualityPlaylist, getPlayListFragment().getPlayListId())){
                return false;
            }
        }
        return super.checkSelection(type);
    }
}
