/*
 * Shows the user's playlists as rows with a checkbox for multi-selection. The selection is a set
 * of playlist ids that is shared by toggleSelectAll, the per-row click listeners and callers of
 * getSelectedIds. Every change to the selection refreshes the optional ActionMode: its title shows
 * the selected count, and its first menu item switches between select-all and deselect-all.
 * getView reuses rows through a holder stored in the view tag, and bind redraws each row from its
 * entry and from the selection.
 */
package com.netease.cloudmusic.adapter;

import android.content.Context;
import android.support.v7.view.ActionMode;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.netease.cloudmusic.coolpad.R;
import com.netease.cloudmusic.meta.virtual.MyMusicEntry;
import com.netease.cloudmusic.ui.PlaylistDraweeView;

import java.util.HashSet;
import java.util.List;

public class MyPlaylistAdapter extends BaseListAdapter<MyMusicEntry> {
    /**
     * Holds entry ids rather than positions, so a selection still refers to the same playlists if
     * rows move.
     */
    private HashSet<Long> selectedIds = new HashSet<>();
    /**
     * True after select-all or after the last unchecked row is checked, and false after any
     * uncheck. It decides the label on the ActionMode's first menu item.
     */
    private boolean allSelected;
    private ActionMode actionMode;
    private int focusPosition = -1;


    public MyPlaylistAdapter(Context context) {
        super(context);
    }

    public void setActionMode(ActionMode actionMode) {
        this.actionMode = actionMode;
    }

    public void toggleSelectAll() {
        allSelected = allSelected ? false : true;
        applySelection(allSelected);
        updateActionMode();
    }

    private void updateActionMode() {
        if (actionMode != null) {
            // Requires a non-null context, which the only constructor here provides.
            actionMode.setTitle(context.getString(R.string.alreadySelectedCount, selectedIds.size()));
            actionMode.getMenu().getItem(0).setTitle(allSelected ? R.string.deselectAll : R.string.selectAll);
        }
    }

    public void setFocusPosition(int position) {
        focusPosition = position;
    }

    /**
     * Linear scan that returns the first entry with that id, or null when none matches.
     */
    public MyMusicEntry findEntryById(long id) {
        List<MyMusicEntry> items = getItems();
        for (MyMusicEntry entry : items) {
            if (entry.getId() == id) {
                return entry;
            }
        }
        return null;
    }

    /**
     * Selecting adds the id of every non-null entry; deselecting empties the set.
     * notifyDataSetChanged makes each visible checkbox re-read the set in bind.
     */
    private void applySelection(boolean select) {
        if (!select) {
            selectedIds.clear();
        } else {
            for (MyMusicEntry myMusicEntry : getItems()) {
                if (myMusicEntry != null) {
                    selectedIds.add(myMusicEntry.getId());
                }
            }
        }
        notifyDataSetChanged();
    }

    /**
     * Returns the adapter's own set, so changes made by the caller also change what rows show as
     * checked.
     */
    public HashSet<Long> getSelectedIds() {
        return selectedIds;
    }

    @Override
    public long getItemId(int position) {
        // The id is the row position, not the playlist id.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        PlaylistViewHolder holder = null;
        if (convertView != null && convertView.getTag() != null) {
            holder = (PlaylistViewHolder) convertView.getTag();
        } else {
            // Inflating against parent without attaching lets the row take layout params from the
            // list.
            convertView = LayoutInflater.from(context).inflate(R.layout.my_playlist_item, parent, false);
            holder = new PlaylistViewHolder(convertView);
            convertView.setTag(holder);

        }
        // getItem returns null past the end, and bind then leaves the row untouched.
        holder.bind(getItem(position));
        return convertView;
    }

    public class PlaylistViewHolder {
        public CheckBox checkBox;
        PlaylistDraweeView cover;
        TextView nameView;
        TextView infoView;
        ImageView downloadIcon;
        public ImageView dragHandle;

        public PlaylistViewHolder(View v) {
            checkBox = (CheckBox) v.findViewById(R.id.checkBox);
            cover = (PlaylistDraweeView) v.findViewById(R.id.cover);
            nameView = (TextView) v.findViewById(R.id.name);
            infoView = (TextView) v.findViewById(R.id.info);
            downloadIcon = (ImageView) v.findViewById(R.id.icon);
            dragHandle = (ImageView) v.findViewById(R.id.drag_handle);
        }

        public void bind(MyMusicEntry entry) {
            if (entry != null) {
                cover.setCoverPrivacyAndQuality(entry.getCoverUrl(), entry.getPrivacy(), entry.isHighQuality());
                nameView.setText(entry.getName());
                final int type = entry.getType();
                final int downloadState = entry.getDownloadState();
                // 70 marks a partially downloaded playlist
                if (downloadState == MyMusicEntry.DOWNLOAD_STATE_NONE) {
                    downloadIcon.setVisibility(View.GONE);
                } else {
                    // A partly downloaded playlist gets the half icon; any other state besides
                    // none gets the complete icon.
                    if (downloadState == MyMusicEntry.DOWNLOAD_STATE_PART) {
                        downloadIcon.setImageResource(R.drawable.list_icn_dld_half);
                        downloadIcon.setVisibility(View.VISIBLE);
                    } else {
                        downloadIcon.setImageResource(R.drawable.list_icn_dld_ok);
                        downloadIcon.setVisibility(View.VISIBLE);
                    }
                }
                // The info line is the song count, plus the creator's nickname for type 4, plus
                // the downloaded count for state 70 when the playlist has songs.
                String info = context.getString(R.string.musicNum, entry.getMusicCount());
                if (type == 4) {
                    // For type 4 this needs getCreateUser to be non-null, or getNickname throws.
                    info += context.getString(R.string.playlistCreator, entry.getCreateUser().getNickname());
                }
                if (downloadState == 70 && entry.getMusicCount() != 0) {
                    info += context.getString(R.string.downloadCompleteNum, entry.getProgress());
                }
                infoView.setText(info);

                final long id = entry.getId();
                // Both branches are needed because a recycled row may still show the previous
                // entry's check state.
                if (selectedIds.contains(id)) {
                    checkBox.setChecked(true);
                } else {
                    checkBox.setChecked(false);
                }

                // A new listener is set on each bind, so it always captures the id of the entry
                // now shown in this row. The checkbox has already toggled when onClick runs, so
                // isChecked gives the new state.
                checkBox.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (((CheckBox) v).isChecked()) {
                            selectedIds.add(id);
                            // Example: with 5 rows and 4 ids selected, checking the fifth row
                            // makes the set size 5, equal to getCount. allSelected then becomes
                            // true and the menu item offers deselect-all.
                            if (selectedIds.size() == getCount()) {
                                allSelected = true;
                            }
                            updateActionMode();

                        } else {
                            // Unchecking any single row drops the select-all state, even if it was
                            // set by toggleSelectAll.
                            selectedIds.remove(id);
                            allSelected = false;
                            updateActionMode();
                        }
                    }
                });
            }
        }
    }
}
