/*
 * Album selection list that copies the tracks of the host activity's album fragment into the
 * inherited musicList and takes its play info from that fragment. Reordering and operations do
 * nothing, and file deletion is refused. getAlbumFragment is the shared lookup: it returns null
 * when no activity is attached, and initData, checkSelection and getPlayExtraInfo each check for
 * null before using it.
 */
package com.netease.cloudmusic.fragment;

import android.app.Activity;

import com.netease.cloudmusic.activity.AlbumActivity;
import com.netease.cloudmusic.activity.BaseActivity;
import com.netease.cloudmusic.coolpad.R;
import com.netease.cloudmusic.meta.virtual.PlayExtraInfo;

import java.util.Collection;
import java.util.List;

public class AlbumPlayListFragment extends SelectableToolbarFragment {
    private AlbumActivity getAlbumActivity() {
        return ((AlbumActivity) getActivity());
    }

    @Override
    public void initData() {
        // Both lookups go through getActivity(), so before attach or after detach nothing is
        // copied. Tracks are appended in the album fragment's order.
        if (getAlbumActivity() != null && getAlbumFragment() != null) {
            List pMusicList = getAlbumFragment().getMusicList();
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
    protected boolean checkSelection(int type) {
        // Once anything is selected, type 0 (delete) is refused while an album fragment exists.
        // Otherwise the base rule decides.
        if (selectedIds.size() > 0 && type == 0 && getAlbumFragment() != null) {
            return false;
        }
        return super.checkSelection(type);
    }

    @Override
    public void onListChanged() {
        // A null or empty list shows the no-music placeholder. The title count is updated in every
        // case, using 0 when selectedIds is null.
        if (musicList == null || musicList.size() == 0) {
            playListView.showEmptyResource(R.string.playListHasNoMusics);
        }
        updateTitleCount(selectedIds == null ? 0 : selectedIds.size());
    }

    @Override
    public PlayExtraInfo getPlayExtraInfo() {
        // The album fragment's play info is used only once its song list adapter exists; otherwise
        // null is returned.
        if (getAlbumFragment() != null && getAlbumFragment().getSongListAdapter() != null) {
            return getAlbumFragment().getPlayExtraInfo();
        }
        return null;
    }

    @Override
    public void saveOrder(List<Long> updateOrderList) {

    }

    @Override
    public void executeOperation(List<Long> selectedIds, final PlayListFragment.OperationType opType, BaseManageMusicFragment.DeleteCallback deleteCallback) {

    }

    @Override
    public boolean canDeleteFileAndItem(Collection<Long> delectIds) {
        return false;
    }

    public AlbumFragment getAlbumFragment() {
        AlbumActivity albumActivity = getAlbumActivity();
        // Null when the fragment is not attached, which callers rely on instead of catching
        // errors.
        if (albumActivity == null) return null;
        return albumActivity.getAlbumFragment();
    }

    @Override
    public void onAttach(Activity activity) {
        // The menu of the host is rebuilt after attach; the cast requires the host to be a
        // BaseActivity.
        super.onAttach(activity);
        ((BaseActivity) getActivity()).invalidateOptionsMenu();
    }
}
