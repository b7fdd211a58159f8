/*
 * Manage-songs screen fed from ArtistActivity: initData copies the activity's music list into
 * musicList. Saving order and batch operations do nothing here, and dragging and file deletion are
 * off. Play info is taken from the activity.
 */
package com.netease.cloudmusic.fragment;

import android.app.Activity;

import com.netease.cloudmusic.activity.ArtistActivity;
import com.netease.cloudmusic.activity.BaseActivity;
import com.netease.cloudmusic.coolpad.R;
import com.netease.cloudmusic.meta.MusicInfo;
import com.netease.cloudmusic.meta.virtual.PlayExtraInfo;

import java.util.Collection;
import java.util.List;

public class ArtistSongListFragment extends SelectableToolbarFragment {
    private ArtistActivity getArtistActivity(){
        return (ArtistActivity)getActivity();
    }

    @Override
    public void initData() {
        // When detached there is no source list, and musicList is left unchanged.
        if(getArtistActivity()== null)
            return;
        List<MusicInfo> list = getArtistActivity().getMusicList();
        if(list!=null)
            for(int i=0; i<list.size(); i++){
                musicList.add(list.get(i));
            }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        ((BaseActivity)getActivity()).invalidateOptionsMenu();
    }


    @Override
    public void saveOrder(List<Long> newOrder) {
    }

    @Override
    public void executeOperation(List<Long> selectedIds, PlayListFragment.OperationType operationType, BaseManageMusicFragment.DeleteCallback callback) {

    }

    @Override
    public boolean canDeleteFileAndItem(Collection<Long> selectedMusics) {
        return false;
    }

    @Override
    public boolean isDraggable() {
        return false;
    }

    @Override
    public void onListChanged() {
        // An empty list shows the no-songs message; the title count follows the selection size, or
        // 0 when selectedIds is null.
        if((musicList==null||musicList.size()==0))
            playListView.showEmptyResource(R.string.playListHasNoMusics);
        updateTitleCount(selectedIds==null?0:selectedIds.size());
    }

    @Override
    protected boolean checkSelection(int type) {
        // With at least one song selected, type 0 (delete) fails. Every other case is left to the
        // superclass.
        if(selectedIds.size()>0){
            if(type == 0)
                return false;
        }
        return super.checkSelection(type);
    }
    @Override
    public PlayExtraInfo getPlayExtraInfo() {
        // Null when the fragment is not attached to an activity.
        return getArtistActivity()!=null?getArtistActivity().getPlayExtraInfo():null;
    }

}
