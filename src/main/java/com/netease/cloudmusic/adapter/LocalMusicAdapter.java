/*
 * Lists locally stored songs on top of MusicListAdapter, and switches each row between a
 * play-on-tap view and a checkbox view for multi-select. The selection lives in selectedIds, a set
 * of song ids, alongside the allSelected flag. Row checkboxes, toggleSelectAll and clearSelection
 * all edit that state, and updateActionTitle copies the set's size and the flag into the
 * ActionMode that setActionMode supplied. Rows read displayMode only while they bind, so after
 * setDisplayMode the list must be refreshed before any row changes. Section lookup scans the rows
 * for the first one whose category starts with the requested character.
 */
package com.netease.cloudmusic.adapter;

import android.content.Context;
import android.support.v7.view.ActionMode;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.SectionIndexer;

import com.netease.cloudmusic.activity.PlayerActivityBase;
import com.netease.cloudmusic.coolpad.R;
import com.netease.cloudmusic.meta.MusicInfo;
import com.netease.cloudmusic.meta.virtual.LocalMusicInfo;
import com.netease.cloudmusic.meta.virtual.PlayExtraInfo;
import com.netease.cloudmusic.utils.NeteaseMusicUtils;
import com.netease.cloudmusic.utils.StringUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

public class LocalMusicAdapter extends MusicListAdapter<LocalMusicInfo> implements SectionIndexer {
    /**
     * sortMode is only stored and returned here; nothing in this class reads it to order the rows.
     */
    private int sortMode = 1;
    // 1: normal list, 2: multi-select mode
    private int displayMode = 1;
    /**
     * Keyed by song id rather than position, so a song stays selected even if rows move;
     * getSelectedIds hands out this live set, not a copy.
     */
    private Set<Long> selectedIds = new HashSet<Long>();
    private boolean allSelected;

    private ActionMode actionMode;


    public LocalMusicAdapter(Context context) {
        super(context);
        adapterType = 10;
        // The same two values are passed again in getExtraInfo, so the two places must change
        // together.
        setListPosition(-3L, 11);
    }

    public void setActionMode(ActionMode actionMode) {
        this.actionMode = actionMode;
    }

    /**
     * Flips allSelected and applies it. Turning it on adds the id of every non-null item, and
     * turning it off empties the set; the title and menu label are then refreshed to match.
     */
    public void toggleSelectAll() {
        if (allSelected) {
            allSelected = false;
        } else {
            allSelected = true;
        }
        selectAll(allSelected);
        updateActionTitle();
    }

    /**
     * Does nothing until setActionMode has supplied a mode. Otherwise it shows the selected count,
     * e.g. 3 after three checks, and relabels the first menu item as deselect-all or select-all
     * from allSelected.
     */
    private void updateActionTitle() {
        if (actionMode != null) {
            actionMode.setTitle(context.getString(R.string.alreadySelectedCount, selectedIds.size()));
            actionMode.getMenu().getItem(0).setTitle(allSelected ? R.string.deselectAll : R.string.selectAll);
        }
    }

    @Override
    public boolean isLocalAvailable(MusicInfo item) {
        // Every item counts as locally available, whatever its data.
        return true;
    }

    /**
     * Ids are added to what is already there, and duplicates collapse in the set;
     * notifyDataSetChanged rebinds the visible rows so their checkboxes follow the new set.
     */
    private void selectAll(boolean select) {
        if (!select) {
            selectedIds.clear();
        } else {
            for (MusicInfo mv : getItems()) {
                if (mv != null) {
                    selectedIds.add(mv.getId());
                }
            }
        }
        notifyDataSetChanged();
    }

    @Override
    public PlayExtraInfo getExtraInfo() {
        return new PlayExtraInfo(-3L, context.getString(R.string.playSourceDownload),
                11);
    }

    public void setDisplayMode(int displayMode) {
        this.displayMode = displayMode;
    }

    public int getSortMode() {
        return sortMode;
    }

    public void setSortMode(int sortMode) {
        this.sortMode = sortMode;
    }

    public Set<Long> getSelectedIds() {
        return selectedIds;
    }

    /**
     * Resets the flag and the set without notifying the list or updating the action title, so the
     * caller must refresh any rows that are showing.
     */
    public void clearSelection() {
        allSelected = false;
        selectedIds.clear();
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public MusicItemHolder createViewHolder(View convertView) {
        return new MusicViewHolder(convertView);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return super.getItemView(position, convertView, parent, R.layout.downloaded_music_item);
    }

    @Override
    public Object[] getSections() {
        return null;
    }

    @Override
    public int getPositionForSection(int section) {
        for (int j = 0; j < items.size(); j++) {
            // Compares the first character of the category with the section number as a char code,
            // e.g. section 66 matches a category that starts with 'B'. The first match wins, and
            // -1 means no row has that section.
            if (items.get(j).getCategoryChar().charAt(0) == section) {
                return j;
            }
        }
        return -1;
    }

    @Override
    public int getSectionForPosition(int i) {
        // Every position maps to section 0, and getSections supplies no section objects.
        return 0;
    }

    private class MusicViewHolder extends MusicItemHolder {
        View playingMark;
        CheckBox checkBox;

        public MusicViewHolder(View itemView) {
            super(itemView);
            playingMark = itemView.findViewById(R.id.playingMark);
            checkBox = (CheckBox) itemView.findViewById(R.id.checkedImage);
            // The status icon is shown on every row of this list, and bindStatIcon fills in its
            // image.
            statIcon.setVisibility(View.VISIBLE);
        }

        @Override
        public void bind(final MusicInfo item, final int position) {
            super.bind(item, position);
            // Left padding is chosen by display mode and applied only when it differs, so
            // rebinding a row that is already in the same mode leaves the background untouched.
            int paddingLeft = context.getResources().getDimensionPixelSize(
                    displayMode == 2 ? R.dimen.multiManagerBgPaddingLeft : R.dimen.playAllPaddingLeft);
            if (container.getBgPaddingLeft() != paddingLeft) {
                container.setBgPaddingLeft(paddingLeft, false);
            }
        }

        @Override public void bindSongName(MusicInfo item) {
            songNameText.setText(item.getMusicNameAndTransNames(null, true));
        }

        @Override public void bindSingerInfo(MusicInfo item) {
            String singerAndAlbum = item.getSingerName();
            if (StringUtils.isNotBlank(item.getAlbumName())) {
                // Hyphens inside the album name become spaces, so the only " - " left is the one
                // between singer and album; e.g. singer "A" and album "X-Y" give "A - X Y". The
                // formatted file size is then put in front.
                singerAndAlbum += " - " + StringUtils.replace(item.getAlbumName(), "-", " ");
            }
            singerAndAlbum = NeteaseMusicUtils.formatFileSize(item.getCurrentfilesize(), false) + " " + singerAndAlbum;
            songInfoText.setText(singerAndAlbum);
        }

        @Override public void bindMvIcon(MusicInfo item) {
            super.bindMvIcon(item);
            // The icon shows only when the current bit rate is above 400000, and this overrides
            // whatever visibility the parent set.
            songIcon.setVisibility(item.getCurrentBitRate() > 400000 ? View.VISIBLE : View.GONE);
        }

        @Override public void bindStatIcon(MusicInfo item) {
            statIcon.setNightSpecialForegroundColor(availableColor);
            statIcon.setImageResource(R.drawable.list_icn_dld_ok);
        }

        @Override public void bindClickListener(final MusicInfo item, final int position) {
            // In multi-select a tap on the row is passed to the checkbox, so the checkbox's click
            // listener runs with the toggled state.
            if (displayMode == 2) {
                container.setOnClickListener(new OnClickListener() {
                    @Override public void onClick(View v) {
                        checkBox.performClick();
                    }
                });
            } else {
                container.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The items are copied into a new list, so playback gets a snapshot that
                        // later changes to this adapter's list do not alter; playback starts at
                        // the tapped row.
                        PlayerActivityBase.playMusicListAt(context, new ArrayList<MusicInfo>(getItems())
                                , position, 2, getExtraInfo());
                    }
                });
            }
        }

        @Override public void bindActionButton(MusicInfo item) {
            if (displayMode == 2) {
                actionButton.setVisibility(View.GONE);
            } else {
                super.bindActionButton(item);
                actionButton.setVisibility(View.VISIBLE);
            }
        }

        @Override public void onItemPositionBound(final MusicInfo item, int position) {
            if (displayMode == 2) {
                playingMark.setVisibility(View.GONE);
                checkBox.setVisibility(View.VISIBLE);
                // Clearing any checked-change listener before setChecked stops a recycled row's
                // old listener from firing for the new item. Selection changes only through the
                // click listener, which a call to setChecked in code does not trigger.
                checkBox.setOnCheckedChangeListener(null);
                checkBox.setChecked(selectedIds.contains(item.getId()));
                checkBox.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (((CheckBox) v).isChecked()) {
                            selectedIds.add(item.getId());
                            // The flag turns on once the set's size reaches the row count, e.g.
                            // with the third check in a three-row list; unchecking any row always
                            // turns it off.
                            if (selectedIds.size() == getCount()) {
                                allSelected = true;
                            }
                            updateActionTitle();
                        } else {
                            selectedIds.remove(item.getId());
                            allSelected = false;
                            updateActionTitle();
                        }
                    }
                });
            } else {
                // The playing mark shows only on the row whose id equals the parent's selectedId.
                playingMark.setVisibility(selectedId == item.getId() ? View.VISIBLE : View.GONE);
                checkBox.setVisibility(View.GONE);
            }
        }
    }
}
