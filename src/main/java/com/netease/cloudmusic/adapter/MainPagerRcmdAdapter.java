/*
 * Feeds a ListView of main-page recommendation rows, where each row is either a title header or a
 * grid section of two or three tiles. getView reuses or inflates a row holder chosen by the
 * group's view type (0 to 5). Section holders pass each entry to a per-tile ItemHolder, which logs
 * an impression, loads the cover and wires tap and long-press. A long-press can fetch a
 * replacement entry through RequestTask; findGroupIndex locates the owning group, and the result
 * is swapped into that group's entry list before notifyDataSetChanged. Every size calculation
 * derives from contentWidth, which is computed once in the constructor.
 */
package com.netease.cloudmusic.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.facebook.drawee.view.SimpleDraweeView;
import com.netease.cloudmusic.NeteaseMusicApplication;
import com.netease.cloudmusic.PlaybackDialogs;
import com.netease.cloudmusic.activity.AlbumActivity;
import com.netease.cloudmusic.activity.MVActivity;
import com.netease.cloudmusic.activity.MVSelectedActivity;
import com.netease.cloudmusic.activity.MainActivity;
import com.netease.cloudmusic.activity.NewMusicAndAlbumActivity;
import com.netease.cloudmusic.activity.PlayControlActivity;
import com.netease.cloudmusic.activity.PlayListActivity;
import com.netease.cloudmusic.activity.UniqueResourceActivity;
import com.netease.cloudmusic.coolpad.R;
import com.netease.cloudmusic.fragment.MainPagerRcmdFragment;
import com.netease.cloudmusic.meta.MainPagerRcmdEntryGroup;
import com.netease.cloudmusic.meta.Program;
import com.netease.cloudmusic.meta.virtual.LocalMusicInfo;
import com.netease.cloudmusic.meta.virtual.MainPagerRcmdGridEntry;
import com.netease.cloudmusic.meta.virtual.PlayExtraInfo;
import com.netease.cloudmusic.localmusic.LocalMusicManager;
import com.netease.cloudmusic.task.RequestTask;
import com.netease.cloudmusic.theme.ui.CustomThemeTextView;
import com.netease.cloudmusic.ui.MVDraweeView;
import com.netease.cloudmusic.ui.PlaylistDraweeView;
import com.netease.cloudmusic.ui.RadioDraweeView;
import com.netease.cloudmusic.ui.UniqueDraweeView;
import com.netease.cloudmusic.ui.dialog.DialogHelper;
import com.netease.cloudmusic.utils.FrescoImageHelper;
import com.netease.cloudmusic.utils.ImageUrlUtils;
import com.netease.cloudmusic.utils.LogWriter;
import com.netease.cloudmusic.utils.NeteaseMusicUtils;
import com.netease.cloudmusic.utils.SettingsPrefs;
import com.netease.cloudmusic.utils.StringUtils;

import java.util.ArrayList;
import java.util.List;

public class MainPagerRcmdAdapter extends BaseListAdapter<MainPagerRcmdEntryGroup> {

    /**
     * Usable row width in pixels: the screen width minus the left and right list padding. Every
     * tile and cover width in the holders below is derived from it.
     */
    private int contentWidth;
    /**
     * 16:9 aspect ratio for wide covers: height = width / (16/9), so a width of 320 gives a height
     * of 180.
     */
    private static float coverRatio = 16f / 9;
    /**
     * Square aspect ratio: dividing by it leaves the width unchanged, so covers come out square.
     */
    private static float squareRatio = 1f / 1;

    public MainPagerRcmdAdapter(Context context) {
        super();
        this.context = context;
        // For example, a 1080-pixel screen with paddings summing to 60 pixels gives a contentWidth
        // of 1020.
        contentWidth = NeteaseMusicUtils.getScreenWidth(NeteaseMusicApplication.getInstance()) - NeteaseMusicUtils.sumDimensions(R.dimen.listLinePaddingLeft, R.dimen.listLinePaddingRight);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public int getViewTypeCount() {
        // Six row types, 0 to 5, matching the switches in isViewTypeMatch and getView. The
        // ListView keeps a separate recycle pool for each type, so every group's getViewType must
        // stay within this range.
        return 6;
    }

    @Override
    public int getItemViewType(int position) {
        // The row type comes from the group object itself, not from its position.
        return getItem(position).getViewType();
    }

    /**
     * Checks that a recycled row's tag is the holder class that getView creates for this view
     * type. A null tag or a type outside 0 to 5 yields false, which forces a fresh inflate.
     */
    public boolean isViewTypeMatch(int viewType, Object holder) {
        boolean ismatch = false;
        if (holder != null) {
            switch (viewType) {
                case 0:
                    ismatch = holder instanceof PlaylistSectionHolder;
                    break;
                case 1:
                    ismatch = holder instanceof UniqueSectionHolder;
                    break;
                case 2:
                    ismatch = holder instanceof NewMusicSectionHolder;
                    break;
                case 3:
                    ismatch = holder instanceof MvSectionHolder;
                    break;
                case 4:
                    ismatch = holder instanceof RadioSectionHolder;
                    break;
                case 5:
                    ismatch = holder instanceof TitleHolder;
                    break;
            }
            if (!ismatch) {
                // A mismatch is only logged. The caller then inflates a new row instead of reusing
                // this one.
                NeteaseMusicUtils.logDebug(">>>>>>NewTrackAdapter:", ">>>>>>ismatch:" + ismatch);
            }
        }
        return ismatch;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        GroupHolder holder;
        int viewType = getItemViewType(position);

        // A recycled row is reused only when its tag is the right holder class. Otherwise a
        // type-specific layout is inflated and given a new holder.
        if (convertView != null && convertView.getTag() != null && isViewTypeMatch(viewType, convertView.getTag())) {
            holder = (GroupHolder) convertView.getTag();
        } else {
            holder = null;
            switch (viewType) {
                case 0:
                    convertView = LayoutInflater.from(context).inflate(R.layout.main_page_rcmd_playlist_view, null);
                    holder = new PlaylistSectionHolder(convertView);
                    break;
                case 1:
                    convertView = LayoutInflater.from(context).inflate(R.layout.main_page_rcmd_unique_view, null);
                    holder = new UniqueSectionHolder(convertView);
                    break;
                case 2:
                    convertView = LayoutInflater.from(context).inflate(R.layout.main_page_rcmd_new_music_view, null);
                    holder = new NewMusicSectionHolder(convertView);
                    break;
                case 3:
                    convertView = LayoutInflater.from(context).inflate(R.layout.main_page_rcmd_mv_view, null);
                    holder = new MvSectionHolder(convertView);
                    break;
                case 4:
                    convertView = LayoutInflater.from(context).inflate(R.layout.main_page_rcmd_radio_view, null);
                    holder = new RadioSectionHolder(convertView);
                    break;
                case 5:
                    convertView = LayoutInflater.from(context).inflate(R.layout.main_page_rcmd_title_view, null);
                    holder = new TitleHolder(convertView);
                    break;
            }
            // The holder is stored as the tag, so the next recycle can find it and check its
            // class.
            convertView.setTag(holder);
        }

        MainPagerRcmdEntryGroup group = getItem(position);
        // A null group leaves the row's views unbound, so they keep whatever they showed before.
        if (group != null) {
            holder.bindGroup(group, position, viewType);
        }
        return convertView;
    }

    /**
     * Scans every group of the given view type. It collects all entries of the given entry type
     * except the one with this id into foundEntries, and returns the index of the group holding
     * that id. It returns 0 when the id is absent; if the id occurs in several groups, the last
     * one wins. Example: items [title, playlist group with ids 5, 7, 9], viewType 0, type 0, id 7
     * returns 1 and fills foundEntries with 5 and 9.
     */
    private int findGroupIndex(int viewType, int entyType, long id, List<MainPagerRcmdGridEntry> foundEntries) {
        int groupPosition = 0;
        for (int i = 0; i < getItems().size(); i++) {
            MainPagerRcmdEntryGroup group = getItems().get(i);
            if (group != null && group.getViewType() == viewType && group.getMainPagerRcmdEntryList() != null) {
                for (MainPagerRcmdGridEntry entry : group.getMainPagerRcmdEntryList()) {
                    // Entries of other types are skipped entirely and never land in foundEntries.
                    if (entry != null && entry.getType() == entyType) {
                        if (entry.getId() == id) {
                            groupPosition = i;
                        } else {
                            foundEntries.add(entry);
                        }
                    }
                }
            }
        }
        return groupPosition;
    }

    private void openNewMusicList(int defaultType) {
        NewMusicAndAlbumActivity.start(context, defaultType);
    }

    private void openUniqueList() {
        UniqueResourceActivity.start(context);
    }

    private void openMvList() {
        MVSelectedActivity.start(context);
    }

    private void openMvPlayer(long mvId, String name) {
        // The MV player is opened with a fixed PlayExtraInfo whose source string is "mvrecommend".
        MVActivity.start(context, mvId, name, new PlayExtraInfo(0, null, 0, null, "mvrecommend"));
    }

    private void openPlaylist(long id, String name, String sourceStr, String coverUrl, boolean isSelf, boolean isPrivacyCover, int totalPlayCount, ImageView coverView) {
        // The cover view is passed as a one-element view array together with the playlist data.
        PlayListActivity.start(context, id, name, sourceStr, coverUrl, isSelf, isPrivacyCover, totalPlayCount, new View[]{coverView});
    }

    private void openAlbum(long albumId, String title, String description, String defaultCover, ImageView coverView) {
        AlbumActivity.start(context, albumId, title, description, defaultCover, coverView);
    }

    /**
     * Logs the event only when needLog is true. The program must carry a radio, because its id is
     * read for the PlayExtraInfo.
     */
    private void openDjProgram(boolean needLog, Program program) {
        if (needLog) {
            LogWriter.logEvent("c365");
        }
        PlayControlActivity.playProgram(context, program, new PlayExtraInfo(program.getRadio().getRadioId(),
                null, 104, null, "djrecommend"));
    }

    /**
     * Base for row holders: getView calls bindGroup once per row on every bind.
     */
    private abstract class GroupHolder {
        public abstract void bindGroup(MainPagerRcmdEntryGroup group, int position, int viewType);
    }

    /**
     * Header row with an icon, a title and a "more" button. What the button does depends on the
     * title type's viewType.
     */
    private class TitleHolder extends GroupHolder {

        private CustomThemeTextView moreButton;
        private CustomThemeTextView titleText;
        private ImageView titleIcon;

        public TitleHolder(View item) {
            moreButton = (CustomThemeTextView) item.findViewById(R.id.mainPagerRcmdMore);
            // The button's base text colour is set once, when the holder is built, not on every
            // bind.
            moreButton.setTextColorOriginal(NeteaseMusicUtils.adjustColorAlpha(context, 0XFF666666, 50));
            titleText = (CustomThemeTextView) item.findViewById(R.id.mainPagerRcmdTitle);
            titleIcon = (ImageView) item.findViewById(R.id.mainPagerRcmdIcon);
        }

        @Override
        public void bindGroup(MainPagerRcmdEntryGroup group, int position, int viewType) {
            final MainPagerRcmdFragment.MainRcmdType titleType = group.getTitleType();
            // With no title type, nothing is rebound, so a recycled header keeps its previous
            // icon, text and listener.
            if (titleType != null) {
                titleIcon.setImageResource(titleType.iconRes);
                titleText.setText(titleType.title);
                moreButton.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // Types 0 and 4 switch the discover sub page, which needs the context to
                        // be a MainActivity for the cast. Types 1 to 3 open list activities, and
                        // any other value does nothing beyond the click.
                        switch (titleType.viewType) {
                            case 0:
                                LogWriter.logEvent("c322");
                                LogWriter.logWithArgs("click", "type", "playlistmore");
                                ((MainActivity) context).setDiscoverSubPage(1);
                                break;
                            case 1:
                                LogWriter.logWithArgs("click", "type", "uniquemore");
                                LogWriter.logEvent("c324");
                                openUniqueList();
                                break;
                            case 2:
                                LogWriter.logEvent("c326");
                                LogWriter.logWithArgs("click", "type", "newsongmore");
                                openNewMusicList(0);
                                break;
                            case 3:
                                LogWriter.logEvent("c328");
                                LogWriter.logWithArgs("click", "type", "MVmore");
                                openMvList();
                                break;
                            case 4:
                                LogWriter.logEvent("c32a");
                                LogWriter.logWithArgs("click", "type", "djmore");
                                ((MainActivity) context).setDiscoverSubPage(2);
                                break;
                        }
                    }
                });
            }
        }
    }

    /**
     * Row holder for a grid section. It keeps one ItemHolder per slot, in slot order, and
     * subclasses fill the list in their constructors.
     */
    private abstract class SectionHolder extends GroupHolder {
        protected ArrayList<ItemHolder> items;

        public SectionHolder(int size) {
            // The sortIndex only sizes the list's initial capacity, with a floor of one. The list
            // still starts empty until the subclass adds its slots.
            items = new ArrayList<>(Math.max(1, size));
        }

        @Override
        public void bindGroup(MainPagerRcmdEntryGroup group, int position, int viewType) {
            List<MainPagerRcmdGridEntry> entryList = group.getMainPagerRcmdEntryList();
            for (int i = 0; i < items.size(); i++) {
                final ItemHolder itemHolder = items.size() > i ? items.get(i) : null;
                if (entryList.get(i) == null) {
                    // A null entry hides its tile with INVISIBLE rather than GONE, so the grid
                    // keeps its layout.
                    itemHolder.itemView.setVisibility(View.INVISIBLE);
                } else {
                    itemHolder.itemView.setVisibility(View.VISIBLE);
                    // The logged position is sortIndex × innerPosition + slot, with 1 used when
                    // there is no title type. For example, sortIndex 3, innerPosition 2 and slot 1
                    // give 7, which bindItem logs as 8.
                    int rcmdType = group.getTitleType() == null ? 1 : group.getTitleType().sortIndex;
                    itemHolder.bindItem(entryList.get(i), viewType, rcmdType * group.getInnerPosition() + i, i);
                }
            }
        }
    }

    /**
     * Playlist section with three tiles: left, middle and right.
     */
    private class PlaylistSectionHolder extends SectionHolder {

        public PlaylistSectionHolder(View item) {
            super(MainPagerRcmdFragment.MainRcmdType.TYPE_RCMD_PLAYLIST.sortIndex);
            items.add(new PlaylistItemHolder(item.findViewById(R.id.mainPagerGridLeft)));
            items.add(new PlaylistItemHolder(item.findViewById(R.id.mainPagerGridMiddle)));
            items.add(new PlaylistItemHolder(item.findViewById(R.id.mainPagerGridRight)));
        }

        @Override
        public void bindGroup(MainPagerRcmdEntryGroup group, int position, int viewType) {
            super.bindGroup(group, position, viewType);
        }
    }

    /**
     * Unique section with two half-width tiles and a full-width bottom banner. Each tile gets its
     * slot number, which decides its sizing.
     */
    private class UniqueSectionHolder extends SectionHolder {

        public UniqueSectionHolder(View item) {
            super(MainPagerRcmdFragment.MainRcmdType.TYPE_RCMD_UNIQUE.sortIndex);
            items.add(new UniqueItemHolder(item.findViewById(R.id.mainPagerGridLeft), 0));
            items.add(new UniqueItemHolder(item.findViewById(R.id.mainPagerGridRight), 1));
            items.add(new UniqueItemHolder(item.findViewById(R.id.mainPagerGridBottom), 2));
        }

        @Override
        public void bindGroup(MainPagerRcmdEntryGroup group, int position, int viewType) {
            super.bindGroup(group, position, viewType);
        }
    }

    /**
     * New-music section with three tiles: left, middle and right.
     */
    private class NewMusicSectionHolder extends SectionHolder {

        public NewMusicSectionHolder(View item) {
            super(MainPagerRcmdFragment.MainRcmdType.TYPE_RCMD_NEW_MUSIC.sortIndex);
            items.add(new NewMusicItemHolder(item.findViewById(R.id.mainPagerGridLeft)));
            items.add(new NewMusicItemHolder(item.findViewById(R.id.mainPagerGridMiddle)));
            items.add(new NewMusicItemHolder(item.findViewById(R.id.mainPagerGridRight)));
        }

        @Override
        public void bindGroup(MainPagerRcmdEntryGroup group, int position, int viewType) {
            super.bindGroup(group, position, viewType);
        }
    }

    /**
     * MV section with two wide tiles.
     */
    private class MvSectionHolder extends SectionHolder {

        public MvSectionHolder(View item) {
            super(MainPagerRcmdFragment.MainRcmdType.TYPE_RCMD_SELECTED_MV.sortIndex);
            items.add(new MvItemHolder(item.findViewById(R.id.mainPagerGridLeft)));
            items.add(new MvItemHolder(item.findViewById(R.id.mainPagerGridRight)));
        }
    }

    /**
     * Radio section with three tiles.
     */
    private class RadioSectionHolder extends SectionHolder {

        public RadioSectionHolder(View item) {
            super(MainPagerRcmdFragment.MainRcmdType.TYPE_RCMD_RADIO.sortIndex);
            items.add(new RadioItemHolder(item.findViewById(R.id.mainPagerGridLeft)));
            items.add(new RadioItemHolder(item.findViewById(R.id.mainPagerGridMiddle)));
            items.add(new RadioItemHolder(item.findViewById(R.id.mainPagerGridRight)));
        }
    }

    /**
     * Per-tile holder. setupSize runs inside this constructor, so subclass overrides of setupSize,
     * getCoverWidth and getCoverHeight execute before the subclass's own constructor body.
     */
    private abstract class ItemHolder {

        protected View itemView;
        protected TextView titleView;
        protected SimpleDraweeView coverView;

        public ItemHolder(View itemView) {
            this.itemView = itemView;
            titleView = (TextView) itemView.findViewById(R.id.mainPagerGridTextViewPrimary);
            coverView = (SimpleDraweeView) itemView.findViewById(R.id.mainPagerGridImg);
            setupSize();
        }

        /**
         * On each bind, this logs the impression, sets the title and loads the cover. It then
         * replaces both cover listeners, so they always capture the current entry, logged position
         * and slot.
         */
        public void bindItem(MainPagerRcmdGridEntry item, final int viewType, final int position, final int slot) {

            // The tags are computed once per bind and reused by the click listener. Index 0 and 1
            // go into the JSON log, and index 2 is the click event name.
            final String[] tags = getStatTags(item);
            LogWriter.logJson("recommendimpress", context.getResources()
                            .getString(R.string.json_type_main_page_recommend,
                                    position + 1, item.getAlg(),
                                    item.getId(),
                                    tags[0], tags[1], item.getUrl()));
            // Falls back to the copywriter text when the entry's name is blank.
            titleView.setText(StringUtils.isNotBlank(item.getName()) ? item.getName() :
                    item.getCopywriter());

            // Here position is the logged list position; the slot index is passed to loadCover
            // and to the long-press dialog.
            loadCover(item, viewType, slot);

            // A tap logs the same JSON as the impression plus the click event, then hands off to
            // the subclass's onItemClick.
            coverView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    LogWriter.logJson("recommendclick", context.getResources()
                            .getString(R.string.json_type_main_page_recommend,
                                    position + 1, item.getAlg(),
                                    item.getId(),
                                    tags[0], tags[1], item.getUrl()));
                    LogWriter.logEvent(tags[2]);
                    onItemClick(item);
                }
            });

            // Returning true consumes the long-press, so no tap fires afterwards.
            coverView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    showItemDialog(item, slot);
                    return true;
                }
            });

        }

        /**
         * The dialog shows the entry's copywriter. The dislike option text is passed only when the
         * entry allows disliking; otherwise null is passed.
         */
        private void showItemDialog(final MainPagerRcmdGridEntry entry, final int slotIndex) {
            LogWriter.logEvent("c32b");
            if (entry != null) {
                DialogHelper.showSimpleActionDialog(context,
                        null,
                        entry.getCopywriter(),
                        entry.isCanDislike() ? NeteaseMusicApplication.getInstance().getString(R.string.disLikeDaySong) : null,
                        R.string.viewRcmdDetail,
                        new MaterialDialog.ButtonCallback() {
                            @Override
                            public void onNegative(MaterialDialog dialog) {
                                // This branch repeats the tap programmatically, including its
                                // click logging, then opens the item.
                                super.onPositive(dialog);
                                coverView.performClick();
                            }

                            @Override
                            public void onPositive(MaterialDialog dialog) {
                                // This branch logs the event and asks for a replacement for the
                                // entry in this slot.
                                super.onNegative(dialog);
                                LogWriter.logEvent("c32c");
                                replaceEntry(entry, slotIndex);
                            }
                        });
            }
        }

        /**
         * Maps the entry type to a request type and to the view type of its group. Type 0 gives
         * request 1 and group 0, and also sends the filter ids of recent local music, requested
         * with a count of 15. Type 1 gives request 2 and group 4; type 3 gives request 3 and group
         * 2; type 5 gives request 6 and keeps group 3. Any other type gives request 0, which only
         * shows a failure toast and sends no request.
         */
        private void replaceEntry(final MainPagerRcmdGridEntry item, final int slotIndex) {

            SettingsPrefs.updateDisLikeDialogFlag((Boolean) null);
            int requestType;
            int groupViewType = 3;
            List<Long> alIds=new ArrayList<>();
            List<Long> alLocal=null;
            List<MainPagerRcmdGridEntry> foundEntries = new ArrayList<>();
            // The entry type decides the request type and the view type of the group holding the entry
            if (item.getType() == 0) {
                alLocal=new ArrayList<>();
                for(LocalMusicInfo info:LocalMusicManager.getInstance().getRecentMusic(15)){
                    alLocal.add(info.getFilterMusicId());
                }
                groupViewType = 0;
                requestType = 1;
            } else if (item.getType() == 1) {
                groupViewType = 4;
                requestType = 2;
            } else if (item.getType() == 3) {
                requestType = 3;
                groupViewType = 2;
            } else if (item.getType() == 5) {
                requestType = 6;
            } else {
                groupViewType = 0;
                requestType = 0;
            }

            // The group index is fixed here and applied to getItems() when the result arrives.
            final int groupIndex = findGroupIndex(groupViewType, item.getType(), item.getId(), foundEntries);

            if (requestType == 0) {
                PlaybackDialogs.showToastMessage(NeteaseMusicApplication
                        .getInstance().getString(R.string.operatFail));
            } else {
                // The ids of the other same-type entries in matching groups are sent along with
                // the request.
                for (MainPagerRcmdGridEntry entry : foundEntries) {
                    alIds.add(entry.getId());
                }

                new RequestTask(context, new RequestTask.ResultCallback() {
                    @Override
                    public void onResult(Object result) {
                        // Results are dropped when the context is null or is an Activity that is
                        // finishing. A non-Activity context always passes this check.
                        if (context != null && (!(context instanceof Activity) || !((Activity) context).isFinishing())) {
                            // A null result shows a failure toast. A String is shown as a toast,
                            // or the "no more recommend" text if it is blank. Any other result
                            // type is ignored.
                            if (result == null) {
                                PlaybackDialogs.showToastResId(R.string.operatFail);
                            } else if (result instanceof String) {
                                PlaybackDialogs.showToastMessage(StringUtils
                                        .isNotBlank(result.toString()) ? result.toString() :
                                        NeteaseMusicApplication.getInstance()
                                                .getString(R.string.noMoreRecommend));
                            } else if (result instanceof MainPagerRcmdGridEntry) {
                                List<MainPagerRcmdGridEntry> entries = getItems().get(groupIndex).getMainPagerRcmdEntryList();
                                if (entries != null) {
                                    // Removing and then inserting at the same index replaces only
                                    // this slot: [A, B, C] with slot 1 and result D becomes [A, D,
                                    // C]. notifyDataSetChanged then rebinds the rows.
                                    entries.remove(slotIndex);
                                    entries.add(slotIndex, (MainPagerRcmdGridEntry) result);
                                    notifyDataSetChanged();
                                }
                            }
                        }
                    }
                }, requestType, item.getId(), item.getAlg(), alIds,alLocal).request(new Void[0]);
            }
        }

        /**
         * Default cover loading uses the full picture URL. Subclasses override this to pick sized
         * or alternate URLs.
         */
        public void loadCover(MainPagerRcmdGridEntry item, int viewType, int position) {
            FrescoImageHelper.setImage(coverView, item.getPicUrl());
        }

        /**
         * Default sizing: a square cover one third of the row wide, with the title kept to the
         * same width.
         */
        public void setupSize() {
            coverView.getLayoutParams().width = getCoverWidth();
            coverView.getLayoutParams().height = getCoverHeight();
            titleView.getLayoutParams().width = getCoverWidth();
        }

        /**
         * Three columns separated by two gaps; integer division truncates. Example: contentWidth
         * 1020 and an interval of 15 give (1020 − 30) / 3 = 330.
         */
        public int getCoverWidth() {
            return (contentWidth - NeteaseMusicUtils.sumDimensions(R.dimen.mainPageInterval) * 2) / 3;
        }

        public int getCoverHeight() {
            return (int) (getCoverWidth() / squareRatio);
        }

        /**
         * Statistic tags: two values for the recommend json log and the click event name.
         */
        public abstract String[] getStatTags(MainPagerRcmdGridEntry data);

        /**
         * Called after the click has been logged, to open the tile's target.
         */
        public abstract void onItemClick(MainPagerRcmdGridEntry item);
    }

    /**
     * Playlist tile: a square cover with a play count overlay.
     */
    private class PlaylistItemHolder extends ItemHolder {

        public PlaylistItemHolder(View itemView) {
            super(itemView);
        }

        @Override
        public String[] getStatTags(MainPagerRcmdGridEntry item) {
            return new String[]{"user-playlist", "list", "c321"};
        }

        /**
         * Sets the play count, then loads a thumbnail sized by getImageWidth and getImageHeight,
         * passing 0 and the entry's high-quality flag.
         */
        @Override
        public void loadCover(MainPagerRcmdGridEntry item, int viewType, int position) {
            ((PlaylistDraweeView) coverView).setPlayCount(item.getPlayCount());

            ((PlaylistDraweeView) coverView).setCoverPrivacyAndQuality(ImageUrlUtils.getThumbnailUrlNoQuality(item.getPicUrl(), getImageWidth(), getImageHeight()),
                    0, item.isHighQuality());

        }

        /**
         * Requests at least a third of the row width, or the playlist cover dimension if that is
         * larger. A 1020 row gives 340 unless the dimension exceeds it.
         */
        private int getImageWidth() {
            return Math.max(contentWidth / 3, NeteaseMusicUtils.getDimensionPixels(R.dimen.playListImgCoverWitdh));
        }

        private int getImageHeight() {
            return (int) (getImageWidth() / squareRatio);
        }

        @Override
        public void onItemClick(MainPagerRcmdGridEntry item) {
            openPlaylist(item.getId(), item.getName(), item.getCopywriter(),
                    ImageUrlUtils.getThumbnailUrlNoQuality(item.getPicUrl(), getImageWidth(), getImageHeight()),
                    item.isCanDislike(), item.isHighQuality(), item.getPlayCount(), coverView);
        }
    }

    /**
     * Unique-resource tile. Its size depends on the slot it was built for, not on the default
     * square sizing.
     */
    private class UniqueItemHolder extends ItemHolder {

        // Slots 0 and 1 are half-width tiles, slot 2 is a full-width banner
        public UniqueItemHolder(View itemView, int position) {
            super(itemView);
            // Slots 0 and 1 use the half-width 16:9 getters below and match the parent and item
            // widths to the cover. For example, contentWidth 1020 and an interval of 20 give 500 ×
            // 281.
            if (position == 0 || position == 1) {
                coverView.getLayoutParams().width = getCoverWidth();
                coverView.getLayoutParams().height = getCoverHeight();
                ((View) coverView.getParent()).getLayoutParams().width = coverView.getLayoutParams().width;
                coverView.getHierarchy().setPlaceholderImage(
                        context.getResources().getDrawable(R.drawable.placeholder_disk_321));

                itemView.getLayoutParams().width = getCoverWidth();
            } else if (position == 2) {
                // The banner spans the whole row, and its height is the width divided by the fixed
                // constant below. With 1020 that gives 376. Slot numbers other than 0 to 2 get no
                // sizing.
                coverView.getLayoutParams().width = contentWidth;
                coverView.getLayoutParams().height = (int) (coverView.getLayoutParams().width / 2.706766917293233);
                coverView.getHierarchy().setPlaceholderImage(
                        context.getResources().getDrawable(R.drawable.placeholder_disk_321));
            }
        }

        /**
         * Two columns with one gap: (contentWidth − interval) / 2.
         */
        @Override
        public int getCoverWidth() {
            return (contentWidth - NeteaseMusicUtils.sumDimensions(R.dimen.mainPageInterval)) / 2;
        }

        @Override
        public int getCoverHeight() {
            return (int) (getCoverWidth() / coverRatio);
        }

        /**
         * Left empty because the base constructor calls it before the slot is known. The
         * slot-specific sizing happens in this class's constructor instead.
         */
        @Override
        public void setupSize() {
        }

        /**
         * The icon resource is chosen by entry type. The two half tiles use getSpicUrl and the
         * banner uses getPicUrl.
         */
        @Override
        public void loadCover(MainPagerRcmdGridEntry item, int viewType, int position) {
            ((UniqueDraweeView) coverView).setDrawableResource(UniqueResourceAdapter.getResourceIconRes(item.getType()),
                    position == 0 || position == 1 ? item.getSpicUrl() : item.getPicUrl());
        }

        /**
         * Maps the entry type to the log sign. Types not listed leave the sign as an empty string.
         */
        @Override
        public String[] getStatTags(MainPagerRcmdGridEntry item) {
            String sign = "";
            switch (item.getType()) {
                case 5:
                    sign = "mv";
                    break;
                case 1:
                    sign = "dj";
                    break;
                case 3:
                    sign = "album";
                    break;
                case 6:
                    sign = "topic";
                    break;
                case 19:
                    sign = "activity";
                    break;
                case 21:
                    sign = "eventactivity";
                    break;
            }
            return new String[]{"user-unique", sign, "c323"};
        }

        @Override
        public void onItemClick(MainPagerRcmdGridEntry item) {
            // Opening is delegated to UniqueResourceActivity by entry type, id and the entry's
            // unique object.
            UniqueResourceActivity.openByType(context, item.getType(), item.getId(), item.getUniqueObject(), false, 0);
        }
    }

    /**
     * New-music tile: a square album cover with an artist line under the title.
     */
    private class NewMusicItemHolder extends ItemHolder {

        private TextView artistText;

        public NewMusicItemHolder(View itemView) {
            super(itemView);
            artistText = (TextView) itemView.findViewById(R.id.mainPagerGridTextViewSecond);
            // The artist line is given the same width as the square cover.
            artistText.getLayoutParams().width = getCoverWidth();
        }

        @Override
        public void bindItem(MainPagerRcmdGridEntry item, final int viewType, final int position, final int slot) {
            super.bindItem(item, viewType, position, slot);
            artistText.setText(item.getArtistName());
        }

        /**
         * Loads a thumbnail sized by this holder's own image getters, not the full picture URL.
         */
        @Override
        public void loadCover(MainPagerRcmdGridEntry item, int viewType, int position) {
            FrescoImageHelper.setImage(coverView, ImageUrlUtils.getThumbnailUrlNoQuality(item.getPicUrl(), getImageWidth(), getImageHeight()));
        }

        /**
         * Same rule as the playlist tile, but the floor is the album cover dimension.
         */
        private int getImageWidth() {
            return Math.max(contentWidth / 3, NeteaseMusicUtils.getDimensionPixels(R.dimen.albumImgCoverWidth));
        }

        private int getImageHeight() {
            return (int) (getImageWidth() / squareRatio);
        }

        @Override
        public void onItemClick(MainPagerRcmdGridEntry item) {
            openAlbum(item.getId(), item.getName(), item.getCopywriter(),
                    ImageUrlUtils.getThumbnailUrlNoQuality(item.getPicUrl(), getImageWidth(), getImageHeight()), coverView);
        }

        @Override
        public String[] getStatTags(MainPagerRcmdGridEntry item) {
            return new String[]{"user-newmusic", "album", "c325"};
        }
    }

    /**
     * MV tile: two columns with 16:9 covers and an artist line.
     */
    private class MvItemHolder extends ItemHolder {

        private TextView artistText;

        public MvItemHolder(View itemView) {
            super(itemView);
            artistText = (TextView) itemView.findViewById(R.id.mainPagerGridTextViewSecond);
            // getCoverWidth dispatches to this class's half-width override, so the artist line
            // matches the wide cover.
            artistText.getLayoutParams().width = getCoverWidth();
        }

        /**
         * For example, contentWidth 1020 and an interval of 20 give a width of 500, and
         * getCoverHeight then gives 281.
         */
        @Override
        public int getCoverWidth() {
            return (contentWidth - NeteaseMusicUtils.sumDimensions(R.dimen.mainPageInterval)) / 2;
        }

        @Override
        public int getCoverHeight() {
            return (int) (getCoverWidth() / coverRatio);
        }

        /**
         * The play count is set after the base bind, which has already loaded the cover image.
         */
        @Override
        public void bindItem(MainPagerRcmdGridEntry item, final int viewType, final int position, final int slot) {
            super.bindItem(item, viewType, position, slot);
            artistText.setText(item.getArtistName());
            ((MVDraweeView) coverView).setPlayCount(item.getPlayCount());
        }

        @Override
        public void loadCover(MainPagerRcmdGridEntry item, int viewType, int position) {
            ((MVDraweeView) coverView).setImage(item.getPicUrl());
        }

        @Override
        public String[] getStatTags(MainPagerRcmdGridEntry item) {
            return new String[]{"user-mv", "mv", "c327"};
        }

        @Override
        public void onItemClick(MainPagerRcmdGridEntry item) {
            // The MV player is titled with the copywriter, not with the entry name.
            openMvPlayer(item.getId(), item.getCopywriter());
        }
    }

    /**
     * Radio tile: a square cover with the program brand overlaid.
     */
    private class RadioItemHolder extends ItemHolder {

        public RadioItemHolder(View itemView) {
            super(itemView);
        }

        /**
         * Shows the program's brand, or an empty string when the entry has no program.
         */
        @Override
        public void bindItem(MainPagerRcmdGridEntry item, final int viewType, final int position, final int slot) {
            super.bindItem(item, viewType, position, slot);
            ((RadioDraweeView) coverView).setRadioInfo(item.getProgram() != null ? item.getProgram().getBrand() : "");
        }

        @Override
        public void loadCover(MainPagerRcmdGridEntry item, int viewType, int position) {
            ((RadioDraweeView) coverView).setImage(item.getPicUrl());
        }

        @Override
        public String[] getStatTags(MainPagerRcmdGridEntry data) {
            return new String[]{"user-djradio", "dj", "c329"};
        }

        /**
         * Does nothing without a program. A blank reason is filled with the copywriter on the
         * program object itself, so later opens of the same entry see that reason. No extra event
         * is logged, because the tap already logged its own.
         */
        @Override
        public void onItemClick(MainPagerRcmdGridEntry item) {
            Program program = item.getProgram();
            if (program == null) {
                return;
            }
            if (StringUtils.isBlank(program.getReason())) {
                program.setReason(item.getCopywriter());
            }
            openDjProgram(false, program);
        }
    }
}
