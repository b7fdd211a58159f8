/*
 * Builds the ordered list of bottom-sheet entries for each kind of screen: song, program, radio,
 * profile, MV, local music, "my music" entries and playlists. For song menus, collectMenuTypes
 * first decides which MusicAction values apply to the MusicInfo. Each action then becomes an item
 * through a screen-specific factory, applyMenuExtras adjusts titles and enabled flags, and a
 * reward entry is appended when the song allows it. Some builders request the unsorted full song
 * list, strip actions that do not fit their screen, append player-only entries, and sort once at
 * the end. The factory holds no state of its own: every call builds new lists, reading the session
 * user id, the AntiSpam whitelist and the upgrade status as it goes.
 */
package com.netease.cloudmusic.ui.BottomSheetDialog;

import android.content.Context;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;

import com.netease.cloudmusic.NeteaseMusicApplication;
import com.netease.cloudmusic.activity.ScanMusicActivity;
import com.netease.cloudmusic.callback.MusicInfoCallback;
import com.netease.cloudmusic.callback.MvCallback;
import com.netease.cloudmusic.callback.ProgramCallback;
import com.netease.cloudmusic.coolpad.R;
import com.netease.cloudmusic.fragment.DailyRcmdMusicFragment;
import com.netease.cloudmusic.fragment.TrashMusicFragment;
import com.netease.cloudmusic.meta.MV;
import com.netease.cloudmusic.meta.MusicInfo;
import com.netease.cloudmusic.meta.MusicRewardInfo;
import com.netease.cloudmusic.meta.Profile;
import com.netease.cloudmusic.meta.Program;
import com.netease.cloudmusic.meta.Radio;
import com.netease.cloudmusic.meta.virtual.LocalMusicInfo;
import com.netease.cloudmusic.meta.virtual.LocalMusicOtherEntry;
import com.netease.cloudmusic.meta.virtual.MyMusicEntry;
import com.netease.cloudmusic.module.report.AntiSpam;
import com.netease.cloudmusic.module.report.ReportDialog;
import com.netease.cloudmusic.service.PlayService;
import com.netease.cloudmusic.service.upgrade.TotalUpgradeManager;
import com.netease.cloudmusic.service.upgrade.UpgradeStatus;
import com.netease.cloudmusic.session.SessionManager;
import com.netease.cloudmusic.theme.core.ThemeResourceManager;
import com.netease.cloudmusic.utils.NeteaseMusicUtils;
import com.netease.cloudmusic.utils.StringUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;

/**
 * Builds the bottom sheet entry lists for each screen. Each public builder except
 * getPlaylistMenuItems, and getMusicMenuItemsFull with sort false, sorts by action id before
 * returning, so the order entries are added in only decides ties.
 */
public class BottomSheetMenuFactory {
    /**
     * Appends the applicable actions to globalMenuItem; a null item adds nothing. For any non-null
     * item, ADD_NEXT_PLAY and Sub are always added, and Delete is added only when a callback
     * exists. Comment_Music, Share, Artist, Album and Mv all need getFilterMusicId() > 0. For
     * example, a song with no local file, filter id 0 and no color ring yields just
     * [ADD_NEXT_PLAY, Sub], plus Delete if a callback was given.
     */
    private static void collectMenuTypes(ArrayList<MusicAction> globalMenuItem,MusicInfo item, int type, MusicInfoCallback deleteCallback){
        if(item==null)
            return;
        boolean exist= MusicInfo.isMusicFileStrictExist(item);
        globalMenuItem.add(MusicAction.ADD_NEXT_PLAY);
        globalMenuItem.add(MusicAction.Sub);
        if(deleteCallback!=null)
            globalMenuItem.add(MusicAction.Delete);
        if(exist)
            globalMenuItem.add(MusicAction.Ring);//铃声跟下载按钮不能同时显示
        else if(item.getFilterMusicId()>0)
            globalMenuItem.add(MusicAction.Download_Music);
        // Download_Music above and this whole block share the positive filter-id condition, so a
        // song without one gets neither a download entry nor any of the online entries.
        if(item.getFilterMusicId()>0){
            if(!item.isPrivateCloudNotMatchMusic()){
                globalMenuItem.add(MusicAction.Comment_Music);
            }
            globalMenuItem.add(MusicAction.Share);
            // Artist is offered either for catalogued artists or for a private-cloud song whose
            // artist text is not blank.
            if(item.getArtists().size()>0||(item.getCloudSong()!=null&&(StringUtils.isNotBlank(item.getCloudSong().getArtist()))))
                globalMenuItem.add(MusicAction.Artist);
            // Type 2 never gets an Album entry, whatever the album data holds.
            if(type!= 2 && (item.getAlbum().getId()>0||(item.getCloudSong()!=null&&StringUtils.isNotBlank(item.getCloudSong().getAlbum())))){
                globalMenuItem.add(MusicAction.Album);
            }
            if(item.isHasMV())
                globalMenuItem.add(MusicAction.Mv);
        }
        // ColorRing does not depend on the filter id, so it can appear even on songs that have no
        // online entries.
        if(item.hasColorRing()){
            globalMenuItem.add(MusicAction.ColorRing);
        }
    }

    /**
     * Turns each collected action into an item through createItem, which also puts the comment
     * count into the Comment_Music title. The delete callback is attached only to the Delete
     * entry. Passing sort false lets callers remove entries and append more before sorting once
     * themselves.
     */
    public static ArrayList<BottomSheetMenuItem> getMusicMenuItemsFull(Context context, MusicInfo item, int type, MusicInfoCallback deleteCallback, boolean sort) {
        ArrayList<MusicAction> globalMenuItem = new ArrayList<MusicAction>();

        collectMenuTypes(globalMenuItem, item, type, deleteCallback);
        ArrayList<BottomSheetMenuItem> sheetList = new ArrayList<BottomSheetMenuItem>(globalMenuItem.size());
        for (MusicAction actionType : globalMenuItem) {
            BottomSheetMenuItem sheet = BottomSheetMenuItem.createItem(context, item, type, actionType);
            if (actionType == MusicAction.Delete && deleteCallback != null) {
                sheet.setDeleteCallback(deleteCallback);
            }
            applyMenuExtras(sheet, actionType, item);
            sheetList.add(sheet);
        }

        // The reward entry is added after the loop, so it never passes through applyMenuExtras.
        // get(0) needs a non-empty artist list here, and the matched music id is used as the
        // reward target.
        if (item.canReward()) {
            addRewardItem(sheetList, context, item, MusicAction.Reward, type, item.getArtists().get(0).getId(), item.getMatchedMusicId(), item.getMusicName());
        }
        return sort ? sortByOrder(sheetList) : sheetList;
    }

    /**
     * Same list as getMusicMenuItemsFull, always sorted by action id.
     */
    public static ArrayList<BottomSheetMenuItem> getMusicMenuItemsByType(Context context, MusicInfo item, int type, MusicInfoCallback deleteCallback) {
        return getMusicMenuItemsFull(context, item, type, deleteCallback, true);
    }

    /**
     * Builds the player menu. It starts from the unsorted type-101 list with no delete callback,
     * removes six actions, appends Quality, CloseOnTime, SimilarRcmd and INTO_VEHICLE_FM (each
     * with type 0), and then sorts everything together.
     */
    public static ArrayList<BottomSheetMenuItem> getMusicMenuItems(Context context, MusicInfo item, MusicInfoBottomSheet.OnActionListener onActionListener) {
        ArrayList<BottomSheetMenuItem> sortMenuItems = getMusicMenuItemsFull(context, item, 101, null, false);

        // Removal goes through Iterator.remove because removing inside a for-each loop over the
        // same ArrayList would throw ConcurrentModificationException.
        Iterator<BottomSheetMenuItem> it = sortMenuItems.iterator();
        while (it.hasNext()) {
            BottomSheetMenuItem menuItem = it.next();
            MusicAction action = menuItem.getActionType();
            if (action == MusicAction.Comment_Music
                    || action == MusicAction.Share
                    || action == MusicAction.Delete
                    || action == MusicAction.Ring
                    ||action == MusicAction.ADD_NEXT_PLAY
                    || action==MusicAction.Download_Music) {
                it.remove();
            }
        }

        // The appended entries are created directly rather than collected, so applyMenuExtras does
        // not touch them.
        sortMenuItems.add(createBitrateItem(context, item, onActionListener));
        sortMenuItems.add(new BottomSheetMenuItem(context, item, BottomSheetMenuItem.createAction(MusicAction.CloseOnTime), 0, MusicAction.CloseOnTime));
        sortMenuItems.add(new BottomSheetMenuItem(context, item, BottomSheetMenuItem.createAction(MusicAction.SimilarRcmd), 0, MusicAction.SimilarRcmd));
        sortMenuItems.add(new BottomSheetMenuItem(context, item, BottomSheetMenuItem.createAction(MusicAction.INTO_VEHICLE_FM), 0, MusicAction.INTO_VEHICLE_FM));

        return sortByOrder(sortMenuItems);
    }

    /**
     * Menu for a song that belongs to a program. It offers CloseOnTime, INTO_VEHICLE_FM, a
     * Program_Reward entry when the program takes rewards, and a REPORT entry when the DJ is
     * neither the logged-in user nor whitelisted.
     */
    public static ArrayList<BottomSheetMenuItem> getProgramMusicMenuItems(Context context, MusicInfo item, Program program) {
        ArrayList<BottomSheetMenuItem> sheetItems = new ArrayList<BottomSheetMenuItem>();

        sheetItems.add(new BottomSheetMenuItem(context, item, BottomSheetMenuItem.createAction(MusicAction.CloseOnTime), 102, MusicAction.CloseOnTime));
        sheetItems.add(new BottomSheetMenuItem(context, item, BottomSheetMenuItem.createAction(MusicAction.INTO_VEHICLE_FM), 0, MusicAction.INTO_VEHICLE_FM));
        if (program.isReward()) {
            // Program rewards target the DJ id and the program id, and log with click code 100.
            addRewardItem(sheetItems, context, item, MusicAction.Program_Reward, 100, program.getDjId(), program.getId(), program.getName());
        }

        // program.getDj() must be non-null here. The report is hidden both for the user's own
        // programs and for whitelisted users.
        long uid = program.getDj().getUserId();
        if (uid != SessionManager.getInstance().getUserId() && !AntiSpam.isWhitelisted(uid)) {
            // The anonymous action captures context and program, so the program id is read when
            // the entry is tapped and 3001 is passed as the report type.
            BottomSheetMenuItem reportItem = new BottomSheetMenuItem(context, item, new BottomSheetItem.OnItemAction() {
                @Override
                public void onAction(BottomSheetItem item) {
                    ReportDialog.reportByType(context, 3001, program.getId());
                }
            }, 102, MusicAction.REPORT);
            sheetItems.add(reportItem);
        }


        return sortByOrder(sheetItems);
    }

    /**
     * Compact variant of getMusicMenuItems that starts from the type-102 list. It removes only
     * four actions, so Share and Download_Music stay, and SimilarRcmd is not appended.
     */
    public static ArrayList<BottomSheetMenuItem> getCompactMusicMenuItems(Context context, MusicInfo item, MusicInfoBottomSheet.OnActionListener onActionListener) {
        ArrayList<BottomSheetMenuItem> sortMenuItems = getMusicMenuItemsFull(context, item, 102, null, false);

        Iterator<BottomSheetMenuItem> it = sortMenuItems.iterator();
        while (it.hasNext()) {
            BottomSheetMenuItem menuItem = it.next();
            MusicAction action = menuItem.getActionType();
            if (action == MusicAction.Comment_Music
                    || action == MusicAction.Delete
                    ||action == MusicAction.Ring
                    ||action == MusicAction.ADD_NEXT_PLAY) {
                it.remove();
            }
        }

        sortMenuItems.add(createBitrateItem(context, item, onActionListener));
        sortMenuItems.add(new BottomSheetMenuItem(context, item, BottomSheetMenuItem.createAction(MusicAction.CloseOnTime), 0, MusicAction.CloseOnTime));
        sortMenuItems.add(new BottomSheetMenuItem(context, item, BottomSheetMenuItem.createAction(MusicAction.INTO_VEHICLE_FM), 0, MusicAction.INTO_VEHICLE_FM));

        return sortByOrder(sortMenuItems);
    }

    /**
     * Builds the Quality entry as a MusicInfoBottomSheet and writes the current quality into its
     * title.
     */
    private static BottomSheetMenuItem createBitrateItem(Context context, MusicInfo item, MusicInfoBottomSheet.OnActionListener onActionListener) {
        BottomSheetMenuItem bitrateItem = new MusicInfoBottomSheet(context, item, onActionListener, 0, MusicAction.Quality);
        // Fallback chain: the current bitrate, then a positive bitrate stored on a LocalMusicInfo,
        // then the app default. A zero value at each step moves on to the next.
        int bitrate = item.getCurrentBitRate();
        if (bitrate == 0 && (item instanceof LocalMusicInfo) && ((LocalMusicInfo) item).getBitrate() > 0) {
            bitrate = ((LocalMusicInfo) item).getBitrate();
        }
        if (bitrate == 0) {
            bitrate = NeteaseMusicUtils.getDefaultBitrate();
        }
        String bitrateText;
        // Anything above 400000 shows as "SQ". Otherwise integer division truncates to kbit, e.g.
        // 320000 gives "320kbit/s" and 192500 gives "192kbit/s".
        if (bitrate > 400000) {
            bitrateText = "SQ";
        } else {
            bitrateText = (bitrate / 1000) + "kbit/s";
        }

        // Local files, and songs whose download state for this id is 2, cannot switch quality.
        // Their entry is disabled and the text is wrapped in the local-file string.
        if (item instanceof LocalMusicInfo ||
                NeteaseMusicApplication.getInstance().getDownloadManager().getDownloadState(1,
                        item.getId(), null, false) == 2) {
            bitrateText = context.getString(R.string.localFileBitrate, bitrateText);
            bitrateItem.setEnabled(false);
        } else if (item.isPrivateCloudSong()) {
            bitrateItem.setEnabled(false);
            bitrateText = context.getString(R.string.privateCloudMusicBitrate, bitrateText);
        } else if (!item.isPayAndNotVip() && NeteaseMusicUtils.isAutoSelectBitrate()) {
            bitrateText = context.getString(R.string.autoSelect);
        }

        // A one-line title is used when the user is any VIP, the song is not fee(8), it is paid,
        // private-cloud or local. Otherwise a second, smaller grey line prompts opening VIP.
        if (SessionManager.getInstance().isAnyVip() || !item.getSp().isFee(8) || item.isPayedMusic() || item.isPrivateCloudSong() || item instanceof LocalMusicInfo) {
            bitrateItem.setTitle(context.getString(R.string.menuChangeBitrate, bitrateText));
        } else {
            // The newline stays on titleNormal, so the spans starting at titleNormal.length()
            // cover only the second line: 10dp size and the theme color.
            String titleNormal = context.getString(R.string.menuChangeBitrate, bitrateText) + "\n";
            String titleSmall = context.getString(R.string.openVipEnjoyHigher);
            SpannableString spannableTitle = new SpannableString(titleNormal + titleSmall);
            // SPAN_EXCLUSIVE_EXCLUSIVE keeps the spans from spreading to text inserted at either
            // edge.
            spannableTitle.setSpan(new AbsoluteSizeSpan(NeteaseMusicUtils.dpToPx(10)), titleNormal.length(), (titleNormal + titleSmall).length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            spannableTitle.setSpan(new ForegroundColorSpan(ThemeResourceManager.getInstance().getColor(R.color.theme_color_c5_888)), titleNormal.length(), (titleNormal + titleSmall).length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            bitrateItem.setTitle(spannableTitle);
        }

        return bitrateItem;
    }

    /**
     * Restore menu for a trashed song: one Restore entry built by CommentItem.create with the
     * delete listener. Sorting a single entry leaves it unchanged.
     */
    public static ArrayList<CommentItem> getRestoreMenuItems(Context context, MusicInfo item, final TrashMusicFragment.OnDeleteListener onDeleteListener) {
        ArrayList<CommentItem> sheetDialogs = null;
        ArrayList<MusicAction> globalMenuItem = new ArrayList<MusicAction>(1);
        globalMenuItem.add(MusicAction.Restore);

        sheetDialogs = new ArrayList<CommentItem>(globalMenuItem.size());

        for (MusicAction actionType : globalMenuItem) {
            sheetDialogs.add(CommentItem.create(context, item, actionType, onDeleteListener));
        }
        return sortByOrder(sheetDialogs);
    }
    /**
     * Song menu for flagged lists. It collects with type 1, so Album is allowed, and builds every
     * entry through FlaggedMusicBottomSheetDialog.createFlagged with the isLike flag.
     */
    public static ArrayList<BottomSheetMenuItem> getSongMenuItems(Context context,boolean isLike,boolean daily_music,MusicInfo item,MusicInfoCallback deleteCallback){
        ArrayList<BottomSheetMenuItem> sheetDialogs = null;
        ArrayList<MusicAction> globalMenuItem = new ArrayList<MusicAction>();

        collectMenuTypes(globalMenuItem,item,1,deleteCallback);
        sheetDialogs = new ArrayList<BottomSheetMenuItem>(globalMenuItem.size());
        for (MusicAction actionType : globalMenuItem) {
            BottomSheetMenuItem sheet = FlaggedMusicBottomSheetDialog.createFlagged(context,isLike,item, actionType);
            // Unlike the full song menu, the delete callback is set on every entry, not only on
            // Delete.
            sheet.setDeleteCallback(deleteCallback);
            applyMenuExtras(sheet, actionType, item);
            sheetDialogs.add(sheet);
        }
        if(item.canReward()){
            // Logs click code 106 for daily music and 1 otherwise. The reward targets item.getId()
            // rather than the matched id used in getMusicMenuItemsFull.
            addRewardItem(sheetDialogs, context, item, MusicAction.Reward, daily_music?106:1, item.getArtists().get(0).getId(), item.getId(), item.getMusicName());
        }

        return sortByOrder(sheetDialogs);
    }
    /**
     * Daily-recommendation menu. Day_Dislike is placed before the collected actions; every entry
     * is a DailyRcmdSheet that receives the change listener.
     */
    public static ArrayList<BottomSheetMenuItem> getDailyRcmdMenuItems(Context context, MusicInfo item,
                                                                  DailyRcmdMusicFragment.MusicChangeListener listener, MusicInfoCallback deleteCallback) {
        ArrayList<MusicAction> globalMenuItem = new ArrayList<>();
        globalMenuItem.add(MusicAction.Day_Dislike);
        // Here the delete callback only decides whether Delete is collected. It is never set on
        // any sheet.
        collectMenuTypes(globalMenuItem, item, 15, deleteCallback);
        ArrayList<BottomSheetMenuItem> sheetItems = new ArrayList<>();
        for (MusicAction actionType : globalMenuItem) {
            DailyRcmdSheet sheet = DailyRcmdSheet.create(context, item, actionType, listener);
            applyMenuExtras(sheet, actionType, item);
            sheetItems.add(sheet);
        }
        if (item.canReward()) {
            addRewardItem(sheetItems, context, item, MusicAction.Reward, 15, item.getArtists().get(0).getId(), item.getId(), item.getMusicName());
        }
        return sortByOrder(sheetItems);
    }

    /**
     * Always exactly one entry: Radio_DELETE with type 2 for the user's own radio, otherwise
     * Radio_RECORD with type 1.
     */
    public static ArrayList<RadioBottomSheet> getRadioMenuItems(Context context, boolean isMine, Radio item) {
        ArrayList<RadioBottomSheet> sheetItems = new ArrayList<RadioBottomSheet>();

        if (isMine) {
            sheetItems.add(RadioBottomSheet.create(context, item, 2, MusicAction.Radio_DELETE));
        } else {
            sheetItems.add(RadioBottomSheet.create(context, item, 1, MusicAction.Radio_RECORD));
        }

        return sortByOrder(sheetItems);
    }

    /**
     * Program menus chosen by type. Type 2 varies with ownership, type 1 gives comment, delete,
     * share and ringtone, type 4 gives delete only, and type 3 gives delete and upload. Any other
     * type returns an empty list.
     */
    public static ArrayList<ProgramBottomSheetDialog> getProgramMenuItems(Context context, Program program, int type, ProgramCallback callback) {
        ArrayList<ProgramBottomSheetDialog> sheetItems = new ArrayList<>();
        if (type == 2) {
            sheetItems.add(ProgramBottomSheetDialog.create(context, program, MusicAction.Program_Comment, type, callback));
            sheetItems.add(ProgramBottomSheetDialog.create(context, program, MusicAction.Program_DOWNLOAD, type, callback));
            // Ownership is judged by comparing the program's DJ id with the session user id.
            long uid = program.getDjId();
            if (uid == SessionManager.getInstance().getUserId()) {
                // 自己的电台节目
                sheetItems.add(ProgramBottomSheetDialog.create(context, program, MusicAction.Program_Delete, type, callback));
                sheetItems.add(ProgramBottomSheetDialog.create(context, program, MusicAction.Program_Edit, type, callback));
                sheetItems.add(ProgramBottomSheetDialog.create(context, program, MusicAction.Program_Share, type, callback));
            } else {
                // Other users' programs get REPORT only when the DJ is not whitelisted, but Share
                // is always offered.
                if (!AntiSpam.isWhitelisted(uid)) {
                    ProgramBottomSheetDialog reportItem = new ProgramBottomSheetDialog(context, program, new BottomSheetItem.OnItemAction() {
                        @Override
                        public void onAction(BottomSheetItem item) {
                            ReportDialog.reportByType(context, 3001, program.getId());
                        }
                    }, type, MusicAction.REPORT, callback);
                    sheetItems.add(reportItem);
                }
                sheetItems.add(ProgramBottomSheetDialog.create(context, program, MusicAction.Program_Share, type, callback));
            }
        } else if (type == 1) {
            sheetItems.add(ProgramBottomSheetDialog.create(context, program, MusicAction.Program_Comment, type, callback));
            sheetItems.add(ProgramBottomSheetDialog.create(context, program, MusicAction.Program_Delete, type, callback));
            sheetItems.add(ProgramBottomSheetDialog.create(context, program, MusicAction.Program_Share, type, callback));
            sheetItems.add(ProgramBottomSheetDialog.create(context, program, MusicAction.Program_RINGTONE, type, callback));
        } else if (type == 4) {
            sheetItems.add(ProgramBottomSheetDialog.create(context, program, MusicAction.Program_Delete, type, callback));
        } else if (type == 3) {
            sheetItems.add(ProgramBottomSheetDialog.create(context, program, MusicAction.Program_Delete, type, callback));
            sheetItems.add(ProgramBottomSheetDialog.create(context, program, MusicAction.Program_UPLOAD, type, callback));
        }

        return sortByOrder(sheetItems);
    }

    /**
     * Local-music song menu. The context must be a ScanMusicActivity and the item a
     * LocalMusicInfo, because both are cast below and a ClassCastException would follow otherwise.
     */
    public static ArrayList<BottomSheetMenuItem> getLocalMusicMenuItems(Context context, MusicInfo item, MusicInfoCallback deleteCallback, BottomSheetMenuItem.ItemAction restAction, BottomSheetMenuItem.ClickAction action) {
        ArrayList<MusicAction> globalMenuItem = new ArrayList<MusicAction>();
        // Type 6 is used both when collecting and when creating items, so the local rules apply
        // consistently.
        collectMenuTypes(globalMenuItem,item,6,deleteCallback);
        if(!NeteaseMusicUtils.isCloudUploadDisabled()){
                globalMenuItem.add(MusicAction.UploadToCloudDisk);
        }
        globalMenuItem.add(MusicAction.UpgradeQuality);
        globalMenuItem.add(MusicAction.CheckMusicInfo);
        // RestoreMusicInfo is offered only for a song that has been matched online but is not a
        // download.
        if (item.getMatchedMusicId() > 0 && !((LocalMusicInfo) item).isDownloaded()) {
            globalMenuItem.add(MusicAction.RestoreMusicInfo);
        }
        ArrayList<BottomSheetMenuItem> sheetDialogs = new ArrayList<BottomSheetMenuItem>(globalMenuItem.size());
        // Each action gets its own hook: Delete gets the delete callback, RestoreMusicInfo the
        // restore action, and CheckMusicInfo the click action.
        for (MusicAction actionType : globalMenuItem) {
            BottomSheetMenuItem sheet = BottomSheetMenuItem.createItem(context, item, 6, actionType);
            if (actionType == MusicAction.Delete) {
                sheet.setDeleteCallback(deleteCallback);
            } else if (actionType == MusicAction.RestoreMusicInfo) {
                sheet.setItemAction(restAction);
            } else if (actionType == MusicAction.CheckMusicInfo) {
                sheet.setCallback(action);
            } else if (actionType == MusicAction.Sub) {
                // Sub gets a local-specific title. applyMenuExtras does not handle Sub, so that
                // title survives.
                sheet.setTitle(context.getResources().getString(R.string.menuAddLocalMusicToPlayList));
                // Sub and UpgradeQuality share one rule: disabled while a total upgrade runs,
                // while the upgrade status is busy, or while the activity is in edit mode.
                sheet.setEnabled(!TotalUpgradeManager.isUpgrading() && !UpgradeStatus.isBusy() && !(((ScanMusicActivity) context).isInEditMode()));
            } else if (actionType == MusicAction.UpgradeQuality) {
                sheet.setEnabled(!TotalUpgradeManager.isUpgrading() && !UpgradeStatus.isBusy() && !(((ScanMusicActivity) context).isInEditMode()));
            }
            applyMenuExtras(sheet, actionType, item);
            sheetDialogs.add(sheet);
        }
        return sortByOrder(sheetDialogs);
    }

    /**
     * Menu for a local-music group entry: LocalPlay, LocalAddToPlayList, UploadListToCloudDisk
     * unless cloud upload is disabled, then LocalDelete.
     */
    public static ArrayList<LocalMusicOtherSheet> getLocalOtherMenuItems(Context context, LocalMusicOtherEntry entry, LocalMusicOtherSheet.OnEntryClickListener listener) {
        ArrayList<MusicAction> globalMenuItem = new ArrayList<MusicAction>();
        globalMenuItem.add(MusicAction.LocalPlay);
        globalMenuItem.add(MusicAction.LocalAddToPlayList);
        if(!NeteaseMusicUtils.isCloudUploadDisabled()){
                globalMenuItem.add(MusicAction.UploadListToCloudDisk);
        }
        globalMenuItem.add(MusicAction.LocalDelete);
        ArrayList<LocalMusicOtherSheet> sheets = new ArrayList<>(globalMenuItem.size());
        for (MusicAction actionType : globalMenuItem) {
            LocalMusicOtherSheet sheet = new LocalMusicOtherSheet(context, listener, actionType, entry);
            sheets.add(sheet);
            if(actionType==MusicAction.LocalAddToPlayList){
                // Uses the same upgrade/busy/edit-mode rule as the local song menu, so the context
                // must again be a ScanMusicActivity.
                sheet.setEnabled(!TotalUpgradeManager.isUpgrading() && !UpgradeStatus.isBusy() && !(((ScanMusicActivity) context).isInEditMode()));
            }
        }
        return BottomSheetMenuFactory.sortByOrder(sheets);
    }

    /**
     * FOLLOWED_MSG is always present. FOLLOWED_ALIAS is added only when the profile's user is not
     * whitelisted.
     */
    public static ArrayList<ProfileBottomSheet> getProfileMenuItems(Context context, Profile profile) {
        ArrayList<ProfileBottomSheet> sheetItems = new ArrayList<ProfileBottomSheet>();
        sheetItems.add(ProfileBottomSheet.create(context, profile, 0, MusicAction.FOLLOWED_MSG));
        if (!AntiSpam.isWhitelisted(profile.getUserId())) {
            sheetItems.add(ProfileBottomSheet.create(context, profile, 1, MusicAction.FOLLOWED_ALIAS));
        }
        return sortByOrder(sheetItems);
    }

    /**
     * MY_MUSIC_DOWNLOAD is always present, entry types 3 and 4 add MY_MUSIC_DELETE, and only type
     * 3 also adds MY_MUSIC_EDIT. For example, type 4 gives download and delete.
     */
    public static ArrayList<MyMusicMenuItem> getMyMusicMenuItems(Context context, MyMusicEntry entry) {
        ArrayList<MyMusicMenuItem> sheetItems = new ArrayList<MyMusicMenuItem>();

        sheetItems.add(MyMusicMenuItem.createItem(context, entry, 0, MusicAction.MY_MUSIC_DOWNLOAD));
        if (entry.getType() == 3 || entry.getType() == 4) {
            sheetItems.add(MyMusicMenuItem.createItem(context, entry, 0, MusicAction.MY_MUSIC_DELETE));
            if (entry.getType() == 3) {
                sheetItems.add(MyMusicMenuItem.createItem(context, entry, 0, MusicAction.MY_MUSIC_EDIT));
            }
        }

        return sortByOrder(sheetItems);
    }

    /**
     * Always the same three MV entries, each carrying the caller's type and callback.
     */
    public static ArrayList<MvSheet> getMvMenuItems(Context context, MV item, int type, MvCallback mvCallback) {
        ArrayList<MvSheet> sheetMenuItems = new ArrayList<MvSheet>();
        sheetMenuItems.add(MvSheet.create(context, item, type, mvCallback, MusicAction.MV_ARTIST));
        sheetMenuItems.add(MvSheet.create(context, item, type, mvCallback, MusicAction.MV_SHARE));
        sheetMenuItems.add(MvSheet.create(context, item, type, mvCallback, MusicAction.MV_DELETE));
        return sortByOrder(sheetMenuItems);
    }

    // Returned in insertion order, without sorting.
    public static ArrayList<IndexedBottomSheet> getPlaylistMenuItems(Context context, int type, int position, IndexedBottomSheet.OnIndexSelectedListener listener) {
        // Only the MY_MUSIC_MANAGE_PLAYLIST entry receives the index listener. Type 103
        // additionally puts MY_MUSIC_CREATED_PLAYLIST_NEW first.
        ArrayList<IndexedBottomSheet> sheetItems = new ArrayList<IndexedBottomSheet>();
        if (type == 103) {
            sheetItems.add(IndexedBottomSheet.create(context, position, BottomSheetItem.createAction(MusicAction.MY_MUSIC_CREATED_PLAYLIST_NEW), type, MusicAction.MY_MUSIC_CREATED_PLAYLIST_NEW));
            sheetItems.add(IndexedBottomSheet.create(context, position, BottomSheetItem.createAction(MusicAction.MY_MUSIC_MANAGE_PLAYLIST), type, MusicAction.MY_MUSIC_MANAGE_PLAYLIST, listener));
        } else {
            sheetItems.add(IndexedBottomSheet.create(context, position, BottomSheetItem.createAction(MusicAction.MY_MUSIC_MANAGE_PLAYLIST), type, MusicAction.MY_MUSIC_MANAGE_PLAYLIST, listener));
        }
        return sheetItems;
    }

    /**
     * Program_Reward creates a MusicRewardInfo of type 2, and any other action type 1. The entry's
     * own type is 0, and rewardType is used only as the click log code. matchedMusicId receives
     * whichever id the caller chose: a matched id, a song id or a program id.
     */
    private static void addRewardItem(ArrayList<BottomSheetMenuItem> dst, Context context, MusicInfo info, MusicAction action, int rewardType, long artistId, long matchedMusicId, String musicName) {
        int type = action == MusicAction.Program_Reward ? 2 : 1;
        RewardItem item = new RewardItem(context, new MusicRewardInfo(matchedMusicId, artistId, type), info,
                BottomSheetItem.createAction(action), 0, action);
        // The music or program name is passed as the reward count text.
        item.setRewardCountText(musicName);
        item.logClickCode(rewardType);
        dst.add(item);
    }

    /**
     * Leaves the item untouched if any argument is null. Otherwise it fills the Album and Artist
     * titles with names and enables them only when a positive id exists to open.
     */
    private static void applyMenuExtras(BottomSheetItem menuItem, MusicAction actionType, MusicInfo musicInfo) {
        if (actionType == null || musicInfo == null || menuItem == null) {
            return;
        }

        if (actionType == MusicAction.Album) {
            menuItem.setTitle(NeteaseMusicApplication.getInstance().getString(R.string.menuViewAlbumInfo, musicInfo.getAlbum().getNameWithTransName(null,false)));
            menuItem.setEnabled(musicInfo.getAlbum() != null && musicInfo.getAlbum().getId() > 0);
        }

        if (actionType == MusicAction.Artist) {
            menuItem.setTitle(NeteaseMusicApplication.getInstance().getString(R.string.menuViewArtistInfo, musicInfo.getSingerName()));
            // Artist is enabled only when the first artist has a positive id, so an entry added
            // for a private-cloud artist name alone stays disabled.
            menuItem.setEnabled(musicInfo.getArtists().size() > 0 && musicInfo.getArtists().get(0).getId() > 0);
        }

        if (actionType == MusicAction.ADD_NEXT_PLAY) {
            // Play next is enabled only with no song loaded or with the song player.
            menuItem.setEnabled(PlayService.isNoSourceOrSongPlayer());
        }
    }

    /**
     * Sorts the given list in place by ascending action id and returns that same instance.
     * Collections.sort is stable, so for action ids 5, 2, 5 the result is 2 followed by the two 5s
     * in their original order.
     */
    public static <T extends BottomSheetItem> ArrayList<T> sortByOrder(ArrayList<T> menuList) {
        Collections.sort(menuList, new Comparator<T>() {

            @Override
            public int compare(T object1, T object2) {
                return compareItems(object1, object2);
            }

            public int compareItems(T item1, T item2) {
                return item1.getActionId() - item2.getActionId();
            }
        });

        return menuList;
    }
}
