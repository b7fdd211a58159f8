/*
 * Manage-music list for a page of NewMusicAndAlbumActivity. It copies the items of the
 * NewMusicFragment's adapter into musicList and reports the selection count and check-all state
 * back to that activity. Reordering and operations do nothing, and file deletion is refused. Play
 * info is built each time with id 0, a localized source label and type 14.
 */
package com.netease.cloudmusic.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.netease.cloudmusic.activity.NewMusicAndAlbumActivity;
import com.netease.cloudmusic.coolpad.R;
import com.netease.cloudmusic.meta.virtual.PlayExtraInfo;

import java.util.Collection;
import java.util.List;

public class DayMusicRecommendFragment extends BaseManageMusicFragment {

    private NewMusicAndAlbumActivity getNewMusicActivity() {
        return ((NewMusicAndAlbumActivity) getActivity());
    }

    private NewMusicFragment getMusicListFragment() {
        // This throws if no activity is attached, which is why initData tests
        // getNewMusicActivity() before calling it.
        return getNewMusicActivity().getNewMusicFragment();
    }

    @Override
    public void initData() {
        // The adapter must exist as well as the fragment, because its items are the source list.
        if (getNewMusicActivity() != null && getMusicListFragment() != null && getMusicListFragment().getMusicAdapter() != null) {
            List pMusicList = getMusicListFragment().getMusicAdapter().getItems();
            if (pMusicList != null) {
                for (int i = 0; i < pMusicList.size(); i++) {
                    ((List) musicList).add(pMusicList.get(i));
                }
            }
        }
    }

    @Override
    public boolean isDraggable() {
        return false;
    }

    @Override
    public void saveOrder(List<Long> list) {

    }

    @Override
    public boolean canDeleteFileAndItem(Collection<Long> delectIds) {
        return false;
    }

    @Override
    public void executeOperation(final List<Long> selectedIds, final PlayListFragment.OperationType opType, final DeleteCallback deleteCallback) {

    }

    @Override
    public void onListChanged() {
        // The early return matters because updateSelectedCount below dereferences the activity.
        if (isActivityGone()) {
            return;
        }
        // A null or empty list shows the no-music placeholder. The activity's count is then
        // updated, with 0 when selectedIds is null.
        if (musicList == null || musicList.size() == 0) {
            playListView.showEmptyResource(R.string.playListHasNoMusics);
        }
        getNewMusicActivity().updateSelectedCount(selectedIds == null ? 0 : selectedIds.size());
    }

    @Override
    public void onCheckedAllChanged(boolean isCheckedAll) {
        // This mirrors the check-all state onto the activity's control. It has no null guard, so
        // it needs an attached activity.
        getNewMusicActivity().setCheckedAll(isCheckedAll);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public PlayExtraInfo getPlayExtraInfo() {
        // getActivity() must be non-null here for the label lookup.
        return new PlayExtraInfo(0L, getActivity().getString(R.string.playSourceDayMusicRecommend), 14);
    }

}
