/*
 * Lists downloaded radio programs in one of two modes, a normal list and a multi-select list (see
 * mode). In normal mode a row shows its cover; tapping the row plays the whole list from that row,
 * and the more button opens an action sheet. In multi-select mode the cover, icon and more button
 * are hidden and a checkbox shows instead. Selection lives in selectedIds and allSelected; row
 * clicks, toggleSelectAll and clearSelection change it, and updateActionMode mirrors it into the
 * ActionMode title and first menu item. setMode only stores the mode, so rows change only when
 * they are next bound.
 */
package com.netease.cloudmusic.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.support.v7.view.ActionMode;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.netease.cloudmusic.NeteaseMusicApplication;
import com.netease.cloudmusic.activity.PlayerActivityBase;
import com.netease.cloudmusic.callback.ProgramCallback;
import com.netease.cloudmusic.coolpad.R;
import com.netease.cloudmusic.meta.Program;
import com.netease.cloudmusic.meta.virtual.LocalProgram;
import com.netease.cloudmusic.meta.virtual.PlayExtraInfo;
import com.netease.cloudmusic.theme.ui.CustomThemeRelativeLayout;
import com.netease.cloudmusic.ui.BottomSheetDialog.BottomSheetMenuFactory;
import com.netease.cloudmusic.ui.BottomSheetDialog.MusicActionDialog;
import com.netease.cloudmusic.utils.FrescoImageHelper;
import com.netease.cloudmusic.utils.LogWriter;
import com.netease.cloudmusic.utils.NeteaseMusicUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

/**
 * 电台适配器
 *
 */
public class DownloadedProgramAdapter extends BaseListAdapter<LocalProgram> {

    // 1: normal list, 2: multi-select
    private int mode = 1;

    /**
     * Holds program ids, not list positions, so a selection survives reordering; getSelectedIds
     * hands out this same set.
     */
    private Set<Long> selectedIds = new HashSet<>();
    /**
     * Set true by toggleSelectAll, or by a checkbox click once every row is checked; any uncheck
     * sets it false.
     */
    private boolean allSelected;

    /**
     * May be null, in which case updateActionMode does nothing.
     */
    private ActionMode actionMode;
    private ProgramCallback selectionListener;

    /**
     * Left margins for the name and info text in each mode, computed once in the constructor and
     * applied on every bind.
     */
    private int normalNameMargin;
    private int selectNameMargin;
    private int normalInfoMargin;
    private int selectInfoMargin;

    public void setSelectionListener(ProgramCallback callback) {
        selectionListener = callback;
    }

    public void setActionMode(ActionMode actionMode) {
        this.actionMode = actionMode;
    }

    /**
     * The flag is flipped first, so setAllSelected and the action-mode title both see the new
     * state, including the new selected count.
     */
    public void toggleSelectAll() {
        if (allSelected) {
            allSelected = false;
        } else {
            allSelected = true;
        }
        setAllSelected(allSelected);
        updateActionMode();
    }

    private void updateActionMode() {
        if (actionMode != null) {
            actionMode.setTitle(context.getString(R.string.alreadySelectedCount, selectedIds.size()));
            // Assumes the first menu item is the select-all/deselect-all toggle; its title shows
            // the action that the next toggle will perform.
            MenuItem actionItem = actionMode.getMenu().getItem(0);
            actionItem.setTitle(allSelected ? R.string.deselectAll : R.string.selectAll);
        }
    }

    /**
     * Selecting all adds the id of every non-null item. notifyDataSetChanged then rebinds the rows
     * so the checkboxes match the set.
     */
    private void setAllSelected(boolean selected) {
        if (!selected) {
            selectedIds.clear();
        } else {
            for (Program song : getItems()) {
                if (song != null) {
                    selectedIds.add(song.getId());
                }
            }
        }
        notifyDataSetChanged();
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public Set<Long> getSelectedIds() {
        return selectedIds;
    }

    /**
     * Does not notify the list or update the action mode; the caller must refresh if rows are
     * visible.
     */
    public void clearSelection() {
        allSelected = false;
        selectedIds.clear();
    }

    public DownloadedProgramAdapter(Context context) {
        super(context);
        Resources res = context.getResources();
        normalNameMargin = NeteaseMusicUtils.dpToPx(70f);
        selectNameMargin = res.getDimensionPixelSize(R.dimen.multiManagerBgPaddingLeft);
        int coverSize = res.getDimensionPixelSize(R.dimen.listDownloadIconSize);
        int iconMargin = res.getDimensionPixelSize(R.dimen.listIconTextMargin);
        // Info text sits past the cover plus a gap: with a 210 px name margin, a 150 px cover and
        // a 30 px gap it starts at 390 px.
        normalInfoMargin = normalNameMargin + coverSize + iconMargin;
        selectInfoMargin = selectNameMargin;
    }

    @Override
    public long getItemId(int position) {
        Program program = getItem(position);
        // A null item maps to id 0, which keeps the stable-id contract from throwing.
        return program == null ? 0L : program.getId();
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        SongItemHolder holder;
        // A recycled view with no holder tag is treated like a new one and reinflated.
        if (convertView == null || convertView.getTag() == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.downloaded_program_item, parent, false);
            holder = new SongItemHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (SongItemHolder)convertView.getTag();
        }

        holder.bindData(position);
        return convertView;
    }

    private class SongItemHolder {
        ImageView icon;
        TextView name;
        TextView info;
        SimpleDraweeView cover;
        CheckBox selectBox;
        CustomThemeRelativeLayout root;
        ImageView moreButton;

        public SongItemHolder(View view) {
            cover = (SimpleDraweeView) view.findViewById(R.id.cover);
            name = (TextView) view.findViewById(R.id.name);
            info = (TextView) view.findViewById(android.support.design.R.id.info);
            icon = (ImageView) view.findViewById(R.id.icon);
            selectBox = (CheckBox) view.findViewById(R.id.checkBox);
            root = (CustomThemeRelativeLayout) view;
            moreButton = (ImageView) view.findViewById(R.id.actionBtn);
        }

        public void bindData(final int position) {
            final LocalProgram program = getItem(position);
            FrescoImageHelper.setImageCached(cover, program.getCoverUrl());
            name.setText(program.getName());

            String artists = context.getString(R.string.programInfoFormat, program.getDj().getNickname(),
                    program.getSerial());
            // The info line is the formatted current file size followed by the DJ/serial text.
            String size = NeteaseMusicUtils.formatFileSize(program.getMainSong().getCurrentfilesize(), false) + " " + artists;
            info.setText(size);

            //select mode config
            if (mode == 2) {
                // Margins and visibility are set in both branches because a recycled row may have
                // been bound in the other mode.
                root.setLeftMargin(selectNameMargin, false);
                cover.setVisibility(View.GONE);
                ((RelativeLayout.LayoutParams)name.getLayoutParams()).leftMargin = selectNameMargin;

                icon.setVisibility(View.GONE);
                ((RelativeLayout.LayoutParams)info.getLayoutParams()).leftMargin = selectInfoMargin;

                moreButton.setVisibility(View.GONE);
                selectBox.setVisibility(View.VISIBLE);
                // Detaches any checked-change listener before the checked state is restored from
                // selectedIds, so restoring a recycled row reports nothing; real changes arrive
                // through the click listener below.
                selectBox.setOnCheckedChangeListener(null);
                if (selectedIds.contains(program.getId())) {
                    selectBox.setChecked(true);
                } else {
                    selectBox.setChecked(false);
                }
                selectBox.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        CheckBox cb = (CheckBox)v;
                        if (cb.isChecked()) {
                            selectedIds.add(program.getId());
                            // With 5 items, checking the fifth makes the size 5, equal to
                            // getCount, so allSelected becomes true.
                            if (selectedIds.size() == getCount()) {
                                allSelected = true;
                            }
                            updateActionMode();
                        } else {
                            selectedIds.remove(program.getId());
                            allSelected = false;
                            updateActionMode();
                        }
                    }
                });
                root.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Tapping the row is routed through the checkbox, so it toggles the box
                        // and runs the same add/remove logic.
                        selectBox.performClick();
                    }
                });
                // Long-press is disabled while selecting.
                root.setOnLongClickListener(null);
            } else {
                root.setLeftMargin(normalNameMargin, false);
                cover.setVisibility(View.VISIBLE);
                ((RelativeLayout.LayoutParams)name.getLayoutParams()).leftMargin = normalNameMargin;

                icon.setVisibility(View.VISIBLE);
                ((RelativeLayout.LayoutParams)info.getLayoutParams()).leftMargin = normalInfoMargin;

                selectBox.setVisibility(View.GONE);
                moreButton.setVisibility(View.VISIBLE);
                moreButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        MusicActionDialog.show(context, getFormattedString(R.string.programName, program.getName()),
                                BottomSheetMenuFactory.getProgramMenuItems(context, program,
                                        1, selectionListener));
                    }
                });
                root.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        LogWriter.logEvent("d14621");
                        // Plays a copy of the current items, starting at the tapped row's
                        // position.
                        PlayerActivityBase.playProgramList(context, new ArrayList<Program>(getItems()), position,
                                new PlayExtraInfo(program.getRadioId(), NeteaseMusicApplication.getInstance().getString(R.string.playSourceDownload), 22, null, "download"), false);
                    }
                });
            }
        }
    }
}
