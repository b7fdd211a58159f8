/*
 * Lists downloaded MVs in a plain BaseListAdapter with its own view holder, and switches each row
 * between a cover-and-actions layout and a compact checkbox layout for multi-select. Selection
 * works as in the song list: a set of MV ids plus an allSelected flag, edited by row checkboxes,
 * toggleSelectAll and clearSelection. updateActionTitle pushes the count and the select-all label
 * into the ActionMode that setActionMode supplied. Pixel sizes for margins and padding are worked
 * out once in the constructor and applied on every bind. The callback from setSelectionListener is
 * only passed on to the bottom-sheet MV menu.
 */
package com.netease.cloudmusic.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.support.v7.view.ActionMode;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.netease.cloudmusic.activity.MVActivity;
import com.netease.cloudmusic.callback.MvCallback;
import com.netease.cloudmusic.coolpad.R;
import com.netease.cloudmusic.meta.MV;
import com.netease.cloudmusic.meta.virtual.LocalMV;
import com.netease.cloudmusic.module.download.helper.DownloadHelper;
import com.netease.cloudmusic.theme.ui.CustomThemeRelativeLayout;
import com.netease.cloudmusic.ui.BottomSheetDialog.BottomSheetMenuFactory;
import com.netease.cloudmusic.ui.BottomSheetDialog.MusicActionDialog;
import com.netease.cloudmusic.utils.FrescoImageHelper;
import com.netease.cloudmusic.utils.LogWriter;
import com.netease.cloudmusic.utils.NeteaseMusicUtils;

import java.util.HashSet;
import java.util.Set;

public class LocalMvAdapter extends BaseListAdapter<LocalMV> {
    /**
     * Cover width in pixels; in normal mode it is also the row background's left padding and the
     * name's left margin.
     */
    private int coverWidth;
    /**
     * Left margin of the info line in normal mode, past the cover, the download icon and the gap
     * between icon and text.
     */
    private int infoMargin;
    private int selectPadding;
    private int infoSelectMargin;

    // 1: normal list, 2: multi-select mode
    private int displayMode = 1;
    /**
     * Ids of the checked MVs; getSelectedIds returns this live set.
     */
    private Set<Long> selectedIds = new HashSet<Long>();

    private boolean allSelected;
    private ActionMode actionMode;

    private MvCallback selectionListener;

    public LocalMvAdapter(Context context) {
        super(context);
        Resources resources = context.getResources();
        // 110dp converted to pixels, e.g. 330 px at a density factor of 3.
        coverWidth = NeteaseMusicUtils.dpToPx(110f);
        selectPadding = resources.getDimensionPixelSize(R.dimen.multiManagerBgPaddingLeft);
        int iconSize = resources.getDimensionPixelSize(R.dimen.listDownloadIconSize);
        // For example, a 330 px cover, a 36 px icon and a 12 px gap put the info text at 378 px.
        infoMargin = coverWidth + iconSize + resources.getDimensionPixelSize(R.dimen.listIconTextMargin);
        // In multi-select the name and the info line both start at the checkbox padding.
        infoSelectMargin = selectPadding;
    }

    public void setSelectionListener(MvCallback callback) {
        this.selectionListener = callback;
    }

    public void setActionMode(ActionMode actionMode) {
        this.actionMode = actionMode;
    }

    /**
     * Flips the flag, fills or empties the set through selectAll, then refreshes the action title
     * and the menu label.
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
     * Does nothing until an ActionMode is set; otherwise it shows the selected count and relabels
     * menu item 0 according to allSelected.
     */
    private void updateActionTitle() {
        if (actionMode != null) {
            actionMode.setTitle(context.getString(R.string.alreadySelectedCount, selectedIds.size()));
            actionMode.getMenu().getItem(0).setTitle(allSelected ? R.string.deselectAll : R.string.selectAll);
        }
    }

    /**
     * Null entries are skipped; notifyDataSetChanged rebinds the rows so their checkboxes match
     * the set.
     */
    private void selectAll(boolean select) {
        if (!select) {
            selectedIds.clear();
        } else {
            for (MV mv : getItems()) {
                if (mv != null) {
                    selectedIds.add(mv.getId());
                }
            }
        }
        notifyDataSetChanged();
    }

    public void setDisplayMode(int displayMode) {
        this.displayMode = displayMode;
    }

    public Set<Long> getSelectedIds() {
        return selectedIds;
    }

    /**
     * Clears the state without notifying the list or the action mode, so the caller must refresh.
     */
    public void clearSelection() {
        allSelected = false;
        selectedIds.clear();
    }

    @Override
    public long getItemId(int position) {
        LocalMV item = getItem(position);
        // A null item maps to id 0. With stable ids the list can track rows by MV id across data
        // changes.
        return item == null ? 0 : item.getId();
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        MvViewHolder holder;
        // A view with no tag is treated as not built by this adapter and a fresh one is inflated;
        // the parent is passed only for layout params, and the view is not attached to it.
        if (convertView == null || convertView.getTag() == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.downloaded_mv_item, parent, false);
            holder = new MvViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (MvViewHolder) convertView.getTag();
        }

        holder.bindView(position);
        return convertView;
    }

    private class MvViewHolder {
        CustomThemeRelativeLayout rootView;
        SimpleDraweeView coverView;
        View coverMaskView;
        TextView resolutionView;
        TextView nameView;
        TextView infoView;
        ImageView iconView;

        CheckBox checkBox;
        ImageView actionButton;

        public MvViewHolder(View convertView) {
            rootView = (CustomThemeRelativeLayout) convertView;
            coverView = (SimpleDraweeView) convertView.findViewById(R.id.cover);
            coverMaskView = convertView.findViewById(R.id.coverMask);
            resolutionView = (TextView) convertView.findViewById(R.id.resolution);
            nameView = (TextView) convertView.findViewById(R.id.name);
            infoView = (TextView) convertView.findViewById(R.id.info);
            iconView = (ImageView) convertView.findViewById(R.id.icon);

            checkBox = (CheckBox) convertView.findViewById(R.id.checkBox);
            actionButton = (ImageView) convertView.findViewById(R.id.actionBtn);
        }

        public void bindView(int position) {
            // getItem is expected to give a non-null MV here. The name and the size-plus-artist
            // line are set the same way in both modes.
            final LocalMV item = getItem(position);
            nameView.setText(item.getName());
            infoView.setText(context.getString(R.string.mvInfoFormat, NeteaseMusicUtils.formatFileSize(item.getCurrentFileSize(), false), item.getArtistName()));

            // Each branch sets every visibility, margin and click listener that the other branch
            // changes, so a row recycled from the other mode is fully reset.
            if (displayMode == 2) {
                rootView.setBgPaddingLeft(selectPadding, false);
                coverView.setVisibility(View.GONE);
                coverMaskView.setVisibility(View.GONE);
                resolutionView.setVisibility(View.GONE);
                ((RelativeLayout.LayoutParams) nameView.getLayoutParams()).leftMargin = selectPadding;
                ((RelativeLayout.LayoutParams) infoView.getLayoutParams()).leftMargin = infoSelectMargin;
                iconView.setVisibility(View.GONE);
                actionButton.setVisibility(View.GONE);

                checkBox.setVisibility(View.VISIBLE);
                // Dropping the checked-change listener first stops setChecked on a recycled row
                // from firing stale callbacks; the selection changes only through the click
                // listener.
                checkBox.setOnCheckedChangeListener(null);
                if (selectedIds.contains(item.getId())) {
                    checkBox.setChecked(true);
                } else {
                    checkBox.setChecked(false);
                }
                // The id is captured for this bind, and the next bind replaces the listener along
                // with it.
                final long id = item.getId();
                checkBox.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (((CheckBox) v).isChecked()) {
                            selectedIds.add(id);
                            // When the number of checked ids reaches the row count, e.g. 5 of 5,
                            // the flag turns on; any uncheck turns it off.
                            if (selectedIds.size() == getCount()) {
                                allSelected = true;
                            }
                            updateActionTitle();
                        } else {
                            selectedIds.remove(id);
                            allSelected = false;
                            updateActionTitle();
                        }
                    }
                });
                rootView.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // A tap anywhere on the row toggles the checkbox and runs its click
                        // listener.
                        checkBox.performClick();
                    }
                });
                // Long presses are switched off while in multi-select.
                rootView.setOnLongClickListener(null);
            } else {
                rootView.setBgPaddingLeft(coverWidth, false);
                checkBox.setVisibility(View.GONE);
                coverView.setVisibility(View.VISIBLE);
                coverMaskView.setVisibility(View.VISIBLE);
                resolutionView.setVisibility(View.VISIBLE);
                ((RelativeLayout.LayoutParams) nameView.getLayoutParams()).leftMargin = coverWidth;
                ((RelativeLayout.LayoutParams) infoView.getLayoutParams()).leftMargin = infoMargin;
                iconView.setVisibility(View.VISIBLE);
                actionButton.setVisibility(View.VISIBLE);

                // The cover and the resolution label are loaded only in normal mode; in
                // multi-select they are hidden and left as they were.
                FrescoImageHelper.setImageCached(coverView, item.getCover());
                resolutionView.setText(DownloadHelper.getResolutionName(context, item.getCurrentBitrate()));

                actionButton.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Opens the MV action sheet, titled with the MV name, and passes
                        // selectionListener on to the menu items.
                        MusicActionDialog.show(context,
                                getFormattedString(R.string.menuViewMVInfo, item.getName()),
                                BottomSheetMenuFactory.getMvMenuItems(context, item, 2, selectionListener));
                    }
                });

                rootView.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Logs the tap, then opens the MV screen for this item.
                        LogWriter.logEvent("d14641");
                        MVActivity.start(context, item);
                    }
                });
            }
        }
    }
}
