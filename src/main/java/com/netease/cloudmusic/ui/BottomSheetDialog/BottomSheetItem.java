/*
 * Builds the entries of the app's bottom-sheet menus and maps each menu action to the code that
 * runs when it is tapped. An item holds a context, a title, an icon resource, an index and,
 * optionally, the MusicAction it was built from. The static createAction turns a MusicAction into
 * an OnItemAction. At tap time that handler reads everything it needs from the item passed in: it
 * casts the item to a concrete subclass to get the song, program, MV, radio, profile or playlist
 * entry, then logs events, checks the network and opens an activity, dialog or service. The index
 * marks which screen the sheet came from, so one action can log different events or take a
 * different path for values such as 1, 2, 6, 7, 101, 102 and 103.
 */
package com.netease.cloudmusic.ui.BottomSheetDialog;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.annotation.DrawableRes;
import android.support.annotation.NonNull;
import android.support.annotation.StringRes;
import android.view.View;

import com.afollestad.materialdialogs.MaterialDialog;
import com.netease.cloudmusic.AppConstants;
import com.netease.cloudmusic.NeteaseMusicApplication;
import com.netease.cloudmusic.PlaybackDialogs;
import com.netease.cloudmusic.activity.AddToPlayListActivity;
import com.netease.cloudmusic.activity.AlbumActivity;
import com.netease.cloudmusic.activity.ArtistActivity;
import com.netease.cloudmusic.activity.EditPlayListActivity;
import com.netease.cloudmusic.activity.EmbedBrowserActivity;
import com.netease.cloudmusic.activity.ImportMusicActivity;
import com.netease.cloudmusic.activity.LoginActivity;
import com.netease.cloudmusic.activity.MVActivity;
import com.netease.cloudmusic.activity.PlayControlActivity;
import com.netease.cloudmusic.activity.PlayerActivity;
import com.netease.cloudmusic.activity.PlayerProgramActivity;
import com.netease.cloudmusic.activity.PlayerRadioActivity;
import com.netease.cloudmusic.activity.PlayerVehicleActivity;
import com.netease.cloudmusic.activity.PrivateMsgDetailActivity;
import com.netease.cloudmusic.activity.PublishProgramActivity;
import com.netease.cloudmusic.activity.RecordProgramActivty;
import com.netease.cloudmusic.activity.ResourceCommentActivity;
import com.netease.cloudmusic.activity.ScanMusicActivity;
import com.netease.cloudmusic.activity.SetAliasActivity;
import com.netease.cloudmusic.activity.SimilarRecommendActivity;
import com.netease.cloudmusic.activity.ThemeColorTopBarBrowserActivity;
import com.netease.cloudmusic.api.ApiRequest;
import com.netease.cloudmusic.callback.MusicInfoCallback;
import com.netease.cloudmusic.callback.MvCallback;
import com.netease.cloudmusic.callback.ProgramCallback;
import com.netease.cloudmusic.coolpad.R;
import com.netease.cloudmusic.fragment.BaseManageMusicFragment;
import com.netease.cloudmusic.fragment.DailyRcmdMusicFragment;
import com.netease.cloudmusic.fragment.PlayListFragment;
import com.netease.cloudmusic.fragment.TrashMusicFragment;
import com.netease.cloudmusic.localmusic.LocalMusicManager;
import com.netease.cloudmusic.meta.Artist;
import com.netease.cloudmusic.meta.MV;
import com.netease.cloudmusic.meta.MusicInfo;
import com.netease.cloudmusic.meta.MusicRewardInfo;
import com.netease.cloudmusic.meta.PlayList;
import com.netease.cloudmusic.meta.Profile;
import com.netease.cloudmusic.meta.Program;
import com.netease.cloudmusic.meta.Radio;
import com.netease.cloudmusic.meta.virtual.LocalMusicInfo;
import com.netease.cloudmusic.meta.virtual.LocalProgram;
import com.netease.cloudmusic.meta.virtual.MyMusicEntry;
import com.netease.cloudmusic.meta.virtual.PlayExtraInfo;
import com.netease.cloudmusic.module.download.model.UploadHelper;
import com.netease.cloudmusic.module.download.helper.DownloadHelper;
import com.netease.cloudmusic.service.download.DownloadService;
import com.netease.cloudmusic.service.upgrade.LocalMusicTaskService;
import com.netease.cloudmusic.service.upgrade.TotalUpgradeManager;
import com.netease.cloudmusic.service.upload.UploadService;
import com.netease.cloudmusic.task.MvSubscribeTask;
import com.netease.cloudmusic.task.PlaylistFetchTask;
import com.netease.cloudmusic.task.RadioSubscribeTask;
import com.netease.cloudmusic.task.SetRingtoneTask;
import com.netease.cloudmusic.ui.ShareDialog;
import com.netease.cloudmusic.ui.dialog.ChoiceItem;
import com.netease.cloudmusic.ui.dialog.ChoiceListAdapter;
import com.netease.cloudmusic.ui.dialog.DialogHelper;
import com.netease.cloudmusic.utils.AudioMetaReader;
import com.netease.cloudmusic.utils.AudioTagIO;
import com.netease.cloudmusic.utils.ConnectionUtils;
import com.netease.cloudmusic.utils.EventLogger;
import com.netease.cloudmusic.utils.ImageUrlUtils;
import com.netease.cloudmusic.utils.NetworkUtils;
import com.netease.cloudmusic.utils.NeteaseMusicUtils;
import com.netease.cloudmusic.utils.AppPreferences;
import com.netease.cloudmusic.utils.StringUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Subclasses carry the payload (music info, program, MV and so on) and the listeners that the
 * static actions read back through casts, so an action works only when the item is the subclass it
 * casts to.
 */
public abstract class BottomSheetItem {
    /**
     * Handler that runs when this item is tapped; it is usually made by createAction and receives
     * this item as its argument.
     */
    protected OnItemAction action;
    /**
     * Text shown for the item; set from a string resource by the resource-based constructors, or
     * later through setTitle.
     */
    protected CharSequence title;
    /**
     * Drawable resource id for the icon; stays 0 when the three-argument constructor is used.
     */
    protected int iconRes = 0;

    /**
     * The MusicAction this item was built from; null for the first two constructors, and
     * logActionClick then logs nothing for the item.
     */
    private MusicAction actionType;
    /**
     * Copied from MusicAction.getOrder() by the enum-based constructor; 0 for the other
     * constructors.
     */
    private int actionId;
    /**
     * Screen discriminator that the actions read: 7 adds a search log entry, 6 sends Sub to the
     * playlist picker, and 101 or 102 select different event codes in logActionClick.
     */
    protected int index;
    /**
     * Copied from MusicAction.getGroup() by the enum-based constructor; 0 otherwise.
     */
    private int flags;
    /**
     * Context used for every dialog, toast and activity start. Some actions cast it to Activity,
     * and the restore-info action casts it to ScanMusicActivity, so it must be of that type for
     * those items.
     */
    protected Context context;
    /**
     * Defaults to true, so an item is enabled unless setEnabled(false) is called.
     */
    protected boolean enabled = true;

    /**
     * Base constructor: no title, an icon of 0 and a null action type, so logActionClick ignores
     * items built only this way.
     */
    public BottomSheetItem(Context context, OnItemAction action, int index) {
        this.context = context;
        this.action = action;
        this.index = index;
    }

    public MusicAction getActionType() {
        return actionType;
    }

    /**
     * Resolves the title through the application instance rather than the passed context, so the
     * text comes from the application's resources; an invalid titleRes throws
     * Resources.NotFoundException here.
     */
    public BottomSheetItem(Context context, OnItemAction action, int index, @StringRes int titleRes, @DrawableRes int iconRes) {
        this(context, action, index);
        this.title = NeteaseMusicApplication.getInstance().getString(titleRes);
        this.iconRes = iconRes;
    }

    /**
     * Derives title, icon, order and group from the enum in one place. The parameter must not be
     * null, because getTitleRes() is called on it before anything else runs.
     */
    public BottomSheetItem(Context context, OnItemAction action, int index, @NonNull MusicAction actionMusic) {
        this(context, action, index, actionMusic.getTitleRes(), actionMusic.getIconRes());
        this.actionType = actionMusic;
        this.actionId = actionMusic.getOrder();
        this.flags = actionMusic.getGroup();
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public int getIconRes() {
        return iconRes;
    }

    public CharSequence getTitle() {
        return title;
    }

    public void setTitle(CharSequence title) {
        this.title = title;
    }


    public Context getContext() {
        return context;
    }

    public int getIndex() {
        return index;
    }

    public int getActionId() {
        return actionId;
    }

    public OnItemAction getAction() {
        return action;
    }

    /**
     * Returns a fresh anonymous OnItemAction on each call. The handlers keep no state of their own
     * and read everything from the item at tap time, so one handler could serve many items. For
     * example, createAction(Share) gives the share handler, which later casts its item to
     * BottomSheetMenuItem. A constant not listed here gives null, and a null argument throws
     * NullPointerException, because a switch on a null enum does.
     */
    public static OnItemAction createAction(MusicAction actionMusic) {
        OnItemAction action = null;
        switch (actionMusic) {
            case ADD_NEXT_PLAY:
                action = createAddNextAction();
                break;
            case Sub:
                action = createSubAction();
                break;
            case Download_Music:
                action = createDownloadAction();
                break;
            case Comment_Music:
                action = createCommentAction();
                break;
            case Share:
                action = createShareAction();
                break;
            case Artist:
                action = createArtistAction();
                break;
            case Album:
                action = createAlbumAction();
                break;
            case Mv:
                action = createMvAction();
                break;
            case Delete:
                action = createDeleteAction();
                break;
            case Day_Dislike:
                action = createDayDislikeAction();
                break;
            case Ring:
                action = createRingAction();
                break;
            case Restore:
                action = createRestoreAction();
                break;
            case RestoreMusicInfo:
                action = createRestoreMusicInfoAction();
                break;
            case CheckMusicInfo:
                action = createCheckMusicInfoAction();
                break;
            // All three local-music constants share one handler; it passes the item's own action
            // type to the listener, and the listener tells play, add-to-playlist and delete apart
            // by that type.
            case LocalPlay:
            case LocalAddToPlayList:
            case LocalDelete:
                action = createLocalMusicAction();
                break;
            case SimilarRcmd:
                action = createSimilarRcmdAction();
                break;
            case Quality:
                action = createQualityAction();
                break;
            case CloseOnTime:
                action = createCloseOnTimeAction();
                break;
            case UpgradeQuality:
                action = createUpgradeQualityAction();
                break;
            case MY_MUSIC_DOWNLOAD:
                action = createMyMusicDownloadAction();
                break;
            case MY_MUSIC_DELETE:
                action = createMyMusicDeleteAction();
                break;
            case MY_MUSIC_EDIT:
                action = createMyMusicEditAction();
                break;
            case MV_ARTIST:
                action = createMvArtistAction();
                break;
            case MV_SHARE:
                action = createMvShareAction();
                break;
            case MV_DELETE:
                action = createMvDeleteAction();
                break;
            case Program_DOWNLOAD:
                action = createProgramDownloadAction();
                break;
            case Program_RINGTONE:
                action = createProgramRingtoneAction();
                break;
            case Program_Comment:
                action = createProgramCommentAction();
                break;
            case Program_Share:
                action = createProgramShareAction();
                break;
            case Program_Edit:
                action = createProgramEditAction();
                break;
            case Program_Delete:
                action = createProgramDeleteAction();
                break;
            case Program_UPLOAD:
                action = createProgramUploadAction();
                break;
            // Both radio constants share one handler, which branches on the item's index (1
            // records, 2 subscribes) rather than on the action type.
            case Radio_DELETE:
            case Radio_RECORD:
                action = createRadioAction();
                break;
            case ColorRing:
                action = createColorRingAction();
                break;
            case MY_MUSIC_CREATED_PLAYLIST_NEW:
                action = createNewPlaylistAction();
                break;
            case MY_MUSIC_MANAGE_PLAYLIST:
                action = createManagePlaylistAction();
                break;


            case MY_MUSIC_IMPORT_PLAYLIST:
                action = createImportPlaylistAction();
                break;

            case INTO_VEHICLE_FM:
                action = createVehicleFmAction();
                break;

            // Both cloud-upload constants share one handler, which branches on the item's concrete
            // class: single track or whole local group.
            case UploadToCloudDisk:
            case UploadListToCloudDisk:
                action = createUploadToCloudAction();
                break;
            // Both followed-user constants share one handler, which uses index 0 for the message
            // screen and index 1 for the alias screen.
            case FOLLOWED_MSG:
            case FOLLOWED_ALIAS:
                action = createFollowedMsgAction();
                break;
            // Song and program rewards share one handler, which branches on the reward type in the
            // item's reward info.
            case Reward:
            case Program_Reward:
                action = createRewardAction();
                break;
        }

        // Stays null when no case matched.
        return action;
    }
    /**
     * Casts the item to RewardItem. It logs an event that depends on the reward type and on
     * whether the hint was already confirmed, then opens a themed browser page. The page title is
     * formatted with the reward name, and the page gets the reward's artist id, type and item id.
     */
    private static OnItemAction createRewardAction() {
        return new OnItemAction() {
            @Override
            public void onAction(final BottomSheetItem group) {
                RewardItem itemGroup = (RewardItem)group;
                MusicRewardInfo info = itemGroup.getRewardInfo();

                //打全埋点
                if(info.getRewardType() == 1){
                    // The hint event is logged only on the first tap; marking the preference right
                    // after it means later taps skip this block.
                    if(!AppPreferences.isRewardHintConfirmedInMusicPlayer()){
                        EventLogger.logEvent("g11i");
                        AppPreferences.markRewardHintConfirmedInMusicPlayer();
                    }

                    // The item's source value selects a further event through logClickCode;
                    // sources it does not list log nothing.
                    logClickCode(itemGroup.getSource());

                }else if(!AppPreferences.isRewardHintConfirmedInProgram()){
                    EventLogger.logEvent("g42c");
                    AppPreferences.markRewardHintConfirmedInProgram();
                }else{
                    EventLogger.logEvent("g42b");
                }

                // Held in a final local so the title string and the start call use the same
                // context.
                final Context pContext = group.getContext();
                ThemeColorTopBarBrowserActivity.startWithArtistType(
                        pContext,
                        pContext.getString(R.string.rewardWebViewTitle, itemGroup.getRewardName()),
                        info.getRewardArtistId(),
                        info.getRewardType(),
                        info.getItemId()
                );
            }
        };
    }

    /**
     * Maps a source value to an event code; values that are not listed log nothing. For example,
     * source 2 logs "j118", and source 4 falls to default and logs nothing.
     */
    private static void logClickCode(int code) {
        switch (code) {
            case 1:
                EventLogger.logEvent("h11e1");
                break;
            case 2:
                EventLogger.logEvent("j118");
                break;
            case 3:
                EventLogger.logEvent("i116a1");
                break;
            case 7:
                EventLogger.logEvent("c23e1");
                break;
            case 9:
                EventLogger.logEvent("g3166");
                break;
            case 13:
                EventLogger.logEvent("c35a1");
                break;
            case 14:
                EventLogger.logEvent("d178");
                break;
            case 15:
                EventLogger.logEvent("c3613");
                break;
            case 17:
                EventLogger.logEvent("f11m1a");
                break;
            case 101:
                EventLogger.logEvent("g11h");
                break;
            case 102:
                EventLogger.logEvent("g42e1");
                break;
            case 106:
                EventLogger.logEvent("c538");
                break;
            default:
                break;
        }
    }

    /**
     * The event logged depends on which player activity hosts the sheet, and other contexts log
     * nothing. The vehicle player is started in every case, whatever the host.
     */
    private static OnItemAction createVehicleFmAction() {
        return new OnItemAction() {
            @Override
            public void onAction(BottomSheetItem group) {
                Context context = group.getContext();
                if(context instanceof PlayerActivity){
                    EventLogger.logEvent("g11e");
                }else if(context instanceof PlayerRadioActivity){
                    EventLogger.logEvent("g417");
                }else if(context instanceof PlayerProgramActivity){
                    EventLogger.logEvent("g42a");
                }
                PlayerVehicleActivity.start(group.getContext());
            }
        };
    }


    /**
     * A BottomSheetMenuItem queues its one track, and its music info must be a LocalMusicInfo or
     * the cast throws. A LocalMusicOtherSheet queues a new ArrayList copy of its group's tracks
     * and logs by group type: 1 gives "d1626", 2 gives "d1636", and any other type gives "d1637".
     * Other item classes do nothing.
     */
    private static OnItemAction createUploadToCloudAction() {
        return new OnItemAction() {

            @Override
            public void onAction(BottomSheetItem group) {
                if (group instanceof BottomSheetMenuItem){
                    UploadHelper.addToQueue(group.getContext(), (LocalMusicInfo) ((BottomSheetMenuItem) group).getMusicInfo());
                    EventLogger.logEvent("n11d");
                } else if (group instanceof LocalMusicOtherSheet){
                    UploadHelper.addAllToQueue(group.getContext(), new ArrayList<LocalMusicInfo>(((LocalMusicOtherSheet) group).getLocalMusicGroup().getMusics()));
                    EventLogger.logEvent(((LocalMusicOtherSheet) group).getLocalMusicGroup().getType() == 1 ? "d1626" : ((LocalMusicOtherSheet) group).getLocalMusicGroup().getType() == 2 ? "d1636": "d1637");
                }

            }
        };
    }

    /**
     * Three gates run in order: a network state of 0 shows a no-network toast and stops; the
     * Wi-Fi-only check must return false to go on; then anonymous users are sent to login instead
     * of the import screen.
     */
    private static OnItemAction createImportPlaylistAction() {
        return new OnItemAction() {

            @Override
            public void onAction(BottomSheetItem group) {
                // The cast requires an IndexedBottomSheet; the network state is read from the item
                // rather than queried here.
                if (((IndexedBottomSheet) group).getNetworkState() == 0){
                    PlaybackDialogs.showToastRes(group.getContext(), R.string.noNetwork);
                    return;
                }
                if (!PlaybackDialogs.checkWifiOnly(group.getContext())) {
                    EventLogger.logEvent("d131");
                    if (!NeteaseMusicUtils.isAnonymous())
                        ImportMusicActivity.start(group.getContext());
                    else
                        LoginActivity.start(group.getContext());
                }
            }
        };
    }

    /**
     * Uses the same network and Wi-Fi gates as import. It then calls the item's manage listener
     * with mode 1 when the index is 103, and with mode 2 for any other index, logging a different
     * event for each.
     */
    private static OnItemAction createManagePlaylistAction() {
        return new OnItemAction() {
            @Override
            public void onAction(BottomSheetItem group) {
                if (((IndexedBottomSheet) group).getNetworkState() == 0){
                    PlaybackDialogs.showToastRes(group.getContext(), R.string.noNetwork);
                    return;
                }
                if (!PlaybackDialogs.checkWifiOnly(group.getContext())) {
                    if (group.getIndex() == 103) {
                        EventLogger.logEvent("d1141");
                        ((IndexedBottomSheet) group).getManageListener().onManage(1);
                    } else{
                        EventLogger.logEvent("d1151");
                        ((IndexedBottomSheet) group).getManageListener().onManage(2);
                    }
                }
            }
        };
    }


    /**
     * After the same gates, starts playlist creation and waits for the loaded callback. Only when
     * a playlist came back and the user is anonymous does it read the total playlist count. If
     * isSmallCountStep accepts that count, it shows a login prompt whose text includes the count.
     */
    private static OnItemAction createNewPlaylistAction() {
        return new OnItemAction() {

            @Override
            public void onAction(final BottomSheetItem group) {
                if (((IndexedBottomSheet) group).getNetworkState() == 0){
                    PlaybackDialogs.showToastRes(group.getContext(), R.string.noNetwork);
                    return;
                }
                if (!PlaybackDialogs.checkWifiOnly(group.getContext())) {
                    EventLogger.logEvent("d118");
                    AddToPlayListActivity.createPlayList(group.getContext(), null, new PlaylistFetchTask.PlaylistCallback() {
                        @Override
                        public void onPlaylistLoaded(PlayList listEdit) {
                            EventLogger.logEvent("d1181");
                            if (listEdit != null && NeteaseMusicUtils.isAnonymous()) {
                                // The total is read after creation, so the count checked includes
                                // the playlist just made.
                                int count = AddToPlayListActivity.getPlayListTotal();
                                if (AddToPlayListActivity.isSmallCountStep(count)) {
                                    final String tips = group.getContext().getResources().getString(R.string.anonimousCreatePlayListOverCountTitle, count);
                                    AddToPlayListActivity.showAnonymousLoginDialog(group.getContext(), tips, group.getContext().getResources().getString(R.string.anonimousCreatePlaylistOverCount));
                                }
                            }
                        }
                    }, false);
                }
            }
        };
    }

    /**
     * Logs two events, then applies the gates in order: anonymous users go to login unless the
     * channel is one of the two values named here; without Wi-Fi a dialog explains that Wi-Fi is
     * needed. The track must be a LocalMusicInfo on a BottomSheetMenuItem. SQ is tested before HQ,
     * so a track that is real SQ gets the SQ toast even if it also reports HQ.
     */
    private static OnItemAction createUpgradeQualityAction() {
        return new OnItemAction() {
            @Override
            public void onAction(BottomSheetItem group) {
                EventLogger.logEvent("d1353");

                EventLogger.logEvent("n1115");
                if (NeteaseMusicUtils.isAnonymous() && !AppConstants.channel.equals("youdaodic") && !AppConstants.channel.equals("yunyuedu")){
                    LoginActivity.start(group.getContext());
                    return;
                }
                if (!ConnectionUtils.isWifiConnected()) {
                    DialogHelper.showSimpleDialog(group.getContext(), R.string.localMusicUpgradeMustInWifi);
                } else {
                    LocalMusicInfo musicInfo = (LocalMusicInfo) ((BottomSheetMenuItem) group).getMusicInfo();
                    if (musicInfo.isRealSQ()) {
                        PlaybackDialogs.showToastResId(R.string.localMusicAlreadSQ);
                    } else if (musicInfo.isHQ()) {
                        PlaybackDialogs.showToastResId(R.string.localMusicAlreadHQ);
                    } else {
                        // The id list holds exactly this track's id, which matches the
                        // single-track pattern put in the intent below.
                        ArrayList<Long> ids = new ArrayList<>();
                        ids.add(musicInfo.getId());
                        //如果为空，直接返回
                        if (ids.size() != 0) {
                            // The service reads the action string and the UPGRADE_* extras.
                            // Together they tell it to start an upgrade run over the given ids in
                            // one-music mode.
                            Intent intent = new Intent(group.getContext(), LocalMusicTaskService.class);
                            intent.setAction("UPGRADE_SERVICE_START_ACTION");
                            intent.putExtra("UPGRADE_COMMAND", TotalUpgradeManager.UpgradeCommand.UPGRADE_TOTAL_START);
                            if (ids != null) {
                                intent.putExtra("UPGRADE_MUSIC_IDS", ids);
                            }
                            intent.putExtra("UPGRADE_MUSIC_PATTERN", TotalUpgradeManager.MusicPattern.ONE_MUSIC_UPGRADE);
                            group.getContext().startService(intent);
                        }
                    }
                }
            }
        };
    }

    /**
     * Logs the click through logActionClick (CloseOnTime gives "g428" for index 102, "g135" for
     * 101, and nothing otherwise), then shows the auto-close dialog.
     */
    private static OnItemAction createCloseOnTimeAction() {
        return new OnItemAction() {
            @Override
            public void onAction(BottomSheetItem group) {
                logActionClick(group);
                PlaybackDialogs.showAutoCloseDialog(group.getContext());
            }
        };
    }

    /**
     * 音质选择
     */
    private static OnItemAction createQualityAction() {
        // Only logs and delegates. The item must be a MusicInfoBottomSheet whose quality listener
        // is set, because the listener is called without a null check.
        return new OnItemAction() {
            @Override
            public void onAction(BottomSheetItem group) {
                logActionClick(group);
                ((MusicInfoBottomSheet) group).getQualityListener().onQualityClick();
            }
        };
    }

    /**
     * 相似推荐
     */
    private static OnItemAction createSimilarRcmdAction() {
        // The network gate comes first. A track whose matched id is 0 or negative, or a null music
        // info, gets nothing: no toast and no screen.
        return new OnItemAction() {
            @Override
            public void onAction(BottomSheetItem group) {
                logActionClick(group);
                if (PlaybackDialogs.checkNetworkBlocked(group.getContext())) {
                    return;
                }
                MusicInfo musicInfo = ((BottomSheetMenuItem) group).getMusicInfo();
                if (musicInfo != null && musicInfo.getMatchedMusicId() > 0) {
                    SimilarRecommendActivity.start(group.getContext(), musicInfo.getMatchedMusicId());
                }
            }
        };
    }

    /**
     * 本地音乐的播放、添加到歌单、删除共用此操作
     */
    private static OnItemAction createLocalMusicAction() {
        // Passes the whole local group and this item's action type to the sheet's listener. The
        // item must be a LocalMusicOtherSheet with a listener set.
        return new OnItemAction() {
            @Override
            public void onAction(BottomSheetItem group) {
                LocalMusicOtherSheet sheet = (LocalMusicOtherSheet)group;
                sheet.getActionListener().onLocalMusicAction(sheet.getLocalMusicGroup(), group.getActionType());
            }
        };
    };

    @NonNull
    private static OnItemAction createRestoreAction() {
        // Casts to CommentItem to get the track and the trash fragment's listener. A restore is
        // reported through onDeleteRequested, and a missing listener makes the tap a no-op after
        // logging.
        return new OnItemAction() {
            @Override
            public void onAction(BottomSheetItem group) {
                EventLogger.logEvent("g4142");
                MusicInfo musicInfo = ((CommentItem) group).getMusicInfo();
                TrashMusicFragment.OnDeleteListener listener = ((CommentItem) group).getRestoreListener();
                if (listener != null) {
                    listener.onDeleteRequested(musicInfo);
                }
            }
        };
    }

    private static OnItemAction createCheckMusicInfoAction() {
        // Opens the local-info dialog with the item's click action, so the dialog itself can
        // trigger the item's delete behaviour.
        return new OnItemAction() {
            @Override
            public void onAction(BottomSheetItem group) {
                BottomSheetMenuItem item = (BottomSheetMenuItem) group;
                BottomSheetMenuItem.ClickAction delete = ((BottomSheetMenuItem) group).getClickAction();
                LocalMusicInfoDialog dialog = new LocalMusicInfoDialog(item.getContext(), item.getMusicInfo(), delete);
                dialog.show();
            }
        };
    }

    private static OnItemAction createRestoreMusicInfoAction() {
        // Nothing changes until the user confirms. Confirming re-reads the file's audio tags and
        // overwrites the track's name, album and artists with them, resets the match ids to 0,
        // saves the result and refreshes the scan screen.
        return new OnItemAction() {
            @Override
            public void onAction(BottomSheetItem group) {
                final Context context = group.getContext();
                final LocalMusicInfo local = (LocalMusicInfo) ((BottomSheetMenuItem) group).getMusicInfo();

                final BottomSheetMenuItem.ItemAction callback = ((BottomSheetMenuItem) group).getRestoreCallback();

                DialogHelper.showConfirmDialog(
                        context,
                        context.getResources().getString(R.string.restoreMusicInfoDialogTitle),
                        context.getResources().getString(R.string.restoreMusicInfoDialogContent),
                        context.getResources().getString(R.string.restoreMusicInfoDialogPostiveBtn), new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // If the file's format cannot be read, the click returns with no
                                // change at all; the tag read below needs meta.formatString.
                                AudioMetaReader.Meta meta = AudioMetaReader.read(local.getFilePath());

                                if (meta == null) {
                                    return;
                                }
                                AudioTagIO.AudioTagInfo tagInfo = AudioTagIO.read(local.getFilePath(), meta.formatString);

                                // Both match ids are reset to 0, which detaches the track from its
                                // matched online song.
                                local.setMatchId(0L);
                                local.setRealMatchId(0L);

                                //设置专辑信息
                                if (local.getAlbum() != null) {
                                    // The album is updated only when the track already has one; no
                                    // album object is created otherwise. Its id is reset to 0 as
                                    // well.
                                    local.getAlbum().setName(tagInfo.getAlbumName());
                                    local.getAlbum().setId(0L);
                                }

                                //设置歌曲名
                                local.setMusicName(tagInfo.getMusicName());
                                // The tag name is set first and then checked. A blank or empty tag
                                // title is replaced by a name derived from the file, so the track
                                // never stays untitled.
                                if (StringUtils.isBlank(tagInfo.getMusicName())) {
                                    local.setMusicNameWithFileName();
                                }

                                // The artist list is always replaced by a single Artist with id 0
                                // and the tag's artist name, even when that name is blank.
                                List<Artist> artists = new ArrayList<Artist>();
                                artists.add(new Artist(0, tagInfo.getArtistName()));
                                local.setArtists(artists);

                                local.setIsRestoredByUser(true);
                                // Persists the tag values exactly as read, keyed by the track's
                                // id, file path and its fMusicId.
                                LocalMusicManager.getInstance().saveDownloadedMusic(local.getId(), tagInfo.getMusicName(), tagInfo.getAlbumName(),
                                        tagInfo.getArtistName(), local.getFilePath(), local.getfMusicId());
                                // The restore callback is optional; the scan screen is refreshed
                                // after it either way.
                                if (callback != null) {
                                    callback.perform();
                                }

                                ((ScanMusicActivity) context).refreshFragments();
                            }
                        }
                );
            }
        };
    }

    @NonNull
    private static OnItemAction createDayDislikeAction() {
        // The item must cast to BottomSheetMenuItem for the track and to DailyRcmdSheet for the
        // listener, so only daily-recommendation sheets can carry this action. A null listener
        // leaves only the log.
        return new OnItemAction() {
            @Override
            public void onAction(BottomSheetItem group) {
                MusicInfo musicInfo = ((BottomSheetMenuItem) group).getMusicInfo();
                EventLogger.logEvent("c3611");
                DailyRcmdMusicFragment.MusicChangeListener listener = ((DailyRcmdSheet) group).getMusicChangeListener();
                if (listener != null) {
                    listener.onChangeMusic(musicInfo);
                }
            }
        };
    }

    @NonNull
    private static OnItemAction createMvAction() {
        // Logging happens before the network gate, so a tap is counted even when the network
        // blocks it. Index 7 also logs a search record tagged "mv". The MV opens with a
        // PlayExtraInfo that carries the song id and the "song" source label.
        OnItemAction action = new OnItemAction() {
            @Override
            public void onAction(BottomSheetItem group) {
                Context context = group.getContext();
                MusicInfo musicInfo = ((BottomSheetMenuItem) group).getMusicInfo();
                int index = group.getIndex();
                logActionClick(group);
                if (index == 7) {
                    EventLogger.logJson("search", context.getString(R.string.json_type_id_keyword, "song", musicInfo.getId(), "", "other", "", 0, "mv"));
                }
                EventLogger.logEvent("n1111");
                if (PlaybackDialogs.checkNetworkBlocked(context)) {
                    return;
                }
                MVActivity.start(context, musicInfo.getMvId(), new PlayExtraInfo(musicInfo.getId(), null, 0, null, "song"));
            }
        };
        return action;
    }

    @NonNull
    private static OnItemAction createAlbumAction() {
        // Logs the same way as the MV action, with the search record tagged "album" for index 7.
        // After the network gate it opens the album by id, so the track's getAlbum() must not be
        // null.
        OnItemAction action = new OnItemAction() {
            @Override
            public void onAction(BottomSheetItem group) {
                Context context = group.getContext();
                MusicInfo musicInfo = ((BottomSheetMenuItem) group).getMusicInfo();
                int index = group.getIndex();
                logActionClick(group);
                if (index == 7) {
                    EventLogger.logJson("search", context.getString(R.string.json_type_id_keyword, "song", musicInfo.getId(), "", "other", "", 0, "album"));
                }
                if (PlaybackDialogs.checkNetworkBlocked(context)) {
                    return;
                }
                AlbumActivity.start(context, musicInfo.getAlbum().getId());
            }
        };

        return action;
    }


    @NonNull
    private static OnItemAction createArtistAction() {
        // After logging and the network gate, it branches on the artist count. With 0 artists it
        // shows a toast, with 1 it opens that artist directly, and with 2 or more it shows a
        // chooser. For example, a duet opens a two-row dialog.
        return new OnItemAction() {
            @Override
            public void onAction(BottomSheetItem group) {
                final Context context = group.getContext();
                final MusicInfo musicInfo = ((BottomSheetMenuItem) group).getMusicInfo();
                int index = group.getIndex();
                logActionClick(group);
                if (index == 7) {
                    EventLogger.logJson("search", context.getString(R.string.json_type_id_keyword, "song", musicInfo.getId(), "", "other", "", 0, "artist"));
                }
                if (PlaybackDialogs.checkNetworkBlocked(context)) {
                    return;
                }
                if (musicInfo.getArtists().size() == 0) {
                    PlaybackDialogs.showToastRes(context, R.string.artistCantFind);
                } else if (musicInfo.getArtists().size() == 1) {
                    ArtistActivity.start(context,
                            musicInfo.getArtists().get(0).getId());
                } else {
                    MaterialDialog.Builder builder = DialogHelper.createThemedBuilder(context);
                    final ChoiceListAdapter adapter = new ChoiceListAdapter(context);
                    for (Artist ar : musicInfo.getArtists()) {
                        // One row per artist, in list order, with the name and a picture URL built
                        // from the artist id.
                        adapter.add(new ChoiceItem.ArtistItemBuilder(context).setTitle(ar.getName()).setImageUrl(ImageUrlUtils.getArtistPicUrl(ar.getId())).build());
                    }
                    builder.adapter(adapter, new MaterialDialog.ListCallback() {
                        @Override
                        public void onSelection(MaterialDialog dialog, View itemView, int position, CharSequence text) {
                            // The position indexes the same list the rows were built from, so the
                            // order of rows must match the order of getArtists().
                            ArtistActivity.start(context, musicInfo.getArtists().get(position).getId());

                        }
                    });
                    builder.title(R.string.chooseTargetArtist).show();
                }
            }
        };
    }

    @NonNull
    private static OnItemAction createProgramShareAction() {
        // Logs before the network gate and shares the program with type 1. The item must be a
        // ProgramBottomSheetDialog.
        return new OnItemAction() {

            @Override
            public void onAction(BottomSheetItem group) {
                EventLogger.logEvent("k1653");
                Context context = group.getContext();
                Program program = ((ProgramBottomSheetDialog) group).getProgram();
                if (PlaybackDialogs.checkNetworkBlocked(context)) {
                    return;
                }
                ShareDialog dialog = new ShareDialog(context, program, 1, null);
                dialog.show();
            }
        };
    }

    @NonNull
    private static OnItemAction createShareAction() {
        // After logging and the network gate, tryPlayMusic with mode 1 can take over and stop the
        // share. A local track with a negative id can be shared only through its matched online
        // id; if that match id is not positive, a share-failed toast is shown.
        return new OnItemAction() {

            @Override
            public void onAction(BottomSheetItem group) {
                Context context = group.getContext();
                MusicInfo musicInfo = ((BottomSheetMenuItem) group).getMusicInfo();
                int index = group.getIndex();
                logActionClick(group);
                if (index == 7) {
                    EventLogger.logJson("search", context.getString(R.string.json_type_id_keyword, "song", musicInfo.getId(), "", "other", "", 0, "share"));
                }
                if (PlaybackDialogs.checkNetworkBlocked(context)) {
                    return;
                }
                if (PlaybackDialogs.tryPlayMusic(musicInfo, context, 1)) {
                    return;
                }
                if (musicInfo instanceof LocalMusicInfo && musicInfo.getId() < 0) {
                    if (((LocalMusicInfo) musicInfo).getMatchId() > 0) {
                        // The copy is changed instead of the original, so the track shown in the
                        // list keeps its negative local id.
                        musicInfo = musicInfo.clone();
                        musicInfo.setId(((LocalMusicInfo) musicInfo).getMatchId());
                    } else {
                        PlaybackDialogs.showToastRes(context, R.string.shareFailed);
                        return;
                    }
                }
                // Songs are shared with type 4, which differs from programs (1) and MVs (5).
                ShareDialog dialog = new ShareDialog(context, musicInfo, 4, null);
                dialog.show();
            }
        };
    }

    @NonNull
    private static OnItemAction createCommentAction() {
        // Opens comments for the filtered music id with resource type 4, after logging and the
        // network gate; the other arguments are passed as an empty string and -1.
        return new OnItemAction() {

            @Override
            public void onAction(BottomSheetItem group) {
                Context context = group.getContext();
                MusicInfo musicInfo = ((BottomSheetMenuItem) group).getMusicInfo();
                logActionClick(group);
                if (PlaybackDialogs.checkNetworkBlocked(context)) {
                    return;
                }
                ResourceCommentActivity.start(context, "", -1, musicInfo.getFilterMusicId(), 4);
            }
        };
    }

    @NonNull
    private static OnItemAction createDownloadAction() {
        // The context must be an Activity. The actual decision runs inside DownloadHelper's
        // callback, so these checks apply only once the helper calls run(). Index 7 logs a search
        // record tagged "download".
        OnItemAction action = new OnItemAction() {
            @Override
            public void onAction(final BottomSheetItem group) {
                final Context context = group.getContext();
                final MusicInfo musicInfo = ((BottomSheetMenuItem) group).getMusicInfo();
                final int index = group.getIndex();
                logActionClick(group);
                if (index == 7) {
                    EventLogger.logJson("search", context.getString(R.string.json_type_id_keyword, "song", musicInfo.getId(), "", "other", "", 0, "download"));
                }
                final Activity activity = (Activity) context;

                DownloadHelper.downloadMusic(activity, musicInfo, new DownloadHelper.DownloadAction() {
                    @Override
                    public void run() {
                        // Index 1 items are cast to FlaggedMusicBottomSheetDialog. If that sheet
                        // allows a direct download, the track is queued at once and the rest of
                        // the callback is skipped.
                        if (index == 1) {
                            if (((FlaggedMusicBottomSheetDialog) group).canDownloadDirectly()) {
                                final boolean isMobileConnected = NetworkUtils.isMobileConnected();
                                // On mobile data the toast warns that the download uses the mobile
                                // network; otherwise it confirms the track was added to the queue.
                                final int tipId = isMobileConnected ? R.string.downloadInMobileNetwork : R.string.alreadyAddToDownloadQueue;
                                DownloadService.download(activity, musicInfo);
                                PlaybackDialogs.showToastRes(activity, tipId);
                                return;
                            }
                        }

                        // Private cloud songs skip the playlist download screen and are queued
                        // directly, with the same toast choice as above.
                        if (musicInfo.isPrivateCloudSong()) {
                            final boolean isMobileConnected = NetworkUtils.isMobileConnected();
                            final int tipId = isMobileConnected ? R.string.downloadInMobileNetwork : R.string.alreadyAddToDownloadQueue;
                                DownloadService.download(activity, musicInfo);
                            PlaybackDialogs.showToastRes(activity, tipId);
                            return;
                        }

                        // Anonymous users may download only songs that allow anonymous
                        // subscription; otherwise they get a toast and the login screen.
                        if (NeteaseMusicUtils.isAnonymous() && !musicInfo.canAnonimousSubscribe()) {
                            PlaybackDialogs.showToastResId(R.string.anonimousSubscribePrivateCloudMusic);
                            LoginActivity.start(activity);
                        } else {
                            // Hands off to the download screen with the filtered id, the cloud
                            // owner's id, the current activity's intent, an icon flag and the
                            // target bitrate.
                            AddToPlayListActivity.startDownloadById(activity, musicInfo.getFilterMusicId(), musicInfo.getCloudSongUserId(), activity.getIntent(), musicInfo.isShowMiGuIcon(), musicInfo.getTargetBitrate());
                        }
                    }
                });

            }
        };
        return action;
    }

    @NonNull
    private static OnItemAction createAddNextAction() {
        // The event is logged before the block check, so blocked taps are still counted. The track
        // is queued next with its own music source.
        return new OnItemAction() {
            @Override
            public void onAction(BottomSheetItem group) {
                EventLogger.logEvent("n11c");
                if (BaseManageMusicFragment.isAddToPlayBlocked()) {
                    return;
                }
                Context context = group.getContext();
                MusicInfo musicInfo = ((BottomSheetMenuItem) group).getMusicInfo();
                PlayControlActivity.addMusicToPlayer(context, musicInfo, musicInfo.getMusicSource());
            }
        };
    }

    @NonNull
    private static OnItemAction createSubAction() {
        // Index 7 logs a search record and then takes the shared path below. Index 6 logs two
        // events, goes to the playlist picker with a one-id list and returns. Every other index
        // goes straight to the shared path.
        return new OnItemAction() {

            @Override
            public void onAction(BottomSheetItem group) {
                Context context = group.getContext();
                MusicInfo musicInfo = ((BottomSheetMenuItem) group).getMusicInfo();
                int index = group.getIndex();
                logActionClick(group);
                if (index == 7) {
                    EventLogger.logJson("search", context.getString(R.string.json_type_id_keyword, "song", musicInfo.getId(), "", "other", "", 0, "add"));
                } else if (index == 6) {
                    EventLogger.logEvent("d1321");
                    EventLogger.logEvent("n1113");
                    // The picker opens only when both checks return false; either returning true
                    // ends the tap.
                    if (PlaybackDialogs.checkNetworkAvailable(context) || PlaybackDialogs.checkWifiOnly(context)) {
                        return;
                    }
                    List<Long> ids = new ArrayList<Long>();
                    ids.add(musicInfo.getId());
                    AddToPlayListActivity.startPickPlayList(context, 1, ids, ((Activity) context).getIntent());
                    return;
                }
                // The same anonymous rule as downloads: without anonymous-subscribe permission the
                // user is sent to login.
                if (NeteaseMusicUtils.isAnonymous() && !musicInfo.canAnonimousSubscribe()) {
                    PlaybackDialogs.showToastResId(R.string.anonimousSubscribePrivateCloudMusic);
                    LoginActivity.start(context);
                } else {
                    // The network check runs only for a positive filtered id. For example, a
                    // filtered id of 0 makes the condition false, so the add path runs whatever
                    // the network state.
                    if (!(musicInfo.getFilterMusicId() > 0 && PlaybackDialogs.checkNetworkBlocked(context))) {
                        if (PlaybackDialogs.tryPlayMusic(musicInfo, context, 3)) {
                            return;
                        }
                        // Index 2 passes the track's default playlist name; other indexes pass an
                        // empty string.
                        AddToPlayListActivity.startAddToPlayListByIds(context, musicInfo.getFilterMusicId(), musicInfo.getCloudSongUserId(), index == 2 ? PlayList.getDefaultName(musicInfo) : "", ((Activity) context).getIntent());
                    }
                }
            }
        };
    }

    /**
     * Logs, adds a second event for index 6, then hands the track to SetRingtoneTask, which does
     * the work.
     */
    private static OnItemAction createRingAction() {
        OnItemAction action = new OnItemAction() {
            @Override
            public void onAction(BottomSheetItem group) {
                EventLogger.logEvent("n1114");
                MusicInfo musicInfo = ((BottomSheetMenuItem) group).getMusicInfo();
                int index = group.getIndex();
                Context context = group.getContext();
                if (index == 6) {
                    EventLogger.logEvent("d1341");
                }
                SetRingtoneTask ring = new SetRingtoneTask(context);
                ring.doExecute(musicInfo);
            }
        };
        return action;
    }

    /**
     * Runs no confirmation of its own. It logs and passes the track to the item's music callback;
     * with no callback the tap only logs.
     */
    private static OnItemAction createDeleteAction() {
        OnItemAction action = new OnItemAction() {
            @Override
            public void onAction(BottomSheetItem group) {
                EventLogger.logEvent("n119");
                MusicInfo musicInfo = ((BottomSheetMenuItem) group).getMusicInfo();
                MusicInfoCallback callback = ((BottomSheetMenuItem) group).getMusicCallback();
                if (callback != null) {
                    callback.onMusicInfoResult(musicInfo);
                }
            }
        };
        return action;
    }

    /**
     * The item must be a MyMusicMenuItem. It logs and passes the whole entry to the download
     * helper.
     */
    private static OnItemAction createMyMusicDownloadAction() {
        return new OnItemAction() {
            @Override
            public void onAction(BottomSheetItem group) {
                MyMusicMenuItem sheet = (MyMusicMenuItem) group;
                MyMusicEntry musicEntry = sheet.getMusicEntry();
                EventLogger.logEvent("d1172");
                DownloadHelper.downloadMyMusicEntry(sheet.getContext(), musicEntry);
            }
        };
    }
    /**
     * Logs before the network gate. Entry type 3 is first checked for a high-quality lock and then
     * deleted by id; type 4 gets a delete dialog for the whole entry; any other type does nothing.
     */
    private static OnItemAction createMyMusicDeleteAction() {
        return new OnItemAction() {
            @Override
            public void onAction(BottomSheetItem group) {
                EventLogger.logEvent("h123");
                final MyMusicMenuItem sheet = (MyMusicMenuItem) group;
                MyMusicEntry musicEntry =   sheet.getMusicEntry();
                if (PlaybackDialogs.checkNetworkBlocked(sheet.getContext())) {
                    return;
                }
                final long id = musicEntry.getId();
                switch (musicEntry.getType()) {
                    case 3:
                        //获取高传状态
                        if (PlayListFragment.checkHighQualityLocked(group.getContext(), musicEntry.isMyHighQualityPlaylist(), id)) {
                            return;
                        }
                        sheet.showDeleteDialogById(id);
                        break;
                    case 4:
                        sheet.showDeleteDialog(musicEntry);
                        break;
                }
            }
        };
    }

    /**
     * The network gate runs first, then the high-quality lock check, then the edit screen opens;
     * either check can end the tap.
     */
    private static OnItemAction createMyMusicEditAction() {
        return new OnItemAction() {
            @Override
            public void onAction(BottomSheetItem group) {
                MyMusicMenuItem sheet = (MyMusicMenuItem) group;
                MyMusicEntry musicEntry = sheet.getMusicEntry();
                EventLogger.logEvent("d1173");
                if (PlaybackDialogs.checkNetworkBlocked(sheet.getContext())) {
                    return;
                }

                //获取高传状态
                if (PlayListFragment.checkHighQualityLocked(group.getContext(), musicEntry.isMyHighQualityPlaylist(), musicEntry.getId())) {
                    return;
                }
                EditPlayListActivity.start(sheet.getContext(), musicEntry);
            }
        };
    }

    /**
     * The network gate runs first. With 0 or 1 artists it opens mv.getArtistId() directly, so even
     * an empty artist list opens a page. With two or more it shows the same chooser as the song
     * artist action, and rows follow the list order.
     */
    private static OnItemAction createMvArtistAction() {
        OnItemAction action = new OnItemAction() {
            @Override
            public void onAction(BottomSheetItem group) {
                if (PlaybackDialogs.checkNetworkBlocked(group.getContext())) {
                    return;
                }
                final MV mv = ((MvSheet) group).getMv();
                final Context context = group.getContext();
                if (mv.getArtists().size() <= 1) {
                    ArtistActivity.start(context, mv.getArtistId());
                } else {
                    MaterialDialog.Builder builder = DialogHelper.createThemedBuilder(context);
                    final ChoiceListAdapter adapter = new ChoiceListAdapter(context);
                    for (Artist ar : mv.getArtists()) {
                        adapter.add(new ChoiceItem.ArtistItemBuilder(context).setTitle(ar.getName()).setImageUrl(ImageUrlUtils.getArtistPicUrl(ar.getId())).build());
                    }
                    builder.adapter(adapter, new MaterialDialog.ListCallback() {
                        @Override
                        public void onSelection(MaterialDialog dialog, View itemView, int position, CharSequence text) {
                            ArtistActivity.start(context, mv.getArtists().get(position).getId());

                        }
                    });
                    builder.title(R.string.chooseTargetArtist).show();
                }
            }
        };
        return action;
    }

    /**
     * After the network gate, shares the MV with type 5.
     */
    private static OnItemAction createMvShareAction() {
        OnItemAction action = new OnItemAction() {
            @Override
            public void onAction(BottomSheetItem group) {
                if (PlaybackDialogs.checkNetworkBlocked(group.getContext())) {
                    return;
                }
                MV mv = ((MvSheet) group).getMv();
                ShareDialog dialog = new ShareDialog(group.getContext(), mv, 5, null);
                dialog.show();
            }
        };
        return action;
    }

    /**
     * The index picks both the prompt and the path. Tip: index 1 uses deleteMVConfirm; otherwise
     * an MV that needs points uses the points prompt, and any other uses the downloaded-MV prompt.
     */
    private static OnItemAction createMvDeleteAction() {
        OnItemAction action = new OnItemAction() {
            @Override
            public void onAction(BottomSheetItem group) {
                final MV mv = ((MvSheet) group).getMv();
                final int index = group.getIndex();
                final Context context = group.getContext();
                final MvCallback callback = ((MvSheet) group).getMvCallback();
                int tip = R.string.deleteMVConfirm;
                if (index == 1) {
                    tip = R.string.deleteMVConfirm;
                } else if (mv.isDownloadNeedPoint()) {
                    tip = R.string.delete_mv_q_withpoint;
                } else {
                    tip = R.string.deleteDownloadMVConfirm;
                }
                // Trace: index 2 skips this block and reaches the plain dialog. Index 1 with a
                // null callback also reaches it. Index 1 with a callback gets the checkbox dialog.
                // Any other index, such as 0, enters here, shows nothing and returns.
                if (index != 2 && (index != 1 || callback != null)) {
                    if (index == 1 && callback != null) {
                        // The checkbox result decides whether the callback is also told, as the
                        // check label's wording indicates, to delete the local file; the subscribe
                        // task runs either way, once the network gate passes.
                        DialogHelper.showDeleteConfirm(context, tip, R.string.deleteLocalMVFileSameTime, new DialogHelper.CheckCallback() {
                            @Override
                            public void onChecked(boolean checked) {
                                if (PlaybackDialogs.checkNetworkBlocked(context)) {
                                    return;
                                }
                                mv.setSubscribed(true);
                                MvSubscribeTask task = new MvSubscribeTask(context, mv, null, false);
                                task.doExecute();
                                if (checked) {
                                    callback.onMvResult(mv);
                                }
                            }
                        });
                    }
                    return;
                }
                DialogHelper.showMessageDialog(context, tip, R.string.delete, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // Inside the plain dialog, index 1 only reaches here when the callback is
                        // null, so it runs the subscribe task alone. Index 2 only reports the MV
                        // to the callback.
                        if (index == 1) {
                            if (PlaybackDialogs.checkNetworkBlocked(context)) {
                                return;
                            }
                            mv.setSubscribed(true);
                            MvSubscribeTask task = new MvSubscribeTask(context, mv, null, false);
                            task.doExecute();
                        } else if (index == 2) {
                            if (callback != null) {
                                callback.onMvResult(mv);
                            }
                        }
                    }
                });
            }
        };
        return action;
    }

    @NonNull
    private static OnItemAction createProgramUploadAction() {
        // Acts only when the program is a LocalProgram; other programs do nothing. A state of 1
        // means the program is already queued, and otherwise the network type decides the path.
        OnItemAction action = new OnItemAction() {
            @Override
            public void onAction(final BottomSheetItem group) {
                LocalProgram localProgram = null;
                if (((ProgramBottomSheetDialog) group).getProgram() instanceof LocalProgram) {
                    localProgram = (LocalProgram) ((ProgramBottomSheetDialog) group).getProgram();
                }
                if (localProgram != null) {
                    final Context context = group.getContext();
                    EventLogger.logEvent("d1591");
                    if (localProgram.getState() == 1) {
                        PlaybackDialogs.showToastResId(R.string.uploadJobAlreadyInQueue);
                    } else {
                        // 0：无网络，1：移动网络
                        int networkType = NeteaseMusicApplication.getInstance().getNetworkType();
                        if (networkType == 0) {
                            PlaybackDialogs.showToastResId(R.string.noNetworkSimple);
                        } else if (networkType == 1) {
                            // The listener can capture only a final local, and localProgram is
                            // assigned twice above, so a final copy is made for it.
                            final LocalProgram finalLocalProgram = localProgram;
                            DialogHelper.showMessageDialog(context, R.string.uploadProgramInMobilePrompt, R.string.upload, new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // The true flag is passed only after the user accepts the
                                    // mobile-data prompt; the Wi-Fi path passes false.
                                    UploadService.startUpload(context, finalLocalProgram,true);
                                }
                            });
                        } else {
                            UploadService.startUpload(context, localProgram,false);
                        }
                    }
                }
            }
        };
        return action;
    }

    @NonNull
    private static OnItemAction createProgramEditAction() {
        // Logs before the network gate, then opens the publish screen with the item's program.
        OnItemAction action = new OnItemAction() {
            @Override
            public void onAction(BottomSheetItem group) {
                EventLogger.logEvent("k1651");
                Context context = group.getContext();
                if (PlaybackDialogs.checkNetworkBlocked(context)) {
                    return;
                }
                PublishProgramActivity.start(context, ((ProgramBottomSheetDialog) group).getProgram());
            }
        };
        return action;
    }

    @NonNull
    private static OnItemAction createProgramDeleteAction() {
        // Index 1 uses the downloaded-program prompt, index 2 the remove-from-radio prompt, and
        // any other index the upload-record prompt, each with its own event. The callback runs
        // only after the user confirms, and not at all when it is null.
        OnItemAction action = new OnItemAction() {
            @Override
            public void onAction(BottomSheetItem group) {
                final int index = group.getIndex();
                final Context context = group.getContext();
                final Program program = ((ProgramBottomSheetDialog) group).getProgram();
                final ProgramCallback callback = ((ProgramBottomSheetDialog) group).getProgramCallback();
                int tip = R.string.deleteProgramUploadRecord;
                if (index == 1) {
                    tip = R.string.deleteDownloadProgramPrompt;
                    EventLogger.logEvent("d14623");
                } else if (index == 2) {
                    tip = R.string.deleteProgramFromRadioPrompt;
                    EventLogger.logEvent("k1652");
                } else {
                    EventLogger.logEvent("d1592");
                }
                DialogHelper.showMessageDialog(context, tip, R.string.delete, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (callback != null) {
                            callback.onProgramResult(program);
                        }
                    }
                });
            }
        };
        return action;
    }

    @NonNull
    private static OnItemAction createProgramCommentAction() {
        // Logs, applies the network gate, then opens comments for the program id with resource
        // type 1.
        OnItemAction action = new OnItemAction() {
            @Override
            public void onAction(BottomSheetItem group) {
                Context context = group.getContext();
                Program program = ((ProgramBottomSheetDialog) group).getProgram();
                final int index = group.getIndex();
                logActionClick(group);

                if (PlaybackDialogs.checkNetworkBlocked(context)) {
                    return;
                }
                ResourceCommentActivity.start(context, "", -1, program.getId(), 1);
            }
        };
        return action;
    }

    @NonNull
    private static OnItemAction createProgramDownloadAction() {
        // Logs and passes the program to the download helper.
        OnItemAction action = new OnItemAction() {
            @Override
            public void onAction(BottomSheetItem group) {
                Context context = group.getContext();
                Program program = ((ProgramBottomSheetDialog) group).getProgram();
                EventLogger.logEvent("k1654");
                DownloadHelper.downloadProgram(context, program, new DownloadHelper.DownloadAction() {
                    @Override
                    public void run() {
                    }
                });
            }
        };
        return action;
    }

    @NonNull
    private static OnItemAction createProgramRingtoneAction() {
        // Sets the program's main song as the ringtone through the same task the song action uses.
        OnItemAction action = new OnItemAction() {
            @Override
            public void onAction(BottomSheetItem group) {
                Context context = group.getContext();
                Program program = ((ProgramBottomSheetDialog) group).getProgram();
                SetRingtoneTask ring = new SetRingtoneTask(context);
                ring.doExecute(program.getMainSong());
            }
        };
        return action;
    }



    @NonNull
    private static OnItemAction createRadioAction() {
        // The radio is read only from a RadioBottomSheet. Index 1 opens recording with the radio's
        // name and id, index 2 marks it subscribed and starts the subscribe task, and any other
        // index does nothing.
        OnItemAction action = new OnItemAction() {
            @Override
            public void onAction(BottomSheetItem group) {
                int index = group.getIndex();
                Radio channel = null;
                if (group instanceof RadioBottomSheet) {
                    channel = ((RadioBottomSheet) group).getRadio();
                }
                if (index == 1) {
                    EventLogger.logEvent("d157");
                    RecordProgramActivty.startForRadio(group.getContext(), channel.getName(), channel.getRadioId());
                } else if(index == 2) {
                    EventLogger.logEvent("d152");
                    channel.setSubscribed(true);
                    RadioSubscribeTask.subscribe(group.getContext(), null, 2, channel, null);
                }
            }
        };
        return action;
    }

    @NonNull
    private static OnItemAction createFollowedMsgAction() {
        // The item must be a ProfileBottomSheet. Index 0 opens a private message with the profile,
        // index 1 logs and opens alias editing, and other indexes do nothing.
        OnItemAction action = new OnItemAction() {
            @Override
            public void onAction(BottomSheetItem group) {
                int idx = group.getIndex();
                ProfileBottomSheet sheet = (ProfileBottomSheet) group;
                Profile profile = sheet.getProfile();
                if (idx == 0){
                    PrivateMsgDetailActivity.start(group.getContext(), profile);
                } else if (idx == 1){
                    EventLogger.logEvent("m133");
                    SetAliasActivity.start(group.getContext(), profile);
                }
            }
        };
        return action;
    }

    private static OnItemAction createColorRingAction() {
        // Logs, then builds the page URL by appending the matched music id, as decimal text, to
        // ApiRequest.ringtoneUrl and opens it in the embedded browser under a fixed title.
        OnItemAction action = new OnItemAction() {
            @Override
            public void onAction(BottomSheetItem group) {
                EventLogger.logEvent("n11b");
                MusicInfo musicInfo = ((BottomSheetMenuItem) group).getMusicInfo();
                String infoArg = ApiRequest.ringtoneUrl  + musicInfo.getMatchedMusicId();
                Context context = group.getContext();
                EmbedBrowserActivity.startWithTitle(context, infoArg, context.getString(R.string.subscribeColorRing));
            }
        };
        return action;
    }

    /**
     * Logs a click by action type and index, where 102, 101 and any other index usually map to
     * three codes. For example, Share with index 102 logs "g422", with 101 logs nothing, and with
     * 7 logs "n115". A null item, a null action type or an unlisted action logs nothing.
     */
    private static void logActionClick(BottomSheetItem group) {
        if (group == null)
            return;
        MusicAction actionMusic = group.getActionType();
        if (actionMusic == null)
            return;
        int index = group.getIndex();
        switch (actionMusic) {
            case Download_Music:
                // Download logs nothing for index 101.
                if (index == 102) {
                    EventLogger.logEvent("g423");
                } else if (index != 101) {
                    EventLogger.logEvent("n114");
                }
                break;
            case Quality:
                if (index == 102) {
                    EventLogger.logEvent("g429");
                } else if (index == 101) {
                    EventLogger.logEvent("g137");
                } else {
                    EventLogger.logEvent("n118");
                }
                break;
            case Mv:
                if (index == 102) {
                    EventLogger.logEvent("g427");
                } else if (index == 101) {
                    EventLogger.logEvent("g136");
                } else {
                    EventLogger.logEvent("n118");
                }
                break;
            case SimilarRcmd:
                // SimilarRcmd logs nothing for index 102.
                if (index == 101) {
                    EventLogger.logEvent("g136");
                } else if (index != 102) {
                    EventLogger.logEvent("g135");
                }
                break;

            case CloseOnTime:
                // CloseOnTime logs only for 101 and 102.
                if (index == 102) {
                    EventLogger.logEvent("g428");
                } else if (index == 101) {
                    EventLogger.logEvent("g135");
                }
                break;

            case Album:
                if (index == 102) {
                    EventLogger.logEvent("g425");
                } else if (index == 101) {
                    EventLogger.logEvent("g132");
                } else {
                    EventLogger.logEvent("n117");
                }
                break;
            case Artist:
                if (index == 102) {
                    EventLogger.logEvent("g424");
                } else if (index == 101) {
                    EventLogger.logEvent("g131");
                } else {
                    EventLogger.logEvent("n116");
                }
                break;
            case Comment_Music:
                if (index == 102) {
                    EventLogger.logEvent("g426");
                } else if (index == 101) {
                    EventLogger.logEvent("g134");
                } else {
                    EventLogger.logEvent("n1112");
                }
                break;
            case Share:
                if (index == 102) {
                    EventLogger.logEvent("g422");
                } else if (index != 101) {
                    EventLogger.logEvent("n115");
                }
                break;
            case Sub:
                if (index == 102) {
                    EventLogger.logEvent("g421");
                } else if (index == 101) {
                    EventLogger.logEvent("g111");
                } else {
                    EventLogger.logEvent("n113");
                }
                break;
            case Program_Comment:
                // Program comments log one code whatever the index.
                EventLogger.logEvent("k1655");
                break;
        }
    }


    /**
     * Single callback that receives the tapped item itself; the item supplies the context, the
     * index and, through its subclass, the data the handler acts on.
     */
    public interface OnItemAction {
        public void onAction(BottomSheetItem group);
    }
}
