/*
 * Runs a song list in which rows are picked with checkboxes rather than tapped to play. The picked
 * song ids live in selectedIds, and each row's checkbox is drawn from that set on every bind. A
 * checkbox click edits the set and then tells the ManageListener (whether everything is selected,
 * and that data changed) and the SelectionListener. setAllSelected fills or empties the set and
 * then calls notifyDataSetChanged. That method is overridden so that every refresh also fires
 * onDataChanged.
 */
package com.netease.cloudmusic.adapter;

import android.content.Context;
import android.graphics.drawable.Animatable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;

import com.netease.cloudmusic.activity.MyPrivateCloudActivity;
import com.netease.cloudmusic.activity.PlayListActivity;
import com.netease.cloudmusic.coolpad.R;
import com.netease.cloudmusic.meta.MusicInfo;
import com.netease.cloudmusic.meta.virtual.LocalMusicInfo;
import com.netease.cloudmusic.meta.virtual.PlayExtraInfo;
import com.netease.cloudmusic.utils.NeteaseMusicUtils;

import java.util.LinkedHashSet;

public class ManagePlaylistAdapter extends MusicListAdapter<MusicInfo> {

    /**
     * Only the drag handle reads this, during bind, so the caller must refresh the list for the
     * change to show.
     */
    public void setEditMode(boolean editMode) {
        this.editMode = editMode;
    }

    public ManagePlaylistAdapter(Context context,ManageListener manageListener){
        super(context);
        this.manageListener=manageListener;
    }

    /**
     * Returns the live set, not a copy, so changes made by the caller show up in the checkboxes at
     * the next bind.
     */
    public LinkedHashSet<Long> getSelectedIds() {
        return selectedIds;
    }

    public ManagePlaylistAdapter(Context context, ManageListener selectListener, PlayExtraInfo info) {
        this(context,selectListener);
        this.extraInfo = info;
    }

    public void setSelectionListener(ManagePlaylistAdapter.SelectionListener selectionListener) {
        this.selectionListener = selectionListener;
    }

    /**
     * Returns null whatever info the three-argument constructor stored, so the parent's
     * applyMusicSource and playback calls get null from here.
     */
    @Override
    public PlayExtraInfo getExtraInfo(){
        return null;
    }

    private boolean editMode;

    private int displayMode = 1;

    SelectionListener selectionListener;

    ManageListener manageListener;

    /**
     * Holds song ids in the order they were picked; picking an id already present leaves the set
     * unchanged.
     */
    private LinkedHashSet<Long> selectedIds = new LinkedHashSet<>();

    private class ManageItemHolder extends MusicListAdapter<MusicInfo>.MusicItemHolder {

        CheckBox checkBox;
        ImageView dragHandle;

        public ManageItemHolder(View view) {
            super(view);
            checkBox = (CheckBox) view.findViewById(R.id.checkedImage);
            dragHandle = (ImageView) view.findViewById(R.id.drag_handle);
            view.findViewById(R.id.songNameAndInfoArea).setPadding(0,0, NeteaseMusicUtils.dpToPx(54), 0);
        }

        /**
         * Unlike the parent bind, this skips bindActionButton and bindClickListener, so tapping a
         * row does not start playback.
         */
        @Override
        public void bind(final MusicInfo data, int position) {

            bindSingerInfo(data);
            bindSongName(data);

            bindStatIcon(data);
            bindMvIcon(data);

            // Removes any checked-change listener before the setChecked calls, so that updating a
            // recycled row cannot trigger a stale callback.
            checkBox.setOnCheckedChangeListener(null);
            if (selectedIds.contains(data.getId())) {
                checkBox.setChecked(true);
            } else {
                checkBox.setChecked(false);
            }

            dragHandle.setVisibility(editMode ? View.VISIBLE : View.GONE);

            // A click listener, unlike a checked-change listener, only sees user taps, because the
            // checkbox has already toggled when onClick runs and isChecked gives the new state.
            checkBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    CheckBox checker = (CheckBox) view;
                    if (checker.isChecked()) {
                        selectedIds.add(data.getId());
                        // Select-all is reported only when the set size reaches getCount; for
                        // example, with 5 rows, checking the fifth distinct id reports true. Rows
                        // that share an id count once.
                        if (selectedIds.size() == getCount() && manageListener != null) {
                            manageListener.onSelectAllChanged(true);
                        }
                        if (selectionListener != null) {
                            selectionListener.onSelectionChanged(true);
                        }
                    } else {
                        selectedIds.remove(data.getId());
                        // Any uncheck reports select-all as false, whether or not everything was
                        // selected before.
                        if (manageListener != null) {
                            manageListener.onSelectAllChanged(false);
                        }
                        if (selectionListener != null) {
                            selectionListener.onSelectionChanged(false);
                        }
                    }
                    if (manageListener != null) {
                        manageListener.onDataChanged();
                    }

                }
            });

            bindTextColors(data);
        }

        @Override
        public void bindStatIcon(MusicInfo data) {
            // Local songs ignore musicStates; a matched id above 0 gives the downloaded icon in
            // the available color, otherwise the mobile icon in the unavailable color.
            if (data instanceof LocalMusicInfo) {
                statIcon.setVisibility(View.VISIBLE);
                // A recycled row may still carry the spinner started for state 4 in the parent, so
                // it is stopped first.
                if (statIcon.getDrawable() instanceof Animatable) {
                    ((Animatable) statIcon.getDrawable()).stop();
                }

                LocalMusicInfo localInfo = (LocalMusicInfo) data;
                statIcon.setNightSpecialForegroundColor(localInfo.getMatchedMusicId() > 0 ? availableColor : unavailableColor);
                statIcon.setImageResource(localInfo.getMatchedMusicId() > 0 ? R.drawable.list_icn_dld_ok : R.drawable.list_icn_mobile);
            } else {
                super.bindStatIcon(data);
            }
        }

        @Override
        public void bindMvIcon(final MusicInfo data) {
            // The MV icon only shows here and is never clickable.
            mvIcon.setClickable(false);
            mvIcon.setVisibility(data.isHasMV() ? View.VISIBLE : View.GONE);
            // For local songs, real SQ takes precedence over HQ; other songs go through the shared
            // updateSqIcon.
            if (data instanceof LocalMusicInfo) {
                LocalMusicInfo localData = (LocalMusicInfo) data;
                if (localData.isRealSQ()) {
                    songIcon.setVisibility(View.VISIBLE);
                    songIcon.setImageResource(R.drawable.list_icn_sq_sml);
                } else if (localData.isHQ()) {
                    songIcon.setVisibility(View.VISIBLE);
                    songIcon.setImageResource(R.drawable.list_icn_hq_sml);
                } else {
                    songIcon.setVisibility(View.GONE);
                }
            } else {
                updateSqIcon(context, data, songIcon);
            }
        }
    }

    /**
     * When selecting, ids are added to the set without clearing it first, and null items are
     * skipped; the set ignores duplicates. onSelectAllChanged is not fired from here; only
     * onDataChanged fires, via the override below.
     */
    public void setAllSelected(boolean select) {
        if (!select) {
            selectedIds.clear();
        } else {
            for (MusicInfo localMusicInfo : getItems()) {
                if (localMusicInfo != null){
                    selectedIds.add(localMusicInfo.getId());
                }
            }
        }
        this.notifyDataSetChanged();
    }

    @Override
    public MusicListAdapter<MusicInfo>.MusicItemHolder createViewHolder(View view) {
        return new ManageItemHolder(view);
    }

    public interface SelectionListener {
        public void onSelectionChanged(boolean isSelected);
    }

    /**
     * Empties the set without refreshing the rows and resets select-all directly on one of the two
     * known host activities; any other context just gets the cleared set.
     */
    public void clearSelection() {
        selectedIds.clear();
        if (context instanceof PlayListActivity) {
        	((PlayListActivity)context).getEditController().updateSelectAll(false);
        } else if (context instanceof MyPrivateCloudActivity) {
        	((MyPrivateCloudActivity)context).updateSelectAll(false);
        }
        
    }

    /**
     * Every refresh, including the one in setAllSelected, is followed by onDataChanged.
     */
    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();

        if (manageListener != null) {
            manageListener.onDataChanged();
        }
    }

    public interface ManageListener {
        public void onDataChanged();

        public void onSelectAllChanged(boolean selected);
    }

    /**
     * The parent's getItemView inflates this layout and creates a ManageItemHolder through
     * createViewHolder.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return getItemView(position, convertView, parent, R.layout.manage_playlist_music_item);
    }
}
