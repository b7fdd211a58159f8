/*
 * Drives a sectioned list of MyMusicEntry rows in three layouts: positions 0 to 5 use entry rows,
 * the two positions in sectionPositions use section headers, and every other position uses
 * playlist rows. getView asks getItemViewType for the layout, reuses a row only when its tagged
 * RowHolder reports that same type, and then calls the holder's bind. Collapsing is driven by the
 * header entries. A header's bind copies its needCollapsed flag onto the playlists of its owner
 * through setCollapsedByOwner and remembers it in myCreatedCollapsed or mySubCollapsed. addAll2
 * puts those remembered flags back on the first two type-1000 entries of newly added items. The
 * setters for the playing id, edit mode, sheet listener and refresh listener only store values
 * that later binds read.
 */
package com.netease.cloudmusic.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.support.v4.graphics.ColorUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.netease.cloudmusic.NeteaseMusicApplication;
import com.netease.cloudmusic.activity.CollectedMVListActivity;
import com.netease.cloudmusic.activity.CollectedRadioListActivity;
import com.netease.cloudmusic.activity.LoginActivity;
import com.netease.cloudmusic.activity.MyArtistActivity;
import com.netease.cloudmusic.activity.MyDownloadMusicActivity;
import com.netease.cloudmusic.activity.MyRecentMusicActivity;
import com.netease.cloudmusic.activity.PlayListActivity;
import com.netease.cloudmusic.activity.ScanMusicActivity;
import com.netease.cloudmusic.coolpad.R;
import com.netease.cloudmusic.fragment.MyMusicFragment;
import com.netease.cloudmusic.meta.virtual.MyMusicEntry;
import com.netease.cloudmusic.data.api.ApiClient;
import com.netease.cloudmusic.task.NeteaseAsyncTask;
import com.netease.cloudmusic.theme.ui.CustomThemeIconImageView;
import com.netease.cloudmusic.theme.ui.CustomThemeRelativeLayout;
import com.netease.cloudmusic.theme.ui.CustomThemeTextView;
import com.netease.cloudmusic.ui.BottomSheetDialog.BottomSheetMenuFactory;
import com.netease.cloudmusic.ui.BottomSheetDialog.IndexedBottomSheet;
import com.netease.cloudmusic.ui.BottomSheetDialog.MusicActionDialog;
import com.netease.cloudmusic.ui.PlaylistDraweeView;
import com.netease.cloudmusic.utils.LogWriter;
import com.netease.cloudmusic.utils.NeteaseMusicUtils;
import com.netease.cloudmusic.utils.SelectorDrawables;

import java.util.List;

public class MyMusicAdapter extends SectionedListAdapter<MyMusicEntry> {

    /**
     * Compared with each entry's id while binding; the matching row shows the playing mark.
     * Setting it redraws nothing until rows are rebound.
     */
    private long playingId = 0;
    /**
     * Passed to the section overflow menu; when it is 0, playlist rows whose download state is 69
     * are disabled.
     */
    private int editMode;
    private IndexedBottomSheet.OnIndexSelectedListener sheetOptions;
    /**
     * Remembered collapse flags of the two sections. SectionHolder.bind writes them and addAll2
     * reapplies them, so a reloaded list keeps each section's collapsed state.
     */
    private boolean myCreatedCollapsed = false;
    private boolean mySubCollapsed = false;
    /**
     * Told to refresh after a click resets a type 8 or type 6 entry's progress to 0.
     */
    private RefreshListener refreshListener;
    private int listTextColor;
    private int listSubTextColor;
    /**
     * Notified with the playlist id when a refresh-imported playlist is opened.
     */
    private MyMusicFragment.EntryRemovedListener actionListener;
    private int itemPadding;

    public MyMusicAdapter(Context context, MyMusicFragment.EntryRemovedListener listener) {
        super(context);
        Resources resources = context.getResources();
        listTextColor = resources.getColor(R.color.listTextColor);
        listSubTextColor = resources.getColor(R.color.listSubTextColor);
        actionListener = listener;
        // 70 dp is converted to pixels once here, then handed to resetBackground for playlist rows
        // that are not highlighted.
        itemPadding = NeteaseMusicUtils.dpToPx(70f);
    }

    public void setPlayingId(long playingId) {
        this.playingId = playingId;
    }

    public long getPlayingId() {
        return playingId;
    }

    public void setEditMode(int mode) {
        this.editMode = mode;
    }

    public void setSheetOptions(IndexedBottomSheet.OnIndexSelectedListener listener) {
        sheetOptions = listener;
    }

    public void setRefreshListener(RefreshListener l) {
        refreshListener = l;
    }

    @Override
    public void addAll2(List<MyMusicEntry> items) {
        // Items are appended first, and only the given items are scanned afterwards. The first
        // type-1000 entry gets myCreatedCollapsed, the second gets mySubCollapsed, and the loop
        // stops there, so any later type-1000 entries keep their own flag.
        super.addAll2(items);
        boolean isFirst = true;
        for (MyMusicEntry item : items) {
            if (item.getType() != 1000) {
                continue;
            }
            if (isFirst) {
                item.setNeedCollapsed(myCreatedCollapsed);
                isFirst = false;
            } else {
                item.setNeedCollapsed(mySubCollapsed);
                break;
            }
        }
    }

    @Override
    public int getViewTypeCount() {
        return 4;
    }

    @Override
    public int getItemViewType(int position) {
        int viewType = 0;
        // With sectionPositions {6, 10}, positions 0 to 5 give 0, positions 6 and 10 give 1, and
        // positions such as 7 or 11 give 2. A header position at or below 5 is never recognised as
        // a header.
        if (position > 5) {
            if (position == sectionPositions[0] || position == sectionPositions[1]) {
                viewType = 1;
            } else {
                viewType = 2;
            }
        }
        return viewType;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        RowHolder holder;
        int viewType = getItemViewType(position);
        // Checking the holder's view type means a recycled row built for another layout is dropped
        // and inflated again, so a holder only binds into its own layout.
        if (row == null || row.getTag() == null || ((RowHolder) row.getTag()).getViewType() != viewType) {
            switch (viewType) {
                case 0:
                    row = LayoutInflater.from(context).inflate(R.layout.my_music_head_item, parent, false);
                    holder = new EntryHolder(row);
                    row.setTag(holder);
                    break;
                case 1:
                    row = LayoutInflater.from(context).inflate(R.layout.my_music_section_item, parent, false);
                    holder = new SectionHolder(row);
                    row.setTag(holder);
                    break;
                case 2:
                    row = LayoutInflater.from(context).inflate(R.layout.my_music_playlist_item, parent, false);
                    holder = new PlaylistHolder(row);
                    row.setTag(holder);
                    break;
                default:
                    holder = null;
            }
        } else {
            holder = (RowHolder) row.getTag();
        }
        holder.bind(position);
        return row;
    }

    private void setCollapsedByOwner(boolean forMyCreated, boolean needCollapsed) {
        for (MyMusicEntry entry : getItems()) {
            // Null entries are skipped. With forMyCreated true only isMyCreatePl entries change,
            // and with false only isMySubPl entries change.
            if (entry != null && (entry.isMyCreatePl() && forMyCreated || entry.isMySubPl() && !forMyCreated)) {
                entry.setNeedCollapsed(needCollapsed);
            }
        }
    }

    /**
     * getViewType lets getView tell which layout a recycled row was built for.
     */
    interface RowHolder {
        int getViewType();
        void bind(int position);
    }

    class EntryHolder implements RowHolder {
        View itemView;
        View playingMark;
        ImageView icon;
        ImageView newMark;
        TextView name;
        CustomThemeTextView count;
        ProgressBar progressBar;
        TextView progressInfo;
        View progressContainer;

        boolean downloading;

        public EntryHolder(View view) {
            itemView = view.findViewById(R.id.item);
            playingMark = view.findViewById(R.id.playingMark);
            icon = (ImageView) view.findViewById(R.id.icon);
            newMark = (ImageView) view.findViewById(R.id.newMark);
            name = (TextView) view.findViewById(R.id.name);
            count = (CustomThemeTextView) view.findViewById(R.id.count);
            progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
            progressInfo = (TextView) view.findViewById(R.id.progressInfo);
            progressContainer = view.findViewById(R.id.progressContainer);
        }

        @Override
        public int getViewType() {
            return 0;
        }

        @Override
        public void bind(int position) {
            final MyMusicEntry entry = getItem(position);
            if (entry == null) {
                return;
            }

            final int type = entry.getType();
            final int musicCount = entry.getMusicCount();
            // Types 6 and 9 with no items are hidden, and the rest of the bind is skipped while
            // the row is GONE.
            if ((type == 6 || type == 9) && musicCount < 1) {
                itemView.setVisibility(View.GONE);
            } else {
                itemView.setVisibility(View.VISIBLE);
            }

            if (itemView.getVisibility() == View.VISIBLE) {
                if (entry.getId() == playingId) {
                    playingMark.setVisibility(View.VISIBLE);
                } else {
                    playingMark.setVisibility(View.GONE);
                }
                name.setText(entry.getName());
                final int progress = entry.getProgress();
                // The new mark is reset on every bind because rows are recycled; only a type 6
                // entry with progress above 0 turns it back on below.
                newMark.setVisibility(View.GONE);
                if (type == 1) {
                    icon.setImageResource(R.drawable.music_icn_local);
                    count.setText(context.getString(R.string.myMusicNum, musicCount));
                } else if (type == 7) {
                    icon.setImageResource(R.drawable.music_icn_recent);
                    count.setText(context.getString(R.string.myMusicNum, musicCount));
                } else if (type == 5) {
                    icon.setImageResource(R.drawable.music_icn_dld);
                    count.setText(context.getString(R.string.myMusicNum, musicCount));
                } else if (type == 8) {
                    icon.setImageResource(R.drawable.music_icn_artist);
                    count.setText(context.getString(R.string.myMusicNum, musicCount));
                } else if (type == 6) {
                    icon.setImageResource(R.drawable.music_icn_dj);
                    count.setText(context.getString(R.string.myMusicNum, musicCount));
                    if (progress > 0) {
                        newMark.setVisibility(View.VISIBLE);
                    }
                } else if (type == 9) {
                    icon.setImageResource(R.drawable.music_icn_mv);
                    count.setText(context.getString(R.string.myMusicNum, entry.getMusicCount()));
                }
                // The progress views and the downloading flag are reset here, and only the
                // branches below turn them back on, so a recycled row never shows another entry's
                // progress.
                downloading = false;
                progressBar.setVisibility(View.GONE);
                progressInfo.setVisibility(View.GONE);
                progressContainer.setVisibility(View.GONE);

                if (type == 1) {
                    // For type 1 a hint shows only if some progress text exists. While matching it
                    // shows the match progress, or the pause text when that is empty. Otherwise it
                    // shows the upgrade text, falling back to the auto-scan count.
                    if (entry.getLocalMusicMatchProcess() != null || entry.getLocalMusicUpgradeProcess() != null || entry.getAutoScanMusicCount() != null) {
                        if (entry.isMatch()) {
                            if (entry.getLocalMusicMatchProcess() != null && entry.getLocalMusicMatchProcess().length() > 0) {
                                progressInfo.setText(context.getString(R.string.localMusicMatchDesc7, entry.getLocalMusicMatchProcess()));
                            } else {
                                progressInfo.setText(context.getString(R.string.localMusicMatchPause));
                            }
                            progressInfo.setVisibility(View.VISIBLE);
                        } else {
                            String hint = entry.getLocalMusicUpgradeProcess();
                            if (hint == null) {
                                //显示自动扫描的数量
                                hint = entry.getAutoScanMusicCount();
                            }
                            if (hint != null) {
                                progressInfo.setText(hint);
                                progressInfo.setVisibility(View.VISIBLE);
                            }
                        }

                    }
                } else if (type == 5) {
                    // 10 songs with progress 7 counts as downloading. Then currentMax 4 shows the
                    // bar, with downloadingProgress formatted from currentProgress and 4, while
                    // currentMax 0 shows the paused text instead. Progress 10 of 10 shows nothing.
                    if (musicCount > 0 && progress < musicCount) {
                        downloading = true;
                        int currentProgress = entry.getCurrentProgress();
                        int currentMax = entry.getCurrentMax();
                        if (currentMax > 0) {
                            progressBar.setVisibility(View.VISIBLE);
                            progressInfo.setText(context.getString(R.string.downloadingProgress, currentProgress, currentMax));
                        } else {
                            progressInfo.setText(context.getString(R.string.paused));
                        }
                        progressInfo.setVisibility(View.VISIBLE);
                    }
                } else if (type == 8) {
                    // Type 8 shows the recommend-artist hint only when it has no items but
                    // progress above 0.
                    if (musicCount == 0 && progress > 0) {
                        progressInfo.setText(R.string.clickToOpenRecommendArtist);
                        progressInfo.setVisibility(View.VISIBLE);
                    }
                }

                // The container is shown only when the bar or the text inside it is visible.
                if (progressBar.getVisibility() == View.VISIBLE || progressInfo.getVisibility() == View.VISIBLE) {
                    progressContainer.setVisibility(View.VISIBLE);
                }

                // The listener captures type, musicCount and progress from this bind, so a click
                // acts on those values even if the entry changed since.
                itemView.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        if (type == 1) {
                            LogWriter.logEvent("d112");
                            LogWriter.logJson("page", NeteaseMusicApplication.getInstance().getString(R.string.json_type, "mylocal"));
                            ScanMusicActivity.launchForResult(context, 1);
                            // Opening the local screen also drops the auto-scan hint, but only
                            // while the shown text still equals that count, so match or upgrade
                            // text is left alone.
                            if (progressInfo.getText().equals(entry.getAutoScanMusicCount())) {
                                progressInfo.setText(null);
                                progressInfo.setVisibility(View.GONE);
                                entry.setAutoScanMusicCount(null);
                            }
                        } else if (type == 7) {
                            LogWriter.logEvent("d11b");
                            MyRecentMusicActivity.launch(context, 6);
                        } else if (type == 5) {
                            LogWriter.logEvent("d111");
                            // downloading comes from the last bind, so the download screen opens
                            // at index 3 when a download was shown and at 0 otherwise.
                            int selectIndex = downloading ? 3 : 0;
                            MyDownloadMusicActivity.launch(context, selectIndex);
                        } else if (type == 8) {
                            // Signed-out users go to login first. Otherwise the artist screen
                            // opens, and a positive progress is reset to 0 and the listener asked
                            // to refresh so the hint disappears.
                            if (NeteaseMusicUtils.needLogin()) {
                                LoginActivity.launch(context);
                            } else {
                                LogWriter.logEvent("d11c");
                                //我的艺人
                                MyArtistActivity.start(context, musicCount, progress > 0);
                                if (progress > 0) {
                                    entry.setProgress(0);
                                    if (refreshListener != null) {
                                        refreshListener.onRefresh();
                                    }
                                }
                            }
                        } else if (type == 6) {
                            LogWriter.logEvent("d119");
                            //我的电台
                            if (progress > 0) {
                                entry.setProgress(0);
                                if (refreshListener != null) {
                                    refreshListener.onRefresh();
                                }
                                NeteaseAsyncTask.submit(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            ApiClient.getInstance().clearRadioNewCount();
                                        } catch (Throwable e) {
                                            e.printStackTrace();
                                        }
                                    }
                                });
                            }
                            CollectedRadioListActivity.launch(context);
                        } else if (type == 9) {
                            CollectedMVListActivity.launch(context);
                        }
                    }
                });
            }
        }
    }

    class SectionHolder implements RowHolder {
        ImageView toggleButton;
        ImageView overflowButton;
        TextView sectionName;
        View sectionView;

        public SectionHolder(View view) {
            sectionView = view;
            sectionName = (TextView) view.findViewById(R.id.myMusicSectionName);
            overflowButton = (ImageView) view.findViewById(R.id.myMusicSectionOverflowBtn);
            toggleButton = (ImageView) view.findViewById(R.id.myMusicSectionToggleCollapseBtn);
        }

        @Override
        public int getViewType() {
            return 1;
        }

        @Override
        public void bind(final int position) {
            // 103 marks the first section and 104 the second; any other position gets 0. The value
            // picks the menu items, and 103 alone picks the created-playlist dialog title.
            final int sectionType;
            if (position == sectionPositions[0]) {
                sectionName.setText(sectionTitles[0]);
                sectionType = 103;
            } else if (position == sectionPositions[1]) {
                sectionName.setText(sectionTitles[1]);
                sectionType = 104;
            } else {
                sectionType = 0;
            }
            overflowButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    MusicActionDialog.show(context, sectionType == 103
                            ? NeteaseMusicApplication.getInstance().getString(R.string.myCreatedPlaylist) : NeteaseMusicApplication.getInstance().getString(R.string.myCollectedPlaylist),
                            BottomSheetMenuFactory.getPlaylistMenuItems(context, sectionType, MyMusicAdapter.this.editMode, sheetOptions));
                }
            });

            // On each bind the header's own flag is pushed onto every playlist of its owner and
            // remembered for addAll2; this is how a toggle reaches the playlist rows.
            final boolean needCollapsed = getItem(position).isNeedCollapsed();
            if (position == sectionPositions[0]) {
                setCollapsedByOwner(true, needCollapsed);
                myCreatedCollapsed = needCollapsed;
            } else if (position == sectionPositions[1]) {//我收藏的
                setCollapsedByOwner(false, needCollapsed);
                mySubCollapsed = needCollapsed;
            }
            sectionView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // needCollapsed is the value from the last bind. notifyDataSetChanged below
                    // rebinds this header, so the next click reads the new value.
                    final boolean become = !needCollapsed;
                    getItem(position).setNeedCollapsed(become);

                    // Collapsing rotates the toggle from 0 to -90 degrees around its center, and
                    // expanding rotates it from -90 back to 0, over 200 ms. fillAfter keeps the
                    // end angle once the animation stops.
                    RotateAnimation a = new RotateAnimation(
                            become ? 0 : -90, become ? -90 : 0,
                            RotateAnimation.RELATIVE_TO_SELF, 0.5f,
                            RotateAnimation.RELATIVE_TO_SELF, 0.5f);
                    a.setDuration(200);
                    a.setFillAfter(true);
                    toggleButton.startAnimation(a);

                    // Rebinding the list lets the header's bind copy the new flag to its
                    // playlists, and PlaylistHolder then hides or shows them.
                    notifyDataSetChanged();

                }
            });
        }
    }

    class PlaylistHolder implements RowHolder {
        View itemView;
        View playingMark;
        PlaylistDraweeView cover;
        ImageView updateMark;
        CustomThemeTextView name;
        CustomThemeTextView info;
        CustomThemeIconImageView downloadIcon;
        ImageView actionButton;

        public PlaylistHolder(View view) {
            itemView = view.findViewById(R.id.item);
            playingMark = view.findViewById(R.id.playingMark);
            cover = (PlaylistDraweeView) view.findViewById(R.id.cover);
            updateMark = (ImageView) view.findViewById(R.id.update);
            name = (CustomThemeTextView) view.findViewById(R.id.name);
            // Each text color is turned into a state list from itself and a copy with alpha 77,
            // built once per inflated row. bind then toggles setEnabled on name and info.
            name.setTextColorOriginal(
                    SelectorDrawables.createColorStateList(ColorUtils.setAlphaComponent(listTextColor, 77), listTextColor));
            info = (CustomThemeTextView) view.findViewById(R.id.info);
            info.setTextColorOriginal(
                    SelectorDrawables.createColorStateList(ColorUtils.setAlphaComponent(listSubTextColor,
                            77), listSubTextColor));
            downloadIcon = (CustomThemeIconImageView) view.findViewById(R.id.download);
            actionButton = (ImageView) view.findViewById(R.id.actionBtn);
        }

        @Override
        public int getViewType() {
            return 2;
        }

        @Override
        public void bind(int position) {
            final MyMusicEntry entry = getItem(position);
            if (entry == null) {
                return;
            }

            // Collapsed playlists are only hidden; none of their other views are updated.
            if (entry.isNeedCollapsed()) {
                itemView.setVisibility(View.GONE);
            } else {
                itemView.setVisibility(View.VISIBLE);
                // The playing row hides the action button with INVISIBLE rather than GONE, keeping
                // its space in the layout.
                if (entry.getId() == playingId) {
                    playingMark.setVisibility(View.VISIBLE);
                    actionButton.setVisibility(View.INVISIBLE);
                } else {
                    playingMark.setVisibility(View.GONE);
                    actionButton.setVisibility(View.VISIBLE);
                }
                cover.setPrivacyAndQuality(entry.getPrivacy(), entry.isHighQuality());
                // The path returned here is kept for the click handler, which passes it to the
                // playlist screen together with the cover view.
                final String coverPath = PlayListActivity.loadCover(cover, entry
                        .getCoverUrl(), R.dimen.listImageSize, R.dimen.listImageSize);
                if (entry.isUpdate()) {
                    updateMark.setVisibility(View.VISIBLE);
                } else {
                    updateMark.setVisibility(View.GONE);
                }
                name.setText(entry.getName());
                final int type = entry.getType();
                int dt = entry.getDownloadState();
                // Any state other than none or part shows the complete icon.
                if (dt == MyMusicEntry.DOWNLOAD_STATE_NONE) {
                    downloadIcon.setVisibility(View.GONE);
                } else if (dt == MyMusicEntry.DOWNLOAD_STATE_PART) {
                    downloadIcon.setImageResource(R.drawable.list_icn_dld_half);
                    downloadIcon.setVisibility(View.VISIBLE);
                } else {
                    downloadIcon.setImageResource(R.drawable.list_icn_dld_ok);
                    downloadIcon.setVisibility(View.VISIBLE);
                }
                String infoText;
                // Type 4 adds the creator's alias after the count. State 70 with a nonzero count
                // also adds downloadCompleteNum with the entry's progress.
                infoText = context.getString(R.string.musicNum, entry.getMusicCount());
                if (type == 4) {
                    infoText = infoText
                            + context.getString(R.string.playlistCreator, entry.getCreateUser().getAliasNone());
                }
                if (dt == 70 && entry.getMusicCount() != 0) {
                    infoText = infoText
                            + context
                                    .getString(R.string.downloadCompleteNum, entry.getProgress());
                }
                info.setText(infoText);
                boolean enabled = true;
                // Rows are disabled only when editMode is 0 and the state is 69; the action button
                // follows the same flag.
                if (editMode == 0 && dt == 69) {
                    enabled = false;
                    name.setEnabled(enabled);
                    info.setEnabled(enabled);
                } else {
                    enabled = true;
                    name.setEnabled(enabled);
                    info.setEnabled(enabled);
                }
                actionButton.setEnabled(enabled);
                actionButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        MusicActionDialog.show(context, NeteaseMusicApplication.getInstance()
                                        .getString(R.string.playlistName, entry.getName()),
                                BottomSheetMenuFactory.getMyMusicMenuItems(context, entry));
                    }
                });
                // Refresh-imported playlists get a solid highlight colour chosen by theme; others
                // restore the themed background with the 70 dp padding.
                if (entry.isRefreshImported()) {
                    itemView.setBackgroundColor(NeteaseMusicApplication.getInstance().getThemeManager().isNightTheme() ? 0xff1a1917 : 0xfffffde7);
                } else {
                    ((CustomThemeRelativeLayout) itemView).resetBackground(itemPadding, false);
                }
                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Opening clears the update and refresh-imported marks. Clearing the
                        // latter also reports the id to actionListener, and the list is redrawn so
                        // the marks are gone before the playlist opens.
                        if (entry.isUpdate() || entry.isRefreshImported()) {
                            if (entry.isUpdate()) {
                                entry.setUpdate(false);
                            }
                            if (entry.isRefreshImported()) {
                                entry.setRefreshImported(false);
                                actionListener.onRemoved(entry.getId());
                            }
                            notifyDataSetChanged();
                        }
                        if (type == 2) {
                            LogWriter.logEvent("d113");
                        } else if (type == 3) {
                            LogWriter.logEvent("d114");
                        } else if (type == 4) {
                            LogWriter.logEvent("d115");
                        }
                        PlayListActivity.launch(context, entry.getId(), entry
                                .getName(), coverPath, entry.isHighQuality(), cover);
                    }
                });
            }
        }
    }

    /**
     * Implemented by the owner to rebuild the list after a click resets an entry's progress.
     */
    public interface RefreshListener {
        void onRefresh();
    }

}
